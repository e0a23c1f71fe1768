package com.google.aiplugin.rag.internal

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

/** An index of the open projects' files that the search tools query. */
interface RagIndexer {
  /** Changes when the index format does, so that a stored index of another version is rebuilt. */
  val version: Int

  /** Drops what is indexed and indexes the files again. */
  fun requestIndexRebuild()

  companion object {
    /** The application's indexer, or null when none is active. */
    fun getInstance(): RagIndexer? = RagIndexerProvider.getInstance().indexer
  }
}

/** Gives the application's [RagIndexer]; an application service. */
interface RagIndexerProvider {
  val indexer: RagIndexer?

  companion object {
    fun getInstance(): RagIndexerProvider = ApplicationManager.getApplication().getService(RagIndexerProvider::class.java)
  }
}

/** Creates an indexer that runs its work in [coroutineScope]. */
fun interface RagIndexerFactory {
  fun createIndexer(coroutineScope: CoroutineScope): RagIndexer?
}

enum class IndexerMode(val modeName: String) {
  BM25("bm25"),
  NONE("none"),
}

object IndexerModeProvider {
  /** The mode that the system property `gemini.rag.index` names, BM25 by default. */
  val currentMode: IndexerMode
    get() {
      val name = System.getProperty(RagIndexerProviderImpl.RAG_INDEX_PROPERTY_KEY) ?: return IndexerMode.BM25
      return IndexerMode.entries.find { it.modeName == name } ?: IndexerMode.BM25
    }
}
