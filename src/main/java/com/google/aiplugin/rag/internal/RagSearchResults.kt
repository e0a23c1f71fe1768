package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger
import java.util.Base64

/** A found file; a non-empty [matchingText] is sent as `preview`. */
class MatchingFile(val path: String, @Transient val matchingText: String) {
  private val preview: String? = matchingText.ifEmpty { null }
}

data class RagSearchToolResult(val matchingFiles: List<MatchingFile>, val next_page_token: String? = null)

@Deprecated("The paths alone, for a first page of default size without previews; other calls get RagSearchToolResult.")
data class OldRagSearchToolResult(val matchingFiles: List<String>)

private const val PAGE_TOKEN_PREFIX = "offset:"

/** The page of [allFiles] that [pageToken] starts ("" for the first); null for a bad token or page size. */
fun paginateAndWrapResults(allFiles: List<MatchingFile>, pageSize: Int, pageToken: String, logger: Logger?): RagSearchToolResult? {
  val start =
    if (pageToken.isEmpty()) 0
    else runCatching { String(Base64.getUrlDecoder().decode(pageToken)).removePrefix(PAGE_TOKEN_PREFIX).toInt() }.getOrNull()
  if (start == null || start !in 0..allFiles.size || pageSize < 1) {
    logger?.warn("Invalid page token '$pageToken' or page size $pageSize")
    return null
  }
  val end = minOf(start.toLong() + pageSize, allFiles.size.toLong()).toInt()
  val nextPageToken = if (end < allFiles.size) Base64.getUrlEncoder().encodeToString("$PAGE_TOKEN_PREFIX$end".toByteArray()) else null
  return RagSearchToolResult(allFiles.subList(start, end), nextPageToken)
}
