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

/** The steps of a conversation, in order. */
interface Trajectory {
  val id: String
  val timelineSteps: List<Step>
}

/** A trajectory that steps are added to; the UI observes it. */
class TrajectoryImpl(override val id: String) : Trajectory {
  private val steps = mutableStateListOf<Step>()

  override val timelineSteps: List<Step> get() = steps

  fun addStep(step: Step) {
    steps.add(step)
  }
}

enum class StepType { SYSTEM, FUNCTION, CONTEXT, USER_QUERY, MODEL_RESPONSE, TOOL_CALL, ERROR }

/** One step of a trajectory. Steps compare by identity, so each is its own timeline item. */
interface Step {
  val type: StepType
}

interface SystemStep : Step {
  val text: String
  override val type get() = StepType.SYSTEM
}

class SystemStepImpl(override val text: String) : SystemStep

/** The declarations of the tools the agent may call. */
class FunctionStepImpl(val functions: List<ToolFunction>) : Step {
  override val type get() = StepType.FUNCTION
}

class ContextStep(val text: String) : Step {
  override val type get() = StepType.CONTEXT
}

/** The user's query, with the images ([blobs]) sent with it. */
class UserQueryStep(val text: String, val blobs: List<Blob> = emptyList()) : Step {
  override val type get() = StepType.USER_QUERY
}

class ModelResponseStep(val text: String?, val thought: String? = null, val functionCalls: List<FunctionCall> = emptyList()) : Step {
  override val type get() = StepType.MODEL_RESPONSE
}

/** A call of tool [toolName] with JSON [args]; [handler] and [response] are set as it runs. */
class ToolCallStep(val toolName: String, val args: String, val callId: String = "") : Step {
  override val type get() = StepType.TOOL_CALL

  var handler: ToolHandler? by mutableStateOf(null)
  var response: Response? by mutableStateOf(null)

  /** What the call shows beside its result, such as a sub-agent's trajectory. */
  val payload: Any? get() = (handler as? PayloadProvider)?.payload
}

class ErrorStep(val text: String) : Step {
  override val type get() = StepType.ERROR
}
