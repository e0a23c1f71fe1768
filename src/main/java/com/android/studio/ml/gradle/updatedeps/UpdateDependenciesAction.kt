/*
 * Runs a dependency upgrade without any model. It scans the project for upgrades on the IO
 * dispatcher, then opens a new conversation whose only tool is the refactoring tool. It adds a
 * tool-call step and runs it through the tool-call processor, with the scan result placed in the
 * invocation's custom context. The model handed over rejects every generation request, so nothing
 * during the run can reach a model.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationImpl
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [UpdateDepsRefactoringTool] as the tool call of a new conversation, so it shows in the tool window. */
class UpdateDependenciesAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Each run is launched on a shared EDT scope; its SupervisorJob keeps one failed run from
    // cancelling the runs that follow.
    scope.launch { run(project) }
  }

  companion object {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)

    /** Returns once the user accepted or declined. */
    suspend fun run(project: Project): ToolCallStep {
      // The scan reads build files and queries repositories over the network, so it runs on IO.
      // Its result is the continuation the tool applies later.
      val continuation = withContext(Dispatchers.IO) { UpdateDependenciesProcessor(project).findUpgrades() }
      val tool = UpdateDepsRefactoringTool()
      val configuration = AgentConfiguration(name = "update_dependencies", tools = listOf(tool))
      val conversation = ConversationManager.getInstance(project).createConversation(configuration)
      (conversation as? ConversationImpl)?.title = SmlBundle.message("sml.studiobot.timeline.agent.tool.updateDepsRefactoring.title")
      // The arguments are empty JSON; the scan result reaches the tool through the context key
      // below instead.
      val step = ToolCallStep(tool.name, "{}")
      (conversation.trajectory as TrajectoryImpl).addStep(step)
      // The step's response is assigned once execute returns.
      step.response = ToolCallProcessor.createFrom(configuration, isSubAgent = false, project).execute(step, InvocationContext(project, NoModel)) {
        // The continuation is stored in the invocation's custom context under the tool's key.
        customContext.putUserData(UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY, continuation)
      }
      return step
    }
  }

  /**
   * Every generateContent call throws, so any attempt to generate text during this run fails.
   */
  private object NoModel : ModelApi {
    override val id = "none"

    override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message =
      throw UnsupportedOperationException("Updating dependencies asks no model")
  }
}
