package com.google.studiobot.datamodel.models

import com.google.studiobot.datamodel.data.Blob
import kotlinx.serialization.Serializable

/** A model that generates the next turn of a conversation. */
interface ModelApi {
  /** The model's id, as its back-end names it. */
  val id: String

  /**
   * Generates a reply to [contents], which may call [tools]. A failed call throws
   * [com.android.studio.ml.StatusRuntimeException] with the matching status.
   */
  suspend fun generateContent(
    contents: List<Message>,
    tools: List<ToolFunction>,
    config: GenerationConfig,
    systemInstruction: String? = null,
  ): Message
}

@Serializable
enum class Role { USER, MODEL, TOOL }

/** A tool the model may call, declared with its parameters' JSON schema. */
@Serializable
data class ToolFunction(val name: String, val description: String, val parameters: ToolParameters = ToolParameters())

@Serializable
data class ToolParameters(val properties: Map<String, ToolParameter> = emptyMap(), val required: List<String> = emptyList())

@Serializable
data class ToolParameter(val type: String, val description: String = "", val items: ToolParameter? = null)

/** A tool call made by the model; [args] is a JSON object. */
@Serializable
data class FunctionCall(val name: String, val args: String = "{}", val id: String = "")

/** A tool's result given back to the model. */
@Serializable
data class FunctionResponse(val name: String, val response: String, val id: String = "")

/** One turn of a conversation. */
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
