// Stand-in for the remote code-model service (generateContent, telemetry) and the local model
// server's API (api/tags, api/show, api/ps, api/chat). Its model answers from the request; the
// local models are the files `<name>.json` of the folder that the setting studio.ml.standin.models
// names, each with "capabilities", "model_info" and optionally "context_length" (listed by
// api/tags) and "running_context_length" (the model is loaded with it, listed by api/ps).
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.diagnostic.Logger
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

const val LOCAL_MODELS_FOLDER_PROPERTY = "studio.ml.standin.models"

object StandInModels {
  private val callIds = AtomicInteger()

  fun register(server: HttpServer) {
    server.route("/v1/generateContent") { generateContent(it.readJson()) }
    server.route("/v1/telemetry") {
      val request = it.readJson()
      require(request.has("sentiment")) { "telemetry without a sentiment" }
      Logger.getInstance(StandInModels::class.java).info("telemetry: $request")
      200 to "{}"
    }
    server.route("/api/tags") { 200 to modelList("context_length", all = true) }
    server.route("/api/ps") { 200 to modelList("running_context_length", all = false) }
    server.route("/api/show") {
      val request = it.readJson()
      val name = (request["model"] ?: request["name"]).asString
      val model = localModels().find { it.first == name }?.second ?: return@route notFound(name)
      // Only capabilities and model_info are returned; the local model server's show reply also
      // carries details such as the template and the parameters.
      200 to JsonObject().apply {
        add("capabilities", model["capabilities"] ?: JsonArray())
        add("model_info", model["model_info"] ?: JsonObject())
      }.toString()
    }
    server.route("/api/chat") { chat(it.readJson()) }
  }

  /** What the model says: text, thought, and the tools it calls with their JSON arguments. */
  private class Answer(val text: String?, val thought: String?, val calls: List<Pair<String, JsonObject>>)

  /** Quotes tool results; else calls the declared tools of `/<tool> <json>` lines; else echoes. */
  private fun answer(modelId: String, userText: String, toolResults: List<Pair<String, String>>, declared: Set<String>, thoughts: Boolean): Answer {
    val thought = if (thoughts) "$modelId considers: ${userText.lineSequence().first()}" else null
    if (toolResults.isNotEmpty()) {
      val text = toolResults.joinToString("\n\n") { (name, result) -> "$modelId got this from `$name`:\n\n> " + result.lines().joinToString("\n> ") }
      return Answer(text, thought, emptyList())
    }
    val calls = userText.lines().mapNotNull { line ->
      val match = Regex("""/(\S+)\s+(\{.*})""").matchEntire(line.trim()) ?: return@mapNotNull null
      val args = runCatching { JsonParser.parseString(match.groupValues[2]).asJsonObject }.getOrNull()
      match.groupValues[1].takeIf { it in declared && args != null }?.let { it to args!! }
    }
    return if (calls.isNotEmpty()) Answer(null, thought, calls) else Answer("$modelId:\n\n$userText", thought, emptyList())
  }

  private fun generateContent(request: JsonObject): Pair<Int, String> {
    val contents = request.getAsJsonArray("contents").map { it.asJsonObject }
    val toolResults = contents.takeLastWhile { it["role"].asString == "TOOL" }.flatMap { message ->
      message.getAsJsonArray("functionResponses")?.map { it.asJsonObject["name"].asString to it.asJsonObject["response"].asString }.orEmpty()
    }
    val answer = answer(
      modelId = request.getAsJsonObject("modelConfig")["model"].asString,
      userText = contents.lastOrNull { it["role"].asString == "USER" }?.get("text")?.asString.orEmpty(),
      toolResults = toolResults,
      declared = request.getAsJsonArray("tools")?.map { it.asJsonObject["name"].asString }.orEmpty().toSet(),
      thoughts = request.getAsJsonObject("generationConfig")?.get("includeThoughts")?.asBoolean == true,
    )
    return 200 to JsonObject().apply {
      addProperty("role", "MODEL")
      addProperty("text", answer.text)
      addProperty("thought", answer.thought)
      add("functionCalls", JsonArray().apply {
        answer.calls.forEach { (name, args) ->
          add(JsonObject().apply { addProperty("name", name); addProperty("args", args.toString()); addProperty("id", "call-${callIds.incrementAndGet()}") })
        }
      })
    }.toString()
  }

  private fun chat(request: JsonObject): Pair<Int, String> {
    val name = request["model"].asString
    val model = localModels().find { it.first == name }?.second ?: return notFound(name)
    // A real server refuses tools or thinking that the model's capabilities lack.
    val capabilities = model["capabilities"]?.asJsonArray?.map { it.asString }.orEmpty()
    val asked = listOfNotNull("tools".takeIf { request["tools"]?.asJsonArray?.isEmpty == false }, "thinking".takeIf { request["think"]?.asBoolean == true })
    asked.firstOrNull { it !in capabilities }?.let { return 400 to JsonObject().apply { addProperty("error", "$name does not support $it") }.toString() }
    val messages = request.getAsJsonArray("messages").map { it.asJsonObject }
    val answer = answer(
      modelId = name,
      userText = messages.lastOrNull { it["role"].asString == "user" }?.get("content")?.asString.orEmpty(),
      toolResults = messages.takeLastWhile { it["role"].asString == "tool" }.map { (it["tool_name"]?.asString ?: "tool") to it["content"].asString },
      declared = request.getAsJsonArray("tools")?.map { it.asJsonObject["function"].asJsonObject["name"].asString }.orEmpty().toSet(),
      thoughts = request["think"]?.asBoolean == true,
    )
    // This is always one reply with done set, whatever the request's stream field says; the local
    // model server streams chat replies unless stream is false.
    return 200 to JsonObject().apply {
      addProperty("model", name)
      addProperty("created_at", Instant.now().toString())
      add("message", JsonObject().apply {
        addProperty("role", "assistant")
        addProperty("content", answer.text.orEmpty())
        answer.thought?.let { addProperty("thinking", it) }
        if (answer.calls.isNotEmpty()) {
          add("tool_calls", JsonArray().apply {
            answer.calls.forEach { (tool, args) -> add(JsonObject().apply { add("function", JsonObject().apply { addProperty("name", tool); add("arguments", args) }) }) }
          })
        }
      })
      addProperty("done", true)
    }.toString()
  }

  private fun localModels(): List<Pair<String, JsonObject>> {
    val folder = System.getProperty(LOCAL_MODELS_FOLDER_PROPERTY)?.let(::File) ?: return emptyList()
    return folder.listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
      .map { it.name.removeSuffix(".json") to JsonParser.parseString(it.readText()).asJsonObject }
  }

  /** The local models (all, or those with [lengthKey]), each with [lengthKey]'s value as its context length. */
  private fun modelList(lengthKey: String, all: Boolean) = JsonObject().apply {
    add("models", JsonArray().apply {
      for ((name, model) in localModels()) if (all || model.has(lengthKey)) add(JsonObject().apply {
        addProperty("name", name)
        addProperty("model", name)
        model[lengthKey]?.let { addProperty("context_length", it.asInt) }
      })
    })
  }.toString()

  private fun notFound(name: String) = 404 to JsonObject().apply { addProperty("error", "model '$name' not found") }.toString()
}
