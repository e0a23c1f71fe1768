// Stand-in for the fonts metadata service and the material symbol download, serving the folder the
// setting studio.ml.standin.symbols names: `metadata.json` at /metadata/icons (after the service's
// `)]}'` guard line) and `<name>.svg` at /symbols/<name>/default/24px.svg.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File

const val SYMBOLS_FOLDER_PROPERTY = "studio.ml.standin.symbols"

object StandInSymbols {
  fun register(server: HttpServer) {
    server.createContext("/metadata/icons") { it.send(read("metadata.json")?.let { json -> ")]}'\n$json" }) }
    server.createContext("/symbols/") { it.send(read(it.requestURI.path.split('/')[2] + ".svg")) }
  }

  private fun read(name: String) = System.getProperty(SYMBOLS_FOLDER_PROPERTY)?.let { File(it, name) }?.takeIf { it.isFile }?.readText()

  private fun HttpExchange.send(body: String?) {
    val bytes = (body ?: "not found").toByteArray()
    sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
  }
}
