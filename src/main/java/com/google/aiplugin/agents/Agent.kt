/*
 * Defines agents and agent-backed tools, and runs an agent as a conversation of the agent SDK.
 * AgentToolAdapter turns an AgentTool into an ordinary Tool. Its handler makes a sub-agent
 * context, runs the sub-agent in it, joins the produced text into the tool response and exposes
 * the sub-agent's trajectory as payload. LlmAgent builds a conversation from its prompt provider
 * and tools, wrapping agent tools in the adapter. It then submits the user's text, context and
 * images and emits the model's text from the steps that run added.
 */
package com.google.aiplugin.agents

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationImpl
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.tools.PayloadProvider
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ErrorStep
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.data.Blob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList

interface Agent {
  /** Answers [prompt] in [context]; null when the agent does not run. */
  suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content?>?
}

/**
 * A tool backed by a sub-agent; the model sees it only through AgentToolAdapter.
 */
interface AgentTool<T : Any> {
  val name: String
  val description: String

  fun createHandler(context: ToolContext, args: T): AgentToolHandler
}

interface AgentToolHandler {
  /** Runs the sub-agent in [invocationContext]; null or empty when none runs. */
  suspend fun run(invocationContext: InvocationContext): Flow<Content?>?
}

/** [agentTool] as the model calls it: the result is the sub-agent's text, its steps nest under the call. */
class AgentToolAdapter<T : Any>(val agentTool: AgentTool<T>) : Tool<T> {
  /**
   * Both are read from the wrapped tool on each access.
   */
  override val name get() = agentTool.name
  override val description get() = agentTool.description

  override fun createHandler(context: ToolContext, args: T): ToolHandler = object : ToolHandler, PayloadProvider {
    // One sub-context per handler, so the payload and the run share the same trajectory holder.
    private val subContext = context.invocationContext.makeSubAgentContext()
    // A getter, so it picks up subAgentTrajectory once the sub-agent has started and set it.
    override val payload get() = SubAgentPayload(subContext.subAgentTrajectory)

    override suspend fun handle(): Response {
      // Only text content counts, and the whole flow is collected before answering.
      val texts = agentTool.createHandler(context, args).run(subContext)?.filterIsInstance<Content.TextContent>()?.toList().orEmpty()
      // A null flow and a flow without text both end in the same error response.
      return if (texts.isEmpty()) Response.error("No agent ran.", Response.ToolExecutionStatus.ERROR_OCCURRED)
        else Response.success(texts.joinToString("\n") { it.text })
    }
  }
}

/**
 * Runs the prompt in a conversation of [ConversationManager] (in a sub-agent context, one nested under
 * the calling tool) and gives the model's texts; with [autoUpdateHistory] runs continue one conversation.
 * Queries typed in the conversation go to [owner] when there is one.
 */
open class LlmAgent(
  private val promptProvider: PromptProvider? = null,
  private val tools: Set<Tool<*>> = emptySet(),
  private val agentTools: Set<AgentTool<*>> = emptySet(),
  private val autoUpdateHistory: Boolean = false,
  private val owner: Agent? = null,
) : Agent {
  /**
   * Set only when autoUpdateHistory is true; otherwise each run starts a new conversation.
   */
  private var history: Conversation? = null

  /**
   * A cold flow: nothing is submitted until a collector starts it.
   */
  override suspend fun run(context: InvocationContext, prompt: Prompt): Flow<Content?> = flow {
    val user = prompt.messages.filterIsInstance<Prompt.UserMessage>().flatMap { it.chunks }
    val text = user.filterIsInstance<Prompt.TextChunk>().joinToString("\n") { it.text }
    // The user text chunks of all user messages are joined with newlines, and that text also
    // titles a new conversation.
    val conversation = history ?: newConversation(context, text).also { if (autoUpdateHistory) history = it }
    // Points the caller's sub-agent context at this conversation so its steps show nested under
    // the tool call.
    if (context.isSubAgent) context.subAgentTrajectory = conversation.trajectory
    // Steps already present belong to earlier runs of a reused conversation and are skipped below.
    val start = conversation.trajectory.timelineSteps.size
    conversation.submitUserQuery(
      text, context.model, context.runConfig, context.generationConfig,
      prompt.messages.filterIsInstance<Prompt.ContextMessage>().flatMap { it.chunks }.filterIsInstance<Prompt.TextChunk>().map { it.text },
      user.filterIsInstance<Prompt.BlobChunk>().map { Blob(it.data, it.mimeType.mimeType) },
    )
    val steps = conversation.trajectory.timelineSteps.drop(start)
    // The first error step of this run becomes an exception, and then no text is emitted.
    steps.filterIsInstance<ErrorStep>().firstOrNull()?.let { throw IllegalStateException(it.text) }
    // Steps that are not model responses, or that have no text, emit nothing.
    steps.forEach { step -> (step as? ModelResponseStep)?.text?.let { emit(Content.TextContent(it)) } }
  }

  private suspend fun newConversation(context: InvocationContext, title: String): Conversation {
    // The text chunks of all the provider's messages, joined by blank lines; null when there is no
    // provider.
    val system = promptProvider?.prompt(context)?.messages?.flatMap { it.chunks }?.filterIsInstance<Prompt.TextChunk>()?.joinToString("\n\n") { it.text }
    val configuration = AgentConfiguration(systemPrompt = system, tools = tools.toList() + agentTools.map { AgentToolAdapter(it) })
    // A sub-agent conversation is built directly rather than through ConversationManager, and gets
    // no title or owner.
    if (context.isSubAgent) return ConversationImpl(configuration, context.project)
    // A top-level conversation is titled with the prompt's first line, cut to 60 characters.
    return ConversationManager.getInstance(context.project).createConversation(configuration)
      .apply { (this as? ConversationImpl)?.let { it.title = title.lineSequence().first().take(60); it.agent = owner } }
  }
}
