/*
 * Implements find_files as a case-insensitive name search over the project's content files,
 * optionally fused with a BM25 path search. A query containing a glob character is matched as a
 * glob; any other query is matched as a substring. Exact name matches sort first. When the flag is
 * on and the active indexer is BM25, path hits that pass a score filter are merged with the name
 * hits by reciprocal rank fusion. The handler returns at most max_results paths.
 */
package com.google.aiplugin.agents.tools.search

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.rag.bm25.Bm25Indexer
import com.google.aiplugin.rag.bm25.buildSearchQuery
import com.google.aiplugin.rag.bm25.dropExtensions
import com.google.aiplugin.rag.bm25.filterFilesByScoreThreshold
import com.google.aiplugin.rag.bm25.reciprocalRankFusion
import com.google.aiplugin.rag.bm25.searchByBm25
import com.google.aiplugin.rag.internal.RagIndexer
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Paths

@ToolDescription(
  summary = "Finds files in the user's project by name",
  description = "Matches the query against file names: a part of a name, or a glob such as `*.kt`. Files whose paths match the query's words in the code search index are added.",
  instructions = "Use this tool to find a file whose name you know, or part of it. Then use read_file to read it.",
)
@ToolResult(description = "The absolute paths of the matching files, best match first, one a line.")
class FindFilesTool : Tool<FindFilesTool.Args> {
  override val name: String = "find_files"

  data class Args(
    @ToolArgument(description = "A file name, a part of one, or a glob such as `*Activity.kt`.")
    val query: String,
    @ToolArgument(description = "The maximum number of files to return. Defaults to 50.")
    val max_results: Int = 50,
  )

  override fun createHandler(context: ToolContext, args: Args): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // The limit is applied after fusion, so it cuts the merged ranking. A limit of 0 reports
      // that no files were found.
      val files = findFiles(context, args.query).take(args.max_results)
      return Response.success(if (files.isEmpty()) "No files found." else files.joinToString("\n") { it.path })
    }
  }

  private suspend fun findFiles(context: ToolContext, query: String): List<VirtualFile> {
    val project = context.project
    val matches: (String) -> Boolean =
      if (query.any { it in "*?[{" }) FileSystems.getDefault().getPathMatcher("glob:${query.lowercase()}").let { m -> { m.matches(Paths.get(it.lowercase())) } }
      else { name -> name.contains(query, ignoreCase = true) }
    val nameMatches = readAction {
      buildList<VirtualFile> { ProjectFileIndex.getInstance(project).iterateContent { if (!it.isDirectory && matches(it.name)) add(it); true } }
        .sortedBy { !it.name.equals(query, ignoreCase = true) }
    }
    // Each of these three exits returns the plain name matches: flag off, another indexer, or
    // dropExtensions giving null.
    if (!StudioBotFlags.getInstance().useBm25ForFindFilesTool()) return nameMatches
    val indexer = RagIndexer.getInstance() as? Bm25Indexer ?: return nameMatches
    val words = dropExtensions(query) ?: return nameMatches
    val bm25Files = searchByBm25(project, indexer, logger, indexer.buildSearchQuery(words, searchOnlyPaths = true)).keys.toList()
    // The filtered BM25 list is fused with the name matches as a second ranking.
    return reciprocalRankFusion(listOf(nameMatches, filterFilesByScoreThreshold(words, bm25Files, nameMatches)))
  }

  private companion object {
    val logger = Logger.getInstance(FindFilesTool::class.java)
  }
}
