package com.google.aiplugin.rag.internal

import com.intellij.openapi.diagnostic.Logger
import java.util.Base64

/** A file that a search found; its [matchingText] is sent as `preview` when there is one. */
class MatchingFile(val path: String, @Transient val matchingText: String) {
  private val preview: String? = matchingText.ifEmpty { null }
}

/** One page of a search's files, and the token of the next page when more remain. */
data class RagSearchToolResult(val matchingFiles: List<MatchingFile>, val next_page_token: String? = null)

@Deprecated("The paths alone, for a first page of default size without previews; other calls get RagSearchToolResult.")
data class OldRagSearchToolResult(val matchingFiles: List<String>)

private const val PAGE_TOKEN_PREFIX = "offset:"

/**
 * The page of [allFiles] that [pageToken] starts (the first page when it is empty), at most [pageSize]
 * files, with the next page's token when files remain. Null for a token not given out here or a page
 * size below one.
 */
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
