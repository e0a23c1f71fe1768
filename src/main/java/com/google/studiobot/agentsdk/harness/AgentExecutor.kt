/*
 * Runs one agent over a shared TrajectoryImpl. An entry point appends the user's text as steps,
 * and then run asks the model with the whole timeline rebuilt as messages. It records the reply
 * and executes each function call through the ToolCallProcessor, storing the response on that
 * call's step so the next round sees it. The trajectory is the only state, and each message the
 * model gets is derived from its steps in order.
 */
package com.google.studiobot.agentsdk.harness

import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.toPromptFunction
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ErrorStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.agents.shouldRetryGenerateContent
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.FunctionResponse
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException

/** The agent loop: ask the model and run the tools it calls until it answers without a call (or hands off). */
class AgentExecutor(
  private val trajectory: TrajectoryImpl,
  private val toolCallProcessor: ToolCallProcessor,
  private val project: Project,
) {
  /**
   * Context steps are appended before the query, so they come first in the messages. The new
   * InvocationContext carries the trajectory id as its session id.
   */
  suspend fun submitUserQuery(
    userQuery: String,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
    contextSteps: List<String>,
    blobs: List<Blob> = emptyList(),
  ) {
    contextSteps.forEach { trajectory.addStep(ContextStep(it)) }
    trajectory.addStep(UserQueryStep(userQuery, blobs))
    run(InvocationContext(project, model, runConfig, generationConfig, sessionId = trajectory.id))
  }

  /**
   * The caller's context is used as is, so a hand_off in this run sets handOffResult on the object
   * the caller holds.
   */
  suspend fun runSubAgent(text: String, parentContext: InvocationContext) {
    trajectory.addStep(UserQueryStep(text))
    run(parentContext)
  }

  private suspend fun run(context: InvocationContext) {
    val tools = toolCallProcessor.toolList.mapNotNull { it.toPromptFunction() }
    // This is checked only between model calls. If hand_off is the first of three calls in a
    // reply, the other two still run before the loop ends.
    while (context.handOffResult == null) {
      // A null reply means generate gave up and has already added an ErrorStep.
      val reply = generate(context, tools) ?: return
      // A thought that comes with an answer is a step of its own, which the timeline shows collapsed
      // above the answer.
      if (reply.thought != null && reply.text != null) trajectory.addStep(ModelResponseStep(null, reply.thought))
      // With text "Done" and thought "plan", the line above adds (null, "plan") and this line adds
      // ("Done", null). With no text, the thought stays on this step.
      trajectory.addStep(ModelResponseStep(reply.text, reply.thought.takeIf { reply.text == null }, reply.functionCalls))
      if (reply.functionCalls.isEmpty()) return
      for (call in reply.functionCalls) {
        val step = ToolCallStep(call.name, call.args, call.id)
        trajectory.addStep(step)
        // The step is added before the call runs, so the timeline can show it while it runs.
        // messages() later sends this response, or "No result." when it has no text.
        step.response = toolCallProcessor.execute(step, context)
      }
    }
  }

  /** One model call, retried as the run config says; then an [ErrorStep] tells why. */
  private suspend fun generate(context: InvocationContext, tools: List<ToolFunction>): Message? {
    // Recomputed before each retry loop from every SystemStep, joined by a blank line. With no
    // SystemStep, null is passed as the system instruction.
    val system = trajectory.timelineSteps.filterIsInstance<SystemStep>().joinToString("\n\n") { it.text }.ifEmpty { null }
    var attempt = 0L
    while (true) {
      try {
        return context.model.generateContent(messages(), tools, context.generationConfig, system)
      } catch (e: CancellationException) {
        // Rethrown so that stopping a run neither retries nor adds an ErrorStep.
        throw e
      } catch (e: Exception) {
        // The first failure is checked with attempt 0, the next with 1, and so on. Each retry
        // rebuilds and re-sends the same messages.
        if (!context.runConfig.shouldRetryGenerateContent(e, attempt++)) {
          trajectory.addStep(ErrorStep("The model could not answer: ${e.message ?: e}"))
          return null
        }
      }
    }
  }

  /**
   * SystemStep, ErrorStep and other step types map to no message. A thought-only ModelResponseStep
   * becomes a MODEL message with null text.
   */
  private fun messages(): List<Message> = trajectory.timelineSteps.mapNotNull { step ->
    when (step) {
      is ContextStep -> Message(Role.USER, text = step.text)
      is UserQueryStep -> Message(Role.USER, text = step.text, blobs = step.blobs)
      is ModelResponseStep -> Message(Role.MODEL, text = step.text, thought = step.thought, functionCalls = step.functionCalls)
      is ToolCallStep -> Message(Role.TOOL, functionResponses = listOf(FunctionResponse(step.toolName, step.response?.text ?: "No result.", step.callId)))
      else -> null
    }
  }
}
