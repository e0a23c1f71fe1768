// Stand-in for the remote services the plug-in calls, as one HTTP server on 127.0.0.1 and a free
// port: the remote code-model service and the local model server (StandInModels); the Maven
// repositories' version lists, under /maven/ the files of the folder `maven.repository.folder` names,
// laid out as a Maven repository (group/path/artifact/maven-metadata.xml, .../version/artifact-version.pom);
// the fonts metadata and symbol download, from the folder studio.ml.standin.symbols names:
// `metadata.json` at /metadata/icons (after the service's `)]}'` guard line) and `<name>.svg` at
// /symbols/<name>/default/24px.svg.
package standin

import com.android.studio.ml.backends.aicode.AI_CODE_ENDPOINT_PROPERTY
import com.android.studio.ml.backends.local.LOCAL_MODELS_URL_PROPERTY
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FONTS_URL_PROPERTY
import com.android.studio.ml.designer.compose.preview.agents.tools.material.SYMBOLS_URL_PROPERTY
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.Executors

const val SYMBOLS_FOLDER_PROPERTY = "studio.ml.standin.symbols"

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
      server.createContext("/maven/") { exchange ->
        val root = System.getProperty("maven.repository.folder")?.let { Paths.get(it).toAbsolutePath().normalize() }
        val file = root?.resolve(exchange.requestURI.path.removePrefix("/maven/"))?.normalize()
        val body = if (file != null && file.startsWith(root) && Files.isRegularFile(file)) Files.readAllBytes(file) else null
        exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
        body?.let(exchange.responseBody::write)
        exchange.close()
      }
      fun symbols(name: String) = System.getProperty(SYMBOLS_FOLDER_PROPERTY)?.let { File(it, name) }?.takeIf { it.isFile }?.readText()
      fun found(body: String?) = if (body == null) 404 to "not found" else 200 to body
      server.route("/metadata/icons") { found(symbols("metadata.json")?.let { ")]}'\n$it" }) }
      server.route("/symbols/") { found(symbols(it.requestURI.path.split('/')[2] + ".svg")) }
      server.executor = Executors.newCachedThreadPool { Thread(it, "stand-in server").apply { isDaemon = true } }
      server.start()
      return StandInServer(server)
    }
  }
}

internal fun HttpExchange.readJson(): JsonObject = requestBody.reader().use { JsonParser.parseReader(it).asJsonObject }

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
    val bytes = body.toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }
}
