package com.google.aiplugin.rag.processing

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.indexing.FileContent

@Service
class FileProcessor {
  /** The file's text in pieces of [LINES_PER_TEXT] lines; none for a binary file. */
  fun getIndexableTexts(content: FileContent): Sequence<CharSequence> {
    if (content.file.fileType.isBinary) return emptySequence()
    return content.contentAsText.lineSequence().chunked(LINES_PER_TEXT).map { it.joinToString("\n") }
  }

  companion object {
    const val LINES_PER_TEXT = 100

    fun getInstance(): FileProcessor = service()
  }
}
