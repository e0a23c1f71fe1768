package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Blob
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import java.nio.file.Path
import java.nio.file.Paths
import java.util.UUID

/** Where a session keeps its files: the project's `.agent` folder. */
class SessionStorage(val root: Path)

/** One run of an agent: its project, the model it calls and the session it belongs to. */
class InvocationContext(
  val project: Project,
  val model: ModelApi,
  val runConfig: RunConfig = RunConfig(),
  val generationConfig: GenerationConfig = GenerationConfig(),
  val sessionId: String = UUID.randomUUID().toString(),
  val imageAttachments: List<Blob> = emptyList(),
  val rootSessionStorage: SessionStorage = SessionStorage(Paths.get(project.basePath ?: ".", ".agent")),
  val isSubAgent: Boolean = false,
) {
  /** What a sub-agent handed off with the hand_off tool. */
  @Volatile var handOffResult: String? = null

  /** A sub-agent's conversation, shown nested under the call that made it. */
  var subAgentTrajectory: Trajectory? by mutableStateOf(null)

  fun makeSubAgentContext(): InvocationContext =
    InvocationContext(project, model, runConfig, generationConfig, sessionId, imageAttachments, rootSessionStorage, isSubAgent = true)
}
