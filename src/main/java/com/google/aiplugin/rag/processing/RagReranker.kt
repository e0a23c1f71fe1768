package com.google.aiplugin.rag.processing

import com.google.aiplugin.rag.bm25.CrawlerBm25Indexer
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndex

object RagReranker {
  /** [files] with those of [project]'s content first. */
  fun rerank(project: Project, files: List<VirtualFile>): List<VirtualFile> {
    val index = ProjectFileIndex.getInstance(project)
    return files.sortedBy { !index.isInContent(it) }
  }
}

fun findVirtualFileById(id: Int, logger: Logger?): VirtualFile? =
  FileBasedIndex.getInstance().findFileById(id).also { if (it == null) logger?.debug("No file with id $id") }

/** The files with these ids; those that are gone are dropped from the index. */
fun findOrUnindexVirtualFilesById(ids: Collection<Int>, logger: Logger?): List<VirtualFile> =
  ids.mapNotNull { id ->
    findVirtualFileById(id, logger) ?: null.also { (RagIndexer.getInstance() as? CrawlerBm25Indexer)?.unindex(id) }
  }
