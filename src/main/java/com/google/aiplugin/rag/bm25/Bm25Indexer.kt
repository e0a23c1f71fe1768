/*
 * Base for the BM25 code search indexes: one Lucene writer over a temporary directory, using
 * CodeAnalyzer and BM25 scoring. Subclasses decide when files arrive and call index,
 * removeDocuments, removeAll and commit. Readers opened from the writer see changes before they
 * are committed. The folder is deleted on dispose and again at JVM shutdown.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.lucene.CodeAnalyzer
import com.google.aiplugin.rag.lucene.getFileIdQuery
import com.intellij.openapi.Disposable
import com.intellij.util.indexing.FileContent
import java.nio.file.Files
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.search.similarities.BM25Similarity
import org.apache.lucene.search.similarities.Similarity
import org.apache.lucene.store.FSDirectory

/** A Lucene index of files as sub-documents (path and a piece of text), in a temporary folder. */
abstract class Bm25Indexer : RagIndexer, Disposable {
  val analyzer: Analyzer = CodeAnalyzer()
  val similarity: Similarity = BM25Similarity()
  private val folder = Files.createTempDirectory("bm25-index")
  private val writer = IndexWriter(FSDirectory.open(folder), IndexWriterConfig(analyzer).setSimilarity(similarity))

  init {
    Runtime.getRuntime().addShutdownHook(Thread { folder.toFile().deleteRecursively() })
  }

  /** A reader that sees uncommitted changes too; the caller closes it. */
  open fun openIndexReader(): IndexReader = DirectoryReader.open(writer)

  /**
   * This counts live Lucene documents, so every sub-document of a file counts, not each file.
   */
  val numberOfIndexedDocs: Int get() = writer.docStats.numDocs

  protected fun index(content: FileContent) {
    val fileId = content.file.id() ?: return
    // updateDocuments deletes every document with this file id and adds the new ones as one step,
    // so re-indexing never leaves a file's old pieces behind. A file without an id is skipped.
    writer.updateDocuments(getFileIdQuery(fileId), content.toBm25Documents(addMetadata = true))
  }

  protected fun removeDocuments(fileId: Int) {
    writer.deleteDocuments(getFileIdQuery(fileId))
  }

  protected fun removeAll() {
    writer.deleteAll()
  }

  protected fun commit() {
    writer.commit()
  }

  override fun dispose() {
    writer.close()
    writer.directory.close()
    folder.toFile().deleteRecursively()
  }
}
