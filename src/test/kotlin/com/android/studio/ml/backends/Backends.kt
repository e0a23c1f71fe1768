package com.android.studio.ml.backends

import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.ProjectManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import standin.StandInServer

private val server by lazy { StandInServer.start() }

/** The stand-in server, started once; the settings are pointed at it again on each use, as other tests point them elsewhere. */
val standIn: StandInServer get() = server.pointSettingsAtIt()

data class LookupArgs(val key: String)

/** A tool the model can call: it answers "value of KEY". */
class LookupTool : Tool<LookupArgs> {
  override val name = "lookup"

  override fun createHandler(context: ToolContext, args: LookupArgs) = object : ToolHandler {
    override suspend fun handle() = Response.success("value of ${args.key}")
  }
}

/** Runs [query] in a new conversation of a project, on [model] with the lookup tool; returns its steps. */
suspend fun converse(model: ModelApi, query: String, thoughts: Boolean = false): List<Step> {
  val project = ProjectManager.open(Files.createTempDirectory("project"))
  val conversation = ConversationManager.getInstance(project).createConversation(AgentConfiguration(tools = listOf(LookupTool())))
  conversation.submitUserQuery(query, model, RunConfig(), GenerationConfig(includeThoughts = thoughts))
  return conversation.trajectory.timelineSteps
}

/** A back-end that records each request ("path body") and answers [code] with [body] after [delayMillis]. */
class FakeBackend(code: Int, body: String, headers: Map<String, String> = emptyMap(), delayMillis: Long = 0) : AutoCloseable {
  val requests = CopyOnWriteArrayList<String>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      requests += exchange.requestURI.path + " " + exchange.requestBody.readAllBytes().decodeToString()
      Thread.sleep(delayMillis)
      headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
      exchange.sendResponseHeaders(code, body.length.toLong())
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    start()
  }
  val url = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}
