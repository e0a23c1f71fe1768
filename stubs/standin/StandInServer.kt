// Stand-in for the remote services the plug-in calls (the remote code-model service and its
// telemetry, the local model server, the Maven repositories' version lists, the fonts metadata and
// symbol download): one HTTP server on 127.0.0.1 and a free port.
package standin

import com.android.studio.ml.backends.aicode.AI_CODE_ENDPOINT_PROPERTY
import com.android.studio.ml.backends.local.LOCAL_MODELS_URL_PROPERTY
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FONTS_URL_PROPERTY
import com.android.studio.ml.designer.compose.preview.agents.tools.material.SYMBOLS_URL_PROPERTY
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StandInServer private constructor(private val server: HttpServer) {
  val url: String get() = "http://127.0.0.1:${server.address.port}"

  /** Points the plug-in's settings (system properties) at this server. */
  fun pointSettingsAtIt(): StandInServer = apply {
    System.setProperty(AI_CODE_ENDPOINT_PROPERTY, url)
    System.setProperty(LOCAL_MODELS_URL_PROPERTY, url)
    System.setProperty("maven.repository.urls", "$url/maven")
    System.setProperty(FONTS_URL_PROPERTY, url)
    System.setProperty(SYMBOLS_URL_PROPERTY, "$url/symbols")
  }

  fun stop() = server.stop(0)

  companion object {
    fun start(): StandInServer {
      val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      StandInModels.register(server)
      MavenRepository.register(server)
      StandInSymbols.register(server)
      server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in server").apply { isDaemon = true } }
      server.start()
      return StandInServer(server)
    }
  }
}

/** Runs the server until stopped, and prints the settings that point the plug-in at it. */
fun main() {
  val server = StandInServer.start()
  println("Stand-in server at ${server.url}; run the plug-in with -D$AI_CODE_ENDPOINT_PROPERTY=${server.url} -D$LOCAL_MODELS_URL_PROPERTY=${server.url} -D$FONTS_URL_PROPERTY=${server.url} -D$SYMBOLS_URL_PROPERTY=${server.url}/symbols")
  Thread.currentThread().join()
}

internal fun HttpExchange.readJson(): JsonObject = requestBody.reader().use { JsonParser.parseReader(it).asJsonObject }

internal fun HttpExchange.respond(code: Int, json: String) {
  val bytes = json.toByteArray()
  responseHeaders.add("Content-Type", "application/json")
  sendResponseHeaders(code, bytes.size.toLong())
  responseBody.use { it.write(bytes) }
}

/** Serves [path]: answers what [handle] returns, or a 400 naming INVALID_ARGUMENT when the request can't be read. */
internal fun HttpServer.route(path: String, handle: (HttpExchange) -> Pair<Int, String>) {
  createContext(path) { exchange ->
    val (code, body) = try {
      handle(exchange)
    } catch (e: RuntimeException) {
      400 to JsonObject().apply {
        add("error", JsonObject().apply { addProperty("status", "INVALID_ARGUMENT"); addProperty("message", e.toString()) })
      }.toString()
    }
    exchange.respond(code, body)
  }
}
