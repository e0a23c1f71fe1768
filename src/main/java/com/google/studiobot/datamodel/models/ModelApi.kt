/*
 * Declares the model interface and the serializable types exchanged with it. A conversation is a
 * list of Messages, each with a role and some mix of text, thought, function calls, function
 * responses and blobs. Tools are offered as ToolFunction schemas. A FunctionResponse carries back
 * its call's id so it pairs with the FunctionCall that asked for it.
 */
package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob
import kotlinx.serialization.Serializable

interface ModelApi {
  val id: String

  /** A failed call throws [com.android.studio.ml.StatusRuntimeException]. */
  suspend fun generateContent(
    contents: List<Message>,
    tools: List<ToolFunction>,
    config: GenerationConfig,
    systemInstruction: String? = null,
  ): Message
}

@Serializable
enum class Role { USER, MODEL, TOOL }

@Serializable
data class ToolFunction(val name: String, val description: String, val parameters: ToolParameters = ToolParameters())

@Serializable
data class ToolParameters(val properties: Map<String, ToolParameter> = emptyMap(), val required: List<String> = emptyList())

@Serializable
data class ToolParameter(val type: String, val description: String = "", val items: ToolParameter? = null)

/** [args] is a JSON object. */
@Serializable
data class FunctionCall(val name: String, val args: String = "{}", val id: String = "")

@Serializable
data class FunctionResponse(val name: String, val response: String, val id: String = "")

@Serializable
data class Message(
  val role: Role,
  val text: String? = null,
  val thought: String? = null,
  val functionCalls: List<FunctionCall> = emptyList(),
  val functionResponses: List<FunctionResponse> = emptyList(),
  val blobs: List<Blob> = emptyList(),
)

@Serializable
data class GenerationConfig(
  val temperature: Double? = null,
  val maxOutputTokens: Int? = null,
  val includeThoughts: Boolean = false,
)
