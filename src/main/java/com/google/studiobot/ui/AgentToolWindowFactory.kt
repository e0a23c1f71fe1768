package com.google.studiobot.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
    val viewModel = TrajectoryViewModel(project, CoroutineScope(SupervisorJob() + Dispatchers.EDT), NoModelProviders)
    toolWindow.addComposeTab {
      val state by viewModel.state.collectAsState()
      TrajectoryTimeline(project, state, viewModel::onEvent)
    }
  }
}

/** Stands for the model providers until they are joined here; it offers no models. */
private object NoModelProviders : AgentModels {
  override suspend fun groups() = emptyList<ModelGroup>()

  override val activeModel: ModelApi? = null

  override fun select(group: ModelGroup, model: ModelApi) {}
}
