// Stand-in for the IntelliJ Platform's BrowserUtil: opens a link in the desktop's browser, or logs it.
package com.intellij.ide

import com.intellij.openapi.diagnostic.Logger
import java.awt.Desktop
import java.net.URI

object BrowserUtil {
  @JvmStatic fun browse(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url))
    else Logger.getInstance(BrowserUtil::class.java).info("Open in a browser: $url")
  }
}
