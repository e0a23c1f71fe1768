/*
 * Runs a Lucene BM25 query over indexed file paths and contents and returns the matching files as
 * a paginated JSON tool response. Handler.handle gets the active indexer and builds a query with
 * buildSearchQuery. bm25Search turns hits into a map from virtual file id to preview text, and the
 * ids are then resolved to files inside a read action, reranked and paginated. The current page is
 * also published as SearchResult entries on a StateFlow that the UI reads. Cancellation and
 * control-flow exceptions propagate; other search errors are reported and produce empty results.
 */
package com.google.aiplugin.rag.bm25

import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.navigateToPath
import com.google.aiplugin.agents.projectRelativePath
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.agents.tools.search.SearchResult
import com.google.aiplugin.rag.RagIndexerBundle
import com.google.aiplugin.rag.internal.MatchingFile
import com.google.aiplugin.rag.internal.OldRagSearchToolResult
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagSearchToolResult
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.internal.paginateAndWrapResults
import com.google.aiplugin.rag.internal.reportRagToolError
import com.google.aiplugin.rag.internal.reportRagToolMetrics
import com.google.aiplugin.rag.lucene.getVersion
import com.google.aiplugin.rag.lucene.getVirtualFileIdForDoc
import com.google.aiplugin.rag.processing.RagReranker
import com.google.aiplugin.rag.processing.findOrUnindexVirtualFilesById
import com.google.aiplugin.rag.processing.findVirtualFileById
import com.google.gson.Gson
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.highlight.Highlighter
import org.apache.lucene.search.highlight.NullFragmenter
import org.apache.lucene.search.highlight.QueryScorer
import org.apache.lucene.search.highlight.SimpleHTMLFormatter
import org.jetbrains.annotations.Nls

@ToolDescription(
  summary = "Searches an index of the user's code base",
  description = "The index is created by Lucene, and contains a field for the file name and one for its contents.",
  instructions =
    """Use this tool when answering the user's query requires first searching through the codebase
in natural language. When using this tool, if there are not enough results, consider widening the
search terms and search again. Once relevant files are found, use read_file tool to read those files
as appropriate.""",
  examples = [],
)
/**
 * The "up to 50" in this description matches the default page_size in Args; a caller can ask for a
 * different size.
 */
@ToolResult(
  description =
    "Returns a JSON object containing `matchingFiles` (up to 50), and an optional `next_page_token` for pagination. If `withMatchingText` is true, each result in `matchingFiles` includes a `preview` snippet. The output is paginated; use `next_page_token` to fetch subsequent pages."
)
/**
 * withMatchingText is read only when createHandler runs, so changing it later does not affect a
 * handler that already exists.
 */
class Bm25SearchTool(override var withMatchingText: Boolean = false) : Tool<Bm25SearchTool.Args>, MayHaveMatchingText {

  override val name: String = "code_search"

  /**
   * The defaults page_size 50 and an empty page_token, with previews off, are the exact values
   * that make handle return the legacy paths-only response.
   */
  @Serializable
  data class Args(
    @ToolArgument(description = "List of string terms that should be present in the file content.")
    val terms: List<String>,
    @ToolArgument(description = "The maximum number of results to return. Defaults to 50.")
    val page_size: Int = 50,
    @ToolArgument(description = "An opaque token returned from a previous call to fetch the subsequent page.")
    val page_token: String = "",
  )

  companion object {
    /**
     * Each term is escaped so that Lucene syntax characters stay literal, and the terms are joined
     * with OR, so ["foo", "a+b"] becomes "foo OR a\+b". The same string is parsed against both the
     * path field and the contents field as SHOULD clauses, so a document matches if any term hits
     * either field.
     */
    private fun Bm25Indexer.buildSearchQuery(terms: List<String>): Query {
      val boolQuery = BooleanQuery.Builder()
      val query = terms.joinToString(" OR ") { QueryParser.escape(it) }
      val pathQuery = QueryParser("vfile.path", analyzer).parse(query)
      boolQuery.add(pathQuery, BooleanClause.Occur.SHOULD)
      val contentQuery = QueryParser("vfile.contents", analyzer).parse(query)
      boolQuery.add(contentQuery, BooleanClause.Occur.SHOULD)
      return boolQuery.build()
    }

    /**
     * The two middle counters are always passed as zero for this tool.
     */
    private fun reportMetrics(resultCount: Int, latency: Long, numberOfEmbeddedDocs: Int) {
      reportRagToolMetrics(resultCount, 0, 0, latency, numberOfEmbeddedDocs)
    }

    /**
     * Returns a map from virtual file id to preview text, with "" when previews are off. Any
     * exception but cancellation and control flow ends the search with an empty map, not a failure.
     */
    internal suspend fun Bm25Indexer.bm25Search(
      query: Query,
      logger: Logger? = null,
      withMatchingText: Boolean = false,
    ): Map<Int, String> {
      try {
        // The whole mapping, including the per-id read actions, runs inside use so that stored
        // fields are read while the reader is still open.
        openIndexReader().use { indexReader ->
          logger?.debug("Searching index version ${getVersion(indexReader)}, #docs ${indexReader.numDocs()}")

          val searcher = IndexSearcher(indexReader)
          // Using the indexer's similarity keeps scoring consistent with however that indexer is
          // configured.
          searcher.setSimilarity(similarity)

          // At most 200 top hits are kept, and pagination in handle only ever works within these.
          val numberOfHits = 200

          val highlighter =
            if (withMatchingText) {
              val highlightScorer =
                QueryScorer(query, indexReader, "vfile.contents")
              // Empty pre and post tags make the highlighted fragments plain text with no markers
              // around matched terms.
              val simpleHTMLFormatter = SimpleHTMLFormatter("", "")
              val highlighter = Highlighter(simpleHTMLFormatter, highlightScorer)
              // NullFragmenter keeps the whole input as one fragment, and findContext passes one
              // line at a time, so each matching line is returned whole.
              highlighter.setTextFragmenter(NullFragmenter())
              highlighter
            } else {
              null
            }

          // Docs without a stored file id are dropped, and so are ids whose file or context
          // resolves to null. The LinkedHashMap from toMap keeps score order, and a duplicate id
          // keeps its last value.
          return searcher.search(query, numberOfHits).scoreDocs
            .mapNotNull { scoreDoc ->
              getVirtualFileIdForDoc(searcher.storedFields(), scoreDoc.doc)
            }
            .mapNotNull { id ->
              readAction {
                val virtualFile = findVirtualFileById(id, logger) ?: return@readAction null
                val context =
                  findContext(this@bm25Search, highlighter, logger, id, virtualFile) ?: return@readAction null
                id to context
              }
            }.toMap()
        }
      } catch (e: Exception) {
        reportBm25SearchException(e, "Error during BM25 search", logger)
      }
      // This line is reached only after an exception is caught, because the try block returns.
      return mapOf()
    }

    private fun reportBm25SearchException(
      e: Exception,
      msg: String,
      logger: Logger?,
    ) {
      // Control-flow exceptions and cancellation are rethrown, neither logged nor reported as tool
      // errors, so that the caller stops and a read action cancelled by a write starts again.
      if (e is ControlFlowException || e is CancellationException) {
        throw e
      }
      logger?.warn(msg, e)
      // The reported message is prefixed with the indexer's class simple name and version, or "no
      // indexer info" when there is no indexer.
      val indexer = RagIndexer.getInstance()
      reportRagToolError(
        (indexer?.let { "${indexer.javaClass.simpleName} ${it.version}" }
          ?: "no indexer info") + "\n" + msg,
        e,
      )
    }

    /**
     * Returns null to drop the file, "" when previews are off, or the matching lines joined with "
     * ... " and cut to 200 characters. For example, the lines "val x = foo()" and "foo(bar)"
     * searched for foo give "val x = foo() ... foo(bar)".
     */
    private fun findContext(
      indexer: Bm25Indexer,
      highlighter: Highlighter?,
      logger: Logger?,
      id: Int,
      vFile: VirtualFile,
    ): String? {
      try {
        // This check comes before the highlighter check, so unusable files are dropped, and
        // unindexed for a crawler indexer, even when previews are off.
        if (!vFile.isValid || vFile.isDirectory || vFile.fileType.isBinary) {
          // Files that can no longer be searched are dropped from the index
          if (indexer is CrawlerBm25Indexer) {
            indexer.unindex(id)
          }
          return null
        }
        if (highlighter == null) {
          return ""
        }
        val matchingLines = mutableListOf<String>()
        // The whole file is read, and blank lines are skipped because they cannot yield a
        // fragment.
        val contents = vFile.readText()
        contents.lines().forEach { line ->
          if (line.isNotBlank()) {
            val bestFragment =
              highlighter.getBestFragment(indexer.analyzer, "vfile.contents", line)
            if (bestFragment != null) {
              // only add lines that have a matchingLine
              matchingLines.add(bestFragment.trim())
            }
          }
        }
        // Truncation happens after joining, so the last line can be cut off mid-text.
        return matchingLines.joinToString(" ... ").take(200)
      } catch (e: Exception) {
        reportBm25SearchException(e, "Error getting search highlight", logger)
        // Cancellation is rethrown by the reporter before this line, so only ordinary failures
        // drop the file here.
        return null
      }
    }
  }

  override val icon: BasicToolIcon = BasicToolIcon.SEARCH

  @Nls
  override fun getRunningDisplayText(args: Args): String {
    // The display text is the same for every call and ignores args.
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.running")
  }

  @Nls
  override fun getCompletedDisplayText(args: Args): String {
    return RagIndexerBundle.message("sml.studiobot.indexer.tool.bm25Search.completed")
  }

  override fun createHandler(context: ToolContext, args: Args): Handler {
    return Handler(context, args, withMatchingText)
  }

  @RequiresBackgroundThread
  override suspend fun restoreHandler(
    project: Project,
    args: Args,
    response: Response,
    metadata: ToolCallMetadata,
  ): ToolHandler? {
    // This always returns null, so a past call's handler is never rebuilt from its stored
    // response.
    return null
  }

  class Handler(
    val context: ToolContext,
    val args: Args,
    private val withMatchingText: Boolean,
  ) : SearchCodebaseToolHandler {
    private val logger = Logger.getInstance(Handler::class.java)
    
    override val terms: List<String> = args.terms
    /**
     * Only handle writes this flow; the UI sees it through the read-only searchResults.
     */
    private val _searchResults = MutableStateFlow<List<SearchResult>>(emptyList())
    override val searchResults = _searchResults.asStateFlow()
    override val onResultClick: (SearchResult) -> Unit = {
      navigateToPath(context.project, it.absoluteFilePath)
    }

    override suspend fun handle(): Response {
      val indexer = RagIndexer.getInstance()
      // Any other active indexer type, or none at all, makes the tool return an error response
      // instead of searching.
      if (indexer !is Bm25Indexer) {
        logger.warn("Bm25 Indexer is not active")
        reportRagToolError("Bm25 Indexer is not active in code_search")
        return Response.error("code search is disabled", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
      val startTime = System.currentTimeMillis()
      val query = indexer.buildSearchQuery(args.terms)
      // The keys are virtual file ids and the values are preview text, "" when previews are off.
      val pathsPerId = indexer.bm25Search(query, logger, withMatchingText)
      // Each checkpoint stops a cancelled call before it starts the next read action or the
      // rerank.
      Cancellation.checkCancelled()
      val allFiles = readAction { findOrUnindexVirtualFilesById(pathsPerId.keys, logger) }
      Cancellation.checkCancelled()
      val rerankedFiles = RagReranker.rerank(context.project, allFiles)
      Cancellation.checkCancelled()
      // Pairing the lookup map with the page list keeps both built from the same reranked list in
      // one read action.
      val (pathToFileMap, allMatchingFiles) =
        readAction {
          // If two files share a path, the later one wins. The map is used only to find the
          // directory flag and relative path for the entries on the page.
          val pathToFileMap = rerankedFiles.associateBy { it.path }
          pathToFileMap to rerankedFiles.map { vFile ->
            MatchingFile(vFile.path, pathsPerId.getOrDefault(vFile.id(), ""))
          }
        }

      // A null result is treated as no matches, both in the UI list and in the response.
      val result =
        paginateAndWrapResults(allMatchingFiles, args.page_size, args.page_token, logger)

      _searchResults.value =
        readAction {
          // The UI list holds only the current page, not every file the query matched.
          result?.matchingFiles.orEmpty().map { matchingFile ->
            val vFile = pathToFileMap[matchingFile.path]
            SearchResult(
              isDirectory = vFile?.isDirectory ?: false,
              absoluteFilePath = matchingFile.path,
              relativePath = vFile?.let { projectRelativePath(it, context.project) } ?: matchingFile.path,
              preview = matchingFile.matchingText,
            )
          }
        }
      // The latency covers everything from building the query to publishing the UI results.
      val queryLatency = System.currentTimeMillis() - startTime
      val resultOrEmpty =
        if (result != null) {
          // Metrics are reported only when pagination produced a result.
          reportMetrics(result.matchingFiles.size, queryLatency, indexer.numberOfIndexedDocs)
          result
        } else RagSearchToolResult(matchingFiles = listOf())
      // Any non-default paging or previews being on returns the full JSON with matching files and
      // the token. For example, page_size 50 with an empty token and previews off gets the
      // deprecated list of bare paths.
      if (args.page_token.isNotEmpty() || args.page_size != 50 || withMatchingText) {
        return Response.success(Gson().toJson(resultOrEmpty))
      }
      @Suppress("DEPRECATION")
      return Response.success(
        Gson().toJson(OldRagSearchToolResult(matchingFiles = resultOrEmpty.matchingFiles.map { it.path }))
      )
    }
  }
}
