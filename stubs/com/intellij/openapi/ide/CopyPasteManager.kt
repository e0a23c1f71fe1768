// Stand-in for the IntelliJ Platform's CopyPasteManager: the system clipboard, or what was last copied
// where there is none (headless).
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
  private var copied: Transferable? = null

  val contents: Transferable? get() = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getContents(null) }.getOrNull() ?: copied

  fun setContents(content: Transferable) {
    copied = content
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null) }
  }

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic fun getInstance() = instance
  }
}
