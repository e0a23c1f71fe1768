package com.android.studio.ml

import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.android.tools.idea.studiobot.Model
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.extensions.ExtensionPointName

/** A back-end that offers models to the agent. */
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
    data object Ready : State

    class Onboarding : State
  }

  companion object {
    val EP_NAME = ExtensionPointName<ModelProvider>("com.android.studio.ml.modelProvider")

    fun enabledProviders(): List<ModelProvider> = EP_NAME.extensionList.filter { it.isEnabled() }

    /** The enabled providers that can run queries: signed in, where sign-in is needed. */
    fun readyProviders(): List<ModelProvider> = enabledProviders().filter { it.getState() == State.Ready }
  }
}

/** None of the providers here has a completion model or a transform service. */
interface CompletionModel

interface TransformService {
  fun supportsFeature(feature: Feature): Boolean

  enum class Feature
}

/** Something the user did with an answer. */
sealed interface ChatBotEvent {
  data class UserFeedback(val conversationId: String, val sentiment: Sentiment, val comment: String = "") : ChatBotEvent {
    enum class Sentiment { UNSPECIFIED, POSITIVE, NEGATIVE }
  }

  data class ActionInvoked(val actionId: String) : ChatBotEvent
}
