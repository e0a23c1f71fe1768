// Stand-in for the fonts metadata service and the material symbol download, serving the folder the
// setting studio.ml.standin.symbols names: `metadata.json` at /metadata/icons (after the service's
// `)]}'` guard line) and `<name>.svg` at /symbols/<name>/default/24px.svg.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File

const val SYMBOLS_FOLDER_PROPERTY = "studio.ml.standin.symbols"

object StandInSymbols {
  fun register(server: HttpServer) {
    server.route("/metadata/icons") { found(read("metadata.json")?.let { ")]}'\n$it" }) }
    server.route("/symbols/") { found(read(it.requestURI.path.split('/')[2] + ".svg")) }
  }

  private fun read(name: String) = System.getProperty(SYMBOLS_FOLDER_PROPERTY)?.let { File(it, name) }?.takeIf { it.isFile }?.readText()

  private fun found(body: String?) = if (body == null) 404 to "not found" else 200 to body
}
