/*
 * Keeps a BM25 index current by polling. A coroutine walks every open project's content files
 * every ten seconds, re-indexes files whose time stamp or length changed, drops files that are no
 * longer found, and commits. All walks hold one mutex, so the loop, rebuild requests, reader opens
 * and dispose never run a walk at the same time.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.id
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import org.apache.lucene.index.IndexReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A BM25 index that walks the open projects' files every [CRAWL_INTERVAL_MS] and before each read, indexing the new or changed ones. */
class CrawlerBm25Indexer private constructor(private val scope: CoroutineScope) : Bm25Indexer() {
  override val version = 1
  private val logger = Logger.getInstance(CrawlerBm25Indexer::class.java)

  /** The indexed files: id to (time stamp, length) when indexed. */
  private val crawled = ConcurrentHashMap<Int, Pair<Long, Long>>()
  private val crawlMutex = Mutex()
  /**
   * The flag is volatile because it is set outside the mutex and read inside crawl.
   */
  @Volatile private var rebuildRequested = false

  private val crawlJob = scope.launch {
    while (true) {
      crawlOrWarn()
      delay(CRAWL_INTERVAL_MS)
    }
  }

  override fun requestIndexRebuild() {
    rebuildRequested = true
    // The launched walk performs the rebuild at once, rather than at the next tick.
    scope.launch { crawlOrWarn() }
  }

  private suspend fun crawlOrWarn() {
    try {
      crawl()
    } catch (e: Exception) {
      // Cancellation is rethrown so that cancelling crawlJob ends the loop. Any other failure is
      // logged and the loop goes on.
      if (e is CancellationException) throw e
      logger.warn("Crawl failed", e)
    }
  }

  suspend fun crawl() = crawlMutex.withLock {
    if (rebuildRequested) {
      rebuildRequested = false
      removeAll()
      crawled.clear()
    }
    // Holds the ids seen in this walk. Indexed ids missing from it belong to deleted files or to
    // projects no longer open.
    val found = HashSet<Int>()
    for (project in ProjectManager.openProjects) {
      val files = readAction {
        buildList<VirtualFile> { ProjectFileIndex.getInstance(project).iterateContent { if (!it.isDirectory) add(it); true } }
      }
      for (file in files) {
        val id = file.id() ?: continue
        found += id
        // A file saved with the same length still gets a new time stamp, so it is re-indexed.
        val stamp = file.timeStamp to file.length
        if (crawled[id] != stamp) {
          readAction { index(FileContent(file, project)) }
          crawled[id] = stamp
        }
      }
    }
    (crawled.keys - found).forEach(::unindex)
    commit()
  }

  override fun openIndexReader(): IndexReader {
    // The calling thread is blocked for a full walk, so the reader sees the current files.
    runBlocking { crawl() }
    return super.openIndexReader()
  }

  fun unindex(id: Int) {
    removeDocuments(id)
    crawled.remove(id)
  }

  /** Waits for a running walk, so the index is not closed in the middle of its commit. */
  override fun dispose() {
    crawlJob.cancel()
    runBlocking { crawlMutex.withLock { super.dispose() } }
  }

  companion object : RagIndexerFactory {
    const val CRAWL_INTERVAL_MS = 10_000L

    override fun createIndexer(coroutineScope: CoroutineScope) = CrawlerBm25Indexer(coroutineScope)
  }
}
