/*
 * Small helpers for code search: a file's id in the host's file index, the path indexed for a
 * file, and metric and error log lines under one logger category.
 */
package com.google.aiplugin.rag.internal

import com.google.aiplugin.agents.projectRelativePath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileBasedIndex

private val logger = Logger.getInstance("com.google.aiplugin.rag.metrics")

/** The file's id in the host's file index, or null when it does not exist. */
fun VirtualFile.id(): Int? = if (isValid) FileBasedIndex.getFileId(this) else null

fun getFilePathToIndex(file: VirtualFile, project: Project): String = projectRelativePath(file, project)

fun reportRagToolMetrics(resultCount: Int, semanticResultCount: Int, rerankedResultCount: Int, latencyMs: Long, numberOfIndexedDocs: Int) {
  logger.info("code search: $resultCount results ($semanticResultCount semantic, $rerankedResultCount reranked) in $latencyMs ms over $numberOfIndexedDocs documents")
}

fun reportRagToolError(message: String, e: Throwable? = null) = logger.warn("code search: $message", e)

fun reportFindFilesToolError(message: String, e: Throwable? = null) = logger.warn("find files: $message", e)

fun reportRagIndexError(message: String, e: Throwable? = null, file: VirtualFile? = null) =
  logger.warn("index${file?.let { " of ${it.path}" } ?: ""}: $message", e)
