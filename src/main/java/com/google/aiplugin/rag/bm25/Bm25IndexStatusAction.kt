/*
 * Defines an IDE action that shows the code search index's status as HTML in a modal dialog. It
 * shows BM25 details when the active indexer is BM25, and an inactive message otherwise.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import javax.swing.JLabel
import javax.swing.JOptionPane

class Bm25IndexStatusAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // The action does nothing without a project, because the status is reported for one project.
    val project = e.project ?: return
    val indexer = RagIndexer.getInstance() as? Bm25Indexer
    val html = buildString {
      append("<html><body>")
      if (indexer != null) appendBm25IndexStatus(indexer, project)
      else append("<p>").append(RagIndexerBundle.message("sml.studiobot.indexer.status.inactive")).append("</p>")
      append("</body></html>")
    }
    JOptionPane.showMessageDialog(null, JLabel(html), RagIndexerBundle.message("sml.studiobot.indexer.status.title"), JOptionPane.INFORMATION_MESSAGE)
  }
}
