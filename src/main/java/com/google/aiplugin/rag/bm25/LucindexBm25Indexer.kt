/*
 * Builds a BM25 index fed through FileBasedIndex: it registers itself as a FileContentIndexer and
 * turns that indexer's file, removal and clear calls into writer updates. Rebuild requests go to
 * FileBasedIndex. Opening a reader first waits for ensureUpToDate, so the reader reflects pending
 * file changes.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.FileContentIndexer
import kotlinx.coroutines.CoroutineScope
import org.apache.lucene.index.IndexReader

/** A BM25 index fed by the host's file index, brought up to date before each read. */
class LucindexBm25Indexer private constructor() : Bm25Indexer(), FileContentIndexer {
  override val version = 1

  init {
    FileBasedIndex.getInstance().registerIndexer(this, this)
  }

  override fun indexFile(content: FileContent) = index(content)

  override fun removeFile(fileId: Int) = removeDocuments(fileId)

  override fun clear() = removeAll()

  override fun requestIndexRebuild() = FileBasedIndex.getInstance().requestRebuild(this)

  override fun openIndexReader(): IndexReader {
    FileBasedIndex.getInstance().ensureUpToDate()
    return super.openIndexReader()
  }

  companion object : RagIndexerFactory {
    override fun createIndexer(coroutineScope: CoroutineScope) = LucindexBm25Indexer()
  }
}
