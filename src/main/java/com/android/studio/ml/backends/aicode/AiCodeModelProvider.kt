/*
 * Supplies the AiCode chat model to the IDE by wiring lazily resolved flags, user info, branding
 * and endpoint lookups into an AiCodeModel. The model's config comes from a lambda that adds a
 * branding-derived provider name. Readiness follows the current authentication state. User
 * feedback is encoded and sent synchronously to the endpoint's telemetry service under a deadline,
 * and failures are only logged.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ProductBrandingProviderFactory
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.NoOpModelOnboarder
import com.android.studio.ml.metrics.SessionIdProvider
import com.android.tools.idea.studiobot.Model
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/**
 * A [ModelProvider] which returns [AiCodeModel].
 */
class AiCodeModelProvider(
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
  private val geminiUserInfoProvider: () -> GeminiUserInfoProvider = { GeminiUserInfoProvider.current() },
  private val brandingProvider: () -> ProductBrandingProvider = {
    ProductBrandingProviderFactory.getInstance().forFirstParty()
  },
  private val endpoint: () -> AiCodeEndpoint = { AiCodeEndpoint.getInstance() },
  sessionIdProvider: () -> String = { SessionIdProvider.getSessionId() },
): ModelProvider {

  companion object {
    const val ID: String = "com.android.studio.ml.aicode.AiCodeModelProvider"
  }

  override val id = ID

  // The trailing lambda reads flags, user info and branding again each time it runs, so the
  // provider name reflects their current values, not those at construction.
  override val model: Model = AiCodeModel(
      endpoint = endpoint,
      sessionIdProvider = sessionIdProvider) {
      AiCodeModel.DEFAULT_MODEL_CONFIG.copy(
        providerName = brandingProvider().getModelConfigProviderName(studioBotFlags(), geminiUserInfoProvider().userInfo.value, "Gemini No-Cost Tier"))
  }

  override val completionModel: CompletionModel? = null

  override fun displayName(): String = "AiCode"

  override val onboarder: ModelOnboarder = NoOpModelOnboarder(null)

  override val isLoginRequired: Boolean
    get() = true

  override fun isEnabled(): Boolean {
    // Enablement is read from the flags on every call rather than cached.
    return studioBotFlags().isAiCodeBackendEnabled()
  }

  override fun getState(): ModelProvider.State {
    val authState = Authenticator.current().authenticationState.value
    // Any state other than Authorized yields Onboarding.
    return if (authState is Authenticator.AuthState.Authorized) {
      ModelProvider.State.Ready
    } else {
      ModelProvider.State.Onboarding()
    }
  }

  override fun reportClientEvent(event: ChatBotEvent) {
    // Only feedback events reach the network; ActionInvoked events are ignored.
    when (event) {
      is ChatBotEvent.UserFeedback -> sendFeedback(event)
      is ChatBotEvent.ActionInvoked -> // no-op
      {
      }
    }
  }

  private fun sendFeedback(feedback: ChatBotEvent.UserFeedback) {
    // When the encoder yields null, no request is made.
    val request = AiCodeTypeEncoder.sendTelemetryRequest(feedback) ?: return
    try {
      // runBlocking holds the calling thread until the call completes or the deadline expires.
      runBlocking {
        endpoint().telemetryService
          .withDeadlineAfter(REPORT_EVENT_DEADLINE.inWholeMilliseconds, TimeUnit.MILLISECONDS)
          .sendTelemetry(request)
      }
    }
    catch (e: Exception) {
      // Any exception, deadline expiry included, is logged as a warning and not rethrown, so
      // reporting an event never fails the caller.
      Logger.getInstance(AiCodeModelProvider::class.java).warn("could not log sentiment", e)
    }
  }
}
