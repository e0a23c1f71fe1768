/*
 * Offers the models of a local model server as a provider. It is enabled by a feature flag, needs
 * no sign-in and is always Ready. A single HTTP client aimed at the server's base URL is shared by
 * the model-listing API and by every OllamaModel built from that API. models() lists the server's
 * models and asks for each one's details.
 */
package com.android.studio.ml.backends.local

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.local.ollama.OllamaModel
import com.android.studio.ml.backends.local.ollama.OllamaModelsImpl
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.studio.ml.bot.ui.onboarding.NoOpModelOnboarder
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.datamodel.models.ModelApi
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest

const val LOCAL_MODELS_URL_PROPERTY = "studio.ml.local.url"

fun localModelsUrl(): String = System.getProperty(LOCAL_MODELS_URL_PROPERTY, "http://localhost:11434")

/** The models of the local model server at [LOCAL_MODELS_URL_PROPERTY]. */
class LocalModelsProvider(
  private val studioBotFlags: () -> StudioBotFlags = { StudioBotFlags.getInstance() },
) : ModelProvider {
  private val httpClient = HttpClient(CIO) {
    // Error codes on requests not made through callBackend throw from the client; callBackend
    // switches this off for its own requests.
    expectSuccess = true
    // The trailing slash lets relative paths such as "api/chat" resolve under the base, rather
    // than replacing the base's last path segment.
    defaultRequest { url(localModelsUrl().trimEnd('/') + "/") }
  }

  private val modelsApi = OllamaModelsImpl(httpClient)

  override val id = ID

  // Null because the server offers several models, which come from models() instead.
  override val model: Model? = null

  override val completionModel: CompletionModel? = null

  override fun displayName(): String = "Local models"

  override val onboarder: ModelOnboarder = NoOpModelOnboarder(null)

  override val isLoginRequired: Boolean
    get() = false

  override fun isEnabled(): Boolean = studioBotFlags().isLocalModelsEnabled()

  override fun getState(): ModelProvider.State = ModelProvider.State.Ready

  override fun reportClientEvent(event: ChatBotEvent) {}

  // Makes one details request per listed model. A model with no details gets an empty capability
  // list, so it is never offered tools or asked to think.
  override suspend fun models(): List<ModelApi> =
    modelsApi.models().map { OllamaModel(httpClient, it.id, it.contextLength, modelsApi.model(it.id)?.capabilities.orEmpty()) }

  companion object {
    const val ID: String = "com.android.studio.ml.local.LocalModelsProvider"
  }
}
