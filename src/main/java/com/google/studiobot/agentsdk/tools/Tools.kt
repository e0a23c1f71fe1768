/*
 * Brings the agent library's Tool and InvocationContext into this package. It adds what the
 * harness and timeline share: an argument-less marker, the sub-agent payload, and the conversion
 * of a tool to the schema sent to the model.
 */
package com.google.studiobot.agentsdk.tools

import com.google.aiplugin.agents.argumentsSchema
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.models.ToolFunction
import kotlinx.serialization.Serializable

typealias Tool<T> = com.google.aiplugin.agents.Tool<T>

typealias InvocationContext = com.google.aiplugin.agents.InvocationContext

@Serializable
object NoArgs

class SubAgentPayload(val trajectory: Trajectory?)

/** A handler whose call shows [payload] in the timeline. */
interface PayloadProvider {
  val payload: Any?
}

/**
 * The schema is built from the tool's argument type through argumentsSchema, with the tool's name
 * and description.
 */
fun Tool<*>.toPromptFunction(): ToolFunction? = ToolFunction(name, description, argumentsSchema())
