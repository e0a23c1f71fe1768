package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * A back-end that offers models to the agent, registered in plugin.xml under
 * `com.android.studio.ml.modelProvider`.
 */
interface ModelProvider {
  val id: String

  /** The provider's one model, or null when it offers several (see [models]). */
  val model: Model?

  val completionModel: CompletionModel?

  fun displayName(): String

  val onboarder: ModelOnboarder

  val isLoginRequired: Boolean

  fun isEnabled(): Boolean

  fun getState(): State

  fun reportClientEvent(event: ChatBotEvent)

  val transformService: TransformService?
    get() = null

  /** The models a conversation can run on; by default the one [model]. */
  suspend fun models(): List<ModelApi> = listOfNotNull(model as? ModelApi)

  sealed interface State {
    /** The provider's models can be used. */
    data object Ready : State

    /** The user must finish onboarding (such as signing in) first. */
    class Onboarding : State
  }

  companion object {
    val EP_NAME = ExtensionPointName<ModelProvider>("com.android.studio.ml.modelProvider")

    /** The registered providers that are enabled, in registration order. */
    fun enabledProviders(): List<ModelProvider> = EP_NAME.extensionList.filter { it.isEnabled() }
  }
}

/** A model that completes code inline; none of the providers here offers one. */
interface CompletionModel

/** Runs code transforms for a provider; none of the providers here has one. */
interface TransformService {
  fun supportsFeature(feature: Feature): Boolean

  enum class Feature
}

/** Something the user did with an answer, reported to the provider that gave it. */
sealed interface ChatBotEvent {
  /** The user rated the answers of conversation [conversationId], with an optional [comment]. */
  data class UserFeedback(val conversationId: String, val sentiment: Sentiment, val comment: String = "") : ChatBotEvent {
    enum class Sentiment { UNSPECIFIED, POSITIVE, NEGATIVE }
  }

  /** The user ran action [actionId] offered with an answer. */
  data class ActionInvoked(val actionId: String) : ChatBotEvent
}
