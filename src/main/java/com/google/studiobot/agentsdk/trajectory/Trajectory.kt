/*
 * Records an agent run as an ordered list of steps held in Compose snapshot state. A timeline
 * reading timelineSteps therefore recomposes as steps are appended and as a tool call's handler
 * and response are set. Steps are only appended, and the executor derives the model's messages
 * from their order, so their order is the conversation.
 */
package com.google.studiobot.agentsdk.trajectory

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.studiobot.agentsdk.tools.PayloadProvider
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.ToolFunction

interface Trajectory {
  val id: String
  val timelineSteps: List<Step>
}

class TrajectoryImpl(override val id: String) : Trajectory {
  /**
   * A snapshot state list, so Compose readers observe each added step.
   */
  private val steps = mutableStateListOf<Step>()

  /**
   * Returns the live list itself, so a reader sees steps added later.
   */
  override val timelineSteps: List<Step> get() = steps

  fun addStep(step: Step) {
    steps.add(step)
  }
}

enum class StepType { SYSTEM, FUNCTION, CONTEXT, USER_QUERY, MODEL_RESPONSE, TOOL_CALL, ERROR }

/** One step of a trajectory. Steps compare by identity, so each is its own timeline item. */
abstract class Step(val type: StepType)

open class SystemStep(val text: String) : Step(StepType.SYSTEM)

class SystemStepImpl(text: String) : SystemStep(text)

class FunctionStepImpl(val functions: List<ToolFunction>) : Step(StepType.FUNCTION)

class ContextStep(val text: String) : Step(StepType.CONTEXT)

class UserQueryStep(val text: String, val blobs: List<Blob> = emptyList()) : Step(StepType.USER_QUERY)

class ModelResponseStep(val text: String?, val thought: String? = null, val functionCalls: List<FunctionCall> = emptyList()) :
  Step(StepType.MODEL_RESPONSE)

/** [handler] and [response] are set as the call runs. */
class ToolCallStep(val toolName: String, val args: String, val callId: String = "") : Step(StepType.TOOL_CALL) {
  /**
   * Snapshot state, so the timeline updates when the handler is set before the call runs.
   */
  var handler: ToolHandler? by mutableStateOf(null)
  /**
   * Stays null while the call runs and is set from ToolCallProcessor.execute's result.
   */
  var response: Response? by mutableStateOf(null)

  /** What the call shows beside its result, such as a sub-agent's trajectory. */
  val payload: Any? get() = (handler as? PayloadProvider)?.payload
}

class ErrorStep(val text: String) : Step(StepType.ERROR)
