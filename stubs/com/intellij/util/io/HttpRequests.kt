// Stand-in for the IntelliJ Platform's HttpRequests: a GET of a URL through java.net.
package com.intellij.util.io

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection

object HttpRequests {
  @JvmStatic fun request(url: String) = RequestBuilder(url)

  class RequestBuilder(private val url: String) {
    fun <T> connect(processor: (Request) -> T): T {
      val connection = URI(url).toURL().openConnection()
      try {
        return processor(Request(connection))
      } finally {
        (connection as? HttpURLConnection)?.disconnect()
      }
    }
  }

  /** [inputStream] throws an IOException for a status other than 2xx. */
  class Request(val connection: URLConnection) {
    val inputStream get() = connection.getInputStream()
  }
}
