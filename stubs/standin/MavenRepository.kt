// Stand-in for the Maven repositories (Google's and Maven Central) that dependency versions are looked
// up in: the stand-in server serves, under /maven/, the files of the folder that the
// `maven.repository.folder` setting names, laid out as a Maven repository
// (group/path/artifact/maven-metadata.xml, .../version/artifact-version.pom).
package standin

import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import java.nio.file.Paths

object MavenRepository {
  fun register(server: HttpServer) {
    server.createContext("/maven/") { exchange ->
      val root = System.getProperty("maven.repository.folder")?.let { Paths.get(it).toAbsolutePath().normalize() }
      val file = root?.resolve(exchange.requestURI.path.removePrefix("/maven/"))?.normalize()
      val body = if (file != null && file.startsWith(root) && Files.isRegularFile(file)) Files.readAllBytes(file) else null
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      body?.let(exchange.responseBody::write)
      exchange.close()
    }
  }
}
