// Stand-in for the IntelliJ Platform's BrowserUtil: logs the link it is asked to open; it opens nothing.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger

object BrowserUtil {
  @JvmStatic fun browse(url: String) = Logger.getInstance(BrowserUtil::class.java).info("Open in a browser: $url")
}
