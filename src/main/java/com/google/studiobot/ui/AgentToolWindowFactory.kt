package com.google.studiobot.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ModelAgnosticReferenceLookupProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.components.TrajectoryTimeline
import com.android.studio.ml.enterprise.login.StudioModelsLoginUi
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController
import com.google.aiplugin.agents.tools.plan.PlanView
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.trajectory.LocalReferenceLookup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.jewel.bridge.addComposeTab

class AgentToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)
    val viewModel = TrajectoryViewModel(project, scope, ProviderModels)
    val controller = StudioModelsOnboardingController(scope)
    val needsOnboarding = MutableStateFlow<Boolean?>(null)
    // Asked again until a model is ready, such as a local one added meanwhile; once sign-in begins, its pages go on to the end.
    scope.launch {
      while (noModelReady().also { needsOnboarding.value = it }) {
        delay(2_000)
        if (controller.authState.value != Authenticator.AuthState.SignedOut) break
      }
    }
    toolWindow.addComposeTab {
      val needs by needsOnboarding.collectAsState()
      AgentToolWindowContent(project, viewModel, controller, needs)
    }
  }
}

/** The onboarding pages while no model is ready ([needsOnboarding] is null until known), then the timeline. */
@Composable
fun AgentToolWindowContent(project: Project, viewModel: TrajectoryViewModel, controller: StudioModelsOnboardingController, needsOnboarding: Boolean?) {
  val onboarded by controller.onboarded.collectAsState()
  when {
    needsOnboarding == null -> {}
    needsOnboarding && !onboarded -> StudioModelsLoginUi(project, controller, StudioBotFlags.getInstance(), ApplicationNameProvider(), onCancel = null)
    else -> {
      val state by viewModel.state.collectAsState()
      // The models are read again as the timeline shows, such as once sign-in has made a provider ready.
      LaunchedEffect(Unit) { viewModel.refreshModels() }
      Column {
        // A new-project agent's plan shows above its conversation.
        if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) state.currentConversation?.let { PlanView(it.id) }
        CompositionLocalProvider(LocalReferenceLookup provides { ModelAgnosticReferenceLookupProvider.getReferences(project, it) }) {
          TrajectoryTimeline(project, state, viewModel::onEvent, Modifier.weight(1f))
        }
      }
    }
  }
}

/** True when the active provider needs onboarding and no other enabled provider is ready with a model. */
private suspend fun noModelReady(): Boolean {
  val active = ActiveModelProvider.instance.modelProvider.value
  if (active != null && active.getState() == ModelProvider.State.Ready) return false
  return ModelProvider.enabledProviders().none {
    it !== active && it.getState() == ModelProvider.State.Ready && runCatching { it.models() }.getOrDefault(emptyList()).isNotEmpty()
  }
}

/** The providers' models; only a ready provider's are offered, and only a ready provider's active model runs queries. */
object ProviderModels : AgentModels {
  override suspend fun groups(): List<ModelGroup> {
    val ready = ModelProvider.readyProviders()
    // A provider whose server is down shows no models, and hides no other provider.
    return ModelProvider.EP_NAME.extensionList.map { ModelGroup(it.id, it.displayName(), it in ready, runCatching { it.models() }.getOrDefault(emptyList())) }
  }

  override val activeModel: ModelApi?
    get() = ActiveModelProvider.instance.model.value.takeIf { ActiveModelProvider.instance.modelProvider.value?.getState() == ModelProvider.State.Ready }

  override fun select(group: ModelGroup, model: ModelApi) =
    ActiveModelProvider.instance.select(ModelProvider.EP_NAME.extensionList.first { it.id == group.providerId }, model)
}
