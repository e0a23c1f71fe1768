/*
 * Provides lookup of the application's active code search indexer. The RagIndexerProvider service
 * holds that indexer, which may be null, and factories build an indexer from a coroutine scope.
 */
package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

interface RagIndexer {
  val version: Int

  fun requestIndexRebuild()

  companion object {
    fun getInstance(): RagIndexer? = RagIndexerProvider.getInstance().indexer
  }
}

interface RagIndexerProvider {
  val indexer: RagIndexer?

  companion object {
    fun getInstance(): RagIndexerProvider = ApplicationManager.getApplication().getService(RagIndexerProvider::class.java)
  }
}

fun interface RagIndexerFactory {
  fun createIndexer(coroutineScope: CoroutineScope): RagIndexer?
}

enum class IndexerMode(val modeName: String) {
  BM25("bm25"),
  NONE("none"),
}

object IndexerModeProvider {
  val currentMode: IndexerMode
    get() {
      // An unset or unknown property value falls back to BM25, so only "none" selects NONE.
      val name = System.getProperty(RagIndexerProviderImpl.RAG_INDEX_PROPERTY_KEY) ?: return IndexerMode.BM25
      return IndexerMode.entries.find { it.modeName == name } ?: IndexerMode.BM25
    }
}
