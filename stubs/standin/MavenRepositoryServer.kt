// Stand-in for the Maven repositories (Google's and Maven Central) that dependency versions are looked
// up in: serves the files of a folder laid out as a Maven repository (group/path/artifact/maven-metadata.xml,
// .../version/artifact-version.pom) over HTTP on 127.0.0.1, and points the `maven.repository.urls`
// setting at itself. The folder is the one the `maven.repository.folder` setting names.
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

object MavenRepositoryServer {
  fun start(folder: Path = Paths.get(System.getProperty("maven.repository.folder"))): HttpServer {
    val root = folder.toAbsolutePath().normalize()
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      val file = root.resolve(exchange.requestURI.path.trimStart('/')).normalize()
      val body = if (file.startsWith(root) && Files.isRegularFile(file)) Files.readAllBytes(file) else null
      exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
      body?.let(exchange.responseBody::write)
      exchange.close()
    }
    server.start()
    System.setProperty("maven.repository.urls", "http://${server.address.hostString}:${server.address.port}")
    return server
  }
}
