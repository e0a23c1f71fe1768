/*
 * Holds one conversation's trajectory and runs user queries or sub-agent tasks against it,
 * building a new AgentExecutor for each call. The first call of either submit method runs
 * initialize. It builds the ToolCallProcessor and seeds the trajectory with a system step and a
 * tool-declaration step, and later calls reuse them. The Compose state behind isRunning is true
 * only while a user query runs, and sub-agent runs leave it unchanged.
 */
package com.google.studiobot.agentsdk.conversations

import androidx.compose.runtime.mutableStateOf
import com.google.aiplugin.agents.Agent
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.harness.AgentExecutor
import com.google.studiobot.agentsdk.harness.ToolCallProcessor
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.toPromptFunction
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.SystemStepImpl
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.Project
import java.util.UUID

/** A single conversation with the agent. */
@Suppress("OPT_IN_USAGE")
public class ConversationImpl(
  private val agentConfiguration: AgentConfiguration,
  private val project: Project,
  private val isSubAgent: Boolean = false,
) : Conversation {

  /**
   * The random UUID given to the trajectory is also the conversation id, so each instance gets a
   * distinct id.
   */
  private val _trajectory = TrajectoryImpl(id = UUID.randomUUID().toString())

  /**
   * Becomes true only as the last step of initialize.
   */
  private var isInitialized: Boolean = false

  /**
   * Assigned in initialize, so reading it before the first submit call throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var toolCallProcessor: ToolCallProcessor

  /** The [Trajectory] that represent the state of the conversation. */
  override val trajectory: Trajectory
    get() = this._trajectory

  /** An identifier for the conversation. */
  override val id: String
    get() = trajectory.id

  /** The title of the conversation to be presented to the user. */
  public override var title: String = "Conversation"

  /** The agent that started this conversation and takes its later queries; null when it takes them itself. */
  public var agent: Agent? = null

  /**
   * Backed by Compose state so that UI reading isRunning recomposes when a query starts or
   * finishes.
   */
  private val isRunningState = mutableStateOf(false)

  /** Indicates if the conversation is running. */
  override val isRunning: Boolean
    get() = isRunningState.value

  /** Submits the user query to the agent to handle. */
  override suspend fun submitUserQuery(
    text: String,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
    contextSteps: List<String>,
    blobs: List<Blob>,
  ) {
    // Setup is lazy, so the system prompt and tool steps enter the trajectory before the first
    // query's steps.
    if (isInitialized.not()) {
      initialize()
    }

    // A new executor per query means that state carried between queries lives only in the
    // trajectory and the processor.
    val executor = AgentExecutor(_trajectory, toolCallProcessor, project)
    isRunningState.value = true
    try {
      executor.submitUserQuery(
        userQuery = text,
        model = model,
        runConfig = runConfig,
        generationConfig = generationConfig,
        contextSteps = contextSteps,
        blobs = blobs,
      )
    } finally {
      // Placed in finally so the flag resets even when the executor throws or the coroutine is
      // cancelled.
      isRunningState.value = false
    }
  }

  /** Submits the user query to the agent to handle. */
  public suspend fun submitSubAgent(text: String, parentContext: InvocationContext) {
    if (isInitialized.not()) {
      initialize()
    }

    // Unlike submitUserQuery, this path never sets isRunningState.
    val executor = AgentExecutor(_trajectory, toolCallProcessor, project)
    executor.runSubAgent(text, parentContext)
  }

  private fun initialize() {
    toolCallProcessor =
      ToolCallProcessor.createFrom(agentConfiguration, isSubAgent = isSubAgent, project)

    // A null systemPrompt adds no system step, so the sub-agent hand_off instructions are only
    // appended to an existing prompt.
    agentConfiguration.systemPrompt?.let {
      val fullText =
        if (isSubAgent) {
          """
          $it
  
          You are a sub-agent running a task requested from another agent. You **MUST** complete the
          task and return a result.
  
          You **MUST** use the hand_off tool to return the result.
          Failure to do so will result in a FAILURE with the parent agent NOT RECEIVING the result of this agent.
        """
            .trimIndent()
        } else {
          it
        }
      _trajectory.addStep(SystemStepImpl(text = fullText))
    }

    // The function step is skipped when there are no tools to declare.
    if (toolCallProcessor.toolList.isNotEmpty()) {
      _trajectory.addStep(FunctionStepImpl(toolCallProcessor.toolList.toPromptFunctions()))
    }

    if (agentConfiguration.includeSkills) {
      // Skills are not added to the trajectory.
    }

    isInitialized = true
  }

  private fun Collection<Tool<*>>.toPromptFunctions(): List<ToolFunction> {
    // Tools whose toPromptFunction returns null are left out of the declared list.
    return mapNotNull { tool -> tool.toPromptFunction() }
  }
}
