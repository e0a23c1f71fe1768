/*
 * Runs one model of the local server through its chat API, without streaming. generateContent
 * turns the conversation into chat messages, offers tools and thinking only when the model's
 * capabilities list them, and posts to api/chat through callBackend. It then maps the reply's
 * text, thought and tool calls back into a Message. The nested data classes mirror the request and
 * reply JSON, and Gson converts field names such as numPredict to num_predict.
 */
package com.android.studio.ml.backends.local.ollama

import com.android.studio.ml.backends.callBackend
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.datamodel.models.ToolFunction
import com.google.studiobot.datamodel.models.ToolParameter
import io.ktor.client.HttpClient
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

/** The local model server's JSON is in snake case. */
internal val gson: Gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()

internal class OllamaModel(
  private val httpClient: HttpClient,
  override val id: String,
  private val contextLength: Int,
  /** What `api/show` says the model can do; tools and thinking are asked only of a model that can. */
  private val capabilities: List<String>,
) : ModelApi {

  override suspend fun generateContent(
    contents: List<Message>,
    tools: List<ToolFunction>,
    config: GenerationConfig,
    systemInstruction: String?,
  ): Message {
    // A system instruction becomes the first message, ahead of the conversation.
    val messages = listOfNotNull(systemInstruction?.let { ChatMessage("system", it) }) + contents.flatMap { it.toChatMessages() }
    // Gson skips null fields by default, so unset options are left out and the server's own
    // defaults apply; a contextLength of 0 leaves num_ctx out. A model without the "tools"
    // capability is sent an empty tool list.
    val request = ChatRequest(
      model = id,
      messages = messages,
      tools = tools.takeIf { "tools" in capabilities }.orEmpty().map { ToolDeclaration(function = it.toDeclaredFunction()) },
      think = config.includeThoughts && "thinking" in capabilities,
      options = Options(config.temperature, config.maxOutputTokens, contextLength.takeIf { it > 0 }),
    )
    val json = httpClient.callBackend {
      method = HttpMethod.Post
      // The path is relative to the client's default base URL, so the request goes to api/chat on
      // the local server.
      url(path = "api/chat")
      contentType(ContentType.Application.Json)
      setBody(gson.toJson(request))
    }
    val reply = gson.fromJson(json, ChatResponse::class.java).message
    // Empty content or thinking becomes null. A tool call without arguments is passed on as "{}".
    return Message(
      role = Role.MODEL,
      text = reply.content?.ifEmpty { null },
      thought = reply.thinking?.ifEmpty { null },
      functionCalls = reply.toolCalls.orEmpty().map { FunctionCall(it.function.name, gson.toJson(it.function.arguments ?: JsonObject())) },
    )
  }

  // Maps each role to the server's role name. A model turn keeps its thought and its tool calls,
  // with each argument string parsed back into a JSON object. toolCalls is null rather than empty
  // when there were no calls, so Gson omits it.
  private fun Message.toChatMessages(): List<ChatMessage> = when (role) {
    Role.USER -> listOf(ChatMessage("user", text.orEmpty()))
    Role.MODEL -> listOf(ChatMessage("assistant", text.orEmpty(), thought, functionCalls.map {
      ToolCall(CalledFunction(it.name, gson.fromJson(it.args, JsonObject::class.java)))
    }.ifEmpty { null }))
    // Adds one tool message per function response, labelled with toolName. A tool turn with no
    // responses adds nothing.
    Role.TOOL -> functionResponses.map { ChatMessage("tool", it.response, toolName = it.name) }
  }

  private fun ToolFunction.toDeclaredFunction() =
    DeclaredFunction(name, description, Parameters(properties = parameters.properties, required = parameters.required))

  // stream is always false, so the reply arrives as one JSON object that ChatResponse decodes.
  data class ChatRequest(
    val model: String,
    val messages: List<ChatMessage>,
    val tools: List<ToolDeclaration>,
    val think: Boolean,
    val options: Options,
    val stream: Boolean = false,
  )

  data class ChatMessage(
    val role: String,
    val content: String?,
    val thinking: String? = null,
    val toolCalls: List<ToolCall>? = null,
    val toolName: String? = null,
  )

  data class ToolCall(val function: CalledFunction)

  data class CalledFunction(val name: String, val arguments: JsonObject?)

  data class ToolDeclaration(val type: String = "function", val function: DeclaredFunction)

  data class DeclaredFunction(val name: String, val description: String, val parameters: Parameters)

  data class Parameters(val type: String = "object", val properties: Map<String, ToolParameter>, val required: List<String>)

  // The snake-case naming policy writes these as temperature, num_predict and num_ctx.
  data class Options(val temperature: Double?, val numPredict: Int?, val numCtx: Int?)

  data class ChatResponse(val message: ChatMessage)
}
