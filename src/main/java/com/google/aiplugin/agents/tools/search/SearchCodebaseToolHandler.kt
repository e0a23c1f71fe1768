package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.ToolHandler
import kotlinx.coroutines.flow.StateFlow

/** A search of the code base whose found files the UI lists; clicking one calls [onResultClick]. */
interface SearchCodebaseToolHandler : ToolHandler {
  val terms: List<String>
  val searchResults: StateFlow<List<SearchResult>>
  val onResultClick: (SearchResult) -> Unit
}

/** A found file or folder, with a preview of its matching text ("" when none). */
data class SearchResult(val isDirectory: Boolean, val absoluteFilePath: String, val relativePath: String, val preview: String)
