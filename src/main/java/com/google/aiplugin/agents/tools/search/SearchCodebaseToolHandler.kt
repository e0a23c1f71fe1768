package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

interface SearchCodebaseToolHandler : ToolHandler {
  val terms: List<String>
  val searchResults: StateFlow<List<SearchResult>>
  val onResultClick: (SearchResult) -> Unit
}

/** A found file or folder; [preview] is "" when there is none. */
data class SearchResult(val isDirectory: Boolean, val absoluteFilePath: String, val relativePath: String, val preview: String)
