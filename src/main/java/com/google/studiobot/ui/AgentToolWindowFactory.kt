package com.google.studiobot.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.compose.components.TrajectoryTimeline
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.jewel.bridge.addComposeTab

/** The agent tool window: the project's conversations with the agent, in the timeline. */
class AgentToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    val viewModel = TrajectoryViewModel(project, CoroutineScope(SupervisorJob() + Dispatchers.EDT), ProviderModels)
    toolWindow.addComposeTab {
      val state by viewModel.state.collectAsState()
      TrajectoryTimeline(project, state, viewModel::onEvent)
    }
  }
}

/** The registered model providers, and the one in use from [ActiveModelProvider]. */
private object ProviderModels : AgentModels {
  override suspend fun groups() = ModelProvider.EP_NAME.extensionList.map {
    // A provider whose server is down shows no models, and hides no other provider.
    ModelGroup(it.id, it.displayName(), it.isEnabled(), runCatching { it.models() }.getOrDefault(emptyList()))
  }

  override val activeModel: ModelApi? get() = ActiveModelProvider.instance.model.value

  override fun select(group: ModelGroup, model: ModelApi) =
    ActiveModelProvider.instance.select(ModelProvider.EP_NAME.extensionList.first { it.id == group.providerId }, model)
}
