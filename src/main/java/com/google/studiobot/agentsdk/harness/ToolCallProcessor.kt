/*
 * Maps a model's function call to a Tool by name, builds the tool's handler from the call's JSON
 * arguments, and runs it. Every failure other than cancellation becomes an error Response that
 * goes back to the model. The tool list is fixed by createFrom: the configuration's tools, then
 * one SubAgentTool per sub-agent, then hand_off for a sub-agent only. A SubAgentTool runs a nested
 * conversation and reads the result that hand_off writes into the sub-context.
 */
package com.google.studiobot.agentsdk.harness

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.parseArgs
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.PayloadProvider
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException

/** Runs an agent's tool calls: its tools, a tool per sub-agent and, for a sub-agent, hand_off. */
class ToolCallProcessor private constructor(val toolList: List<Tool<*>>) {

  /** Runs [step]'s call, setting its handler; any failure becomes an error response. */
  suspend fun execute(step: ToolCallStep, context: InvocationContext, customContext: ToolContext.() -> Unit = {}): Response {
    // find returns the first match, so with duplicate names the tool earlier in createFrom's order
    // is the one called.
    val tool = toolList.find { it.name == step.toolName }
      ?: return Response.error("There is no tool named ${step.toolName}", Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    val handler = try {
      // customContext is applied to the ToolContext before the handler exists. An argument-parsing
      // failure here is reported as a malformed call, not as an execution error.
      createHandler(tool, ToolContext(context).apply(customContext), step.args)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return Response.error("Invalid arguments for ${tool.name}: ${e.message}", Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
    }
    // Stored before handle() runs, so step.payload, such as a sub-agent's trajectory, can be shown
    // while the call is still running.
    step.handler = handler
    return try {
      handler.handle()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Only failures inside handle() are logged. Their message, or the exception's text when
      // there is none, becomes the response the model reads.
      Logger.getInstance(ToolCallProcessor::class.java).warn("Tool ${tool.name} failed", e)
      Response.error(e.message ?: e.toString(), Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
  }

  /**
   * The type parameter ties parseArgs' result to createHandler's argument type, which a Tool<*>
   * could not do directly.
   */
  private fun <T : Any> createHandler(tool: Tool<T>, context: ToolContext, args: String): ToolHandler =
    tool.createHandler(context, tool.parseArgs(args))

  companion object {
    fun createFrom(agentConfiguration: AgentConfiguration, isSubAgent: Boolean, project: Project): ToolCallProcessor {
      // The order here decides which tool wins a name clash in execute.
      val tools = agentConfiguration.tools + agentConfiguration.subAgents.map { SubAgentTool(it, project) } +
        (if (isSubAgent) listOf(HandOffTool()) else emptyList())
      return ToolCallProcessor(tools)
    }
  }
}

data class HandOffArgs(@ToolArgument(description = "The result of the task, for the agent that requested it.") val result: String)

@ToolDescription(summary = "Returns the result of the task to the agent that requested it, and ends this agent's run.")
class HandOffTool : Tool<HandOffArgs> {
  override val name = "hand_off"

  override fun createHandler(context: ToolContext, args: HandOffArgs): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // This is the same InvocationContext the agent loop checks, so the loop ends once the
      // current reply's remaining calls have run.
      context.invocationContext.handOffResult = args.result
      return Response.success("Result handed off.")
    }
  }
}

data class SubAgentArgs(@ToolArgument(description = "The task for the sub-agent, with everything it needs to know.") val task: String)

class SubAgentTool(private val configuration: AgentConfiguration, private val project: Project) : Tool<SubAgentArgs> {
  /**
   * The model calls the sub-agent by its configuration's name.
   */
  override val name = configuration.name
  /**
   * An empty configured description falls back to a generic one naming the sub-agent.
   */
  override val description get() = configuration.description.ifEmpty { "Runs the ${configuration.name} sub-agent on a task and returns its result." }

  override fun createHandler(context: ToolContext, args: SubAgentArgs): ToolHandler = object : ToolHandler, PayloadProvider {
    // A new conversation is made per handler, and so per call. Each task starts from an empty
    // nested trajectory.
    private val conversation = ConversationImpl(configuration, project, isSubAgent = true)
    // Exposes the nested trajectory so the call's step can show it through ToolCallStep.payload.
    override val payload = SubAgentPayload(conversation.trajectory)

    override suspend fun handle(): Response {
      val subContext = context.invocationContext.makeSubAgentContext()
      conversation.submitSubAgent(args.task, subContext)
      // For example, if the sub-agent hands off "Found 3 files", that text is the success
      // response. If it never calls hand_off, the call returns an error.
      return subContext.handOffResult?.let { Response.success(it) }
        ?: Response.error("The sub-agent ended without handing off a result.", Response.ToolExecutionStatus.ERROR_OCCURRED)
    }
  }
}
