package com.google.studiobot.agentsdk.tools

import com.google.aiplugin.agents.argumentsSchema
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.Serializable

/** The agent SDK's tools are the plug-in's tools. */
typealias Tool<T> = com.google.aiplugin.agents.Tool<T>

typealias InvocationContext = com.google.aiplugin.agents.InvocationContext

/** The arguments of a tool that takes none. */
@Serializable
object NoArgs

/** A tool call's payload: the trajectory of the sub-agent it ran. */
class SubAgentPayload(val trajectory: Trajectory?)

/** A handler whose call shows [payload] in the timeline. */
interface PayloadProvider {
  val payload: Any?
}

/** The declaration the model is given for this tool. */
fun Tool<*>.toPromptFunction(): ToolFunction? = ToolFunction(name, description, argumentsSchema())
