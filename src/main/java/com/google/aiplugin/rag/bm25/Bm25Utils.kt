/*
 * Supports BM25 file search over a Lucene index. It turns file content into per-chunk field lists,
 * builds path and content queries, runs searches and reranks the hits, merges rankings, and
 * reports index statistics as HTML. It also scores short strings such as parent paths and file
 * names against a query by building a throwaway in-memory index. That index uses the active
 * Bm25Indexer's analyzer and similarity, so those scores match how the real index parses and ranks
 * text. Filtering calls calculateWeightedScores, which calls calculateBm25Score, which calls
 * buildSearchQuery.
 */
package com.google.aiplugin.rag.bm25

import com.android.studio.ml.util.HumanReadableUtil
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.getFilePathToIndex
import com.google.aiplugin.rag.internal.id
import com.google.aiplugin.rag.internal.reportFindFilesToolError
import com.google.aiplugin.rag.lucene.BooleanQueryKtBuilder
import com.google.aiplugin.rag.lucene.VirtualFileInScopeQuery
import com.google.aiplugin.rag.lucene.getMetadataFields
import com.google.aiplugin.rag.lucene.getSubDocumentIndexQuery
import com.google.aiplugin.rag.processing.FileProcessor
import com.google.aiplugin.rag.processing.RagReranker
import com.google.aiplugin.rag.processing.findOrUnindexVirtualFilesById
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.IdFilter
import com.intellij.util.text.CharSequenceReader
import kotlinx.coroutines.CancellationException
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.TextField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.IndexableField
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.store.ByteBuffersDirectory
import org.apache.lucene.store.FSDirectory
import org.jetbrains.annotations.VisibleForTesting

/**
 * Stores each target's list position in the temporary index, so that a hit can be mapped back to
 * its slot in the result.
 */
private const val FIELD_TEMP_RERANKING_INDEX = "index"
/**
 * A file name match counts four times as much as a parent path match in the weighted score.
 */
private const val FILE_NAME_WEIGHT = 4.0f
/**
 * A BM25 file is kept only if its score is at least 70% of the best score seen.
 */
private const val BM25_RESULT_RELATIVE_SCORE_THRESHOLD = 0.7f
/**
 * Score given to every target when no Bm25Indexer is active or scoring fails. It is also the
 * fallback maximum when a score list is empty.
 */
private const val EPSILON_BM25_SCORE = 0.0001f

/**
 * Returns the part of the query before the first dot, or null if that part is blank.
 * Example: "FILE.kt" => "FILE"
 */
@VisibleForTesting
fun dropExtensions(query: String): String? = query.substringBefore(".").ifBlank { null }

/**
 * Each text from FileProcessor becomes one sub-document, and its position idx goes into the
 * metadata fields. A file without an id yields no documents. Neither text field is stored, so both
 * can be searched but not read back.
 */
internal fun FileContent.toBm25Documents(addMetadata: Boolean = false): Iterable<Iterable<IndexableField>> {
  val fileId = file.id() ?: return emptyList()
  val filePath = getFilePathToIndex(file, project)
  return FileProcessor.getInstance().getIndexableTexts(this).mapIndexed { idx, text ->
    buildList {
      if (addMetadata) addAll(getMetadataFields(fileId, idx))
      add(TextField("vfile.path", filePath, Field.Store.NO))
      add(TextField("vfile.contents", CharSequenceReader(text)))
    }
  }.asIterable()
}

/**
 * Hits are keyed by document id and resolved to VirtualFiles, then reranked. buildMap keeps
 * insertion order, so the map follows the reranked order. Files whose id is now null are dropped.
 * Every failure other than cancellation or control flow is logged, reported and turned into an
 * empty map.
 */
@VisibleForTesting
internal suspend fun searchByBm25(
  project: Project,
  indexer: Bm25Indexer,
  logger: Logger?,
  searchQuery: Query,
  withMatchingText: Boolean = false,
): Map<VirtualFile, String?> {
  try {
    val searchResults = with(Bm25SearchTool) { indexer.bm25Search(searchQuery, logger, withMatchingText) }
    val docIds = searchResults.keys
    val foundFiles = findOrUnindexVirtualFilesById(docIds, logger)
    val rerankedFiles = RagReranker.rerank(project, foundFiles)
    return buildMap {
      for (vf in rerankedFiles) vf.id()?.let { docId -> put(vf, searchResults[docId]) }
    }
  }
  catch (e: Exception) {
    // Cancellation and control flow propagate; any other failure yields an empty result.
    if (e is ControlFlowException || e is CancellationException) throw e
    logger?.warn("Error file search part with BM25", e)
    reportFindFilesToolError("Error file search part with BM25", e)
    return emptyMap()
  }
}

/**
 * Escaping makes Lucene syntax characters in the query count as literal text. Both clauses are
 * SHOULD, so a match in either field is enough, and a match in both scores higher. Parsing can
 * still throw, which calculateBm25Score handles.
 */
@VisibleForTesting
internal fun Bm25Indexer.buildSearchQuery(query: String, searchOnlyPaths: Boolean = false): Query {
  val booleanQuery = BooleanQuery.Builder()
  val escapedQuery = QueryParser.escape(query)

  val filePathQuery = QueryParser("vfile.path", analyzer).parse(escapedQuery)
  booleanQuery.add(filePathQuery, BooleanClause.Occur.SHOULD)

  if (searchOnlyPaths) {
    return booleanQuery.build()
  }

  val contentQuery = QueryParser("vfile.contents", analyzer).parse(escapedQuery)
  booleanQuery.add(contentQuery, BooleanClause.Occur.SHOULD)

  return booleanQuery.build()
}

/**
 * Applies the Reciprocal Rank Fusion (RRF) algorithm to merge multiple ranked lists into a single ranked list.
 * RRF is a method for combining rankings from different search results.
 *
 * In the RRF algorithm,
 * 1. For each item, RRF score is computed as S = sum(1 / (k + r)), where r is a position (rank) in the source ranked list.
 * 2. Items are then sorted by their RRF score in descending order.
 */
fun <T> reciprocalRankFusion(rankedLists: List<Collection<T>>, k: Int = 60): List<T> {
    // Ranks are zero-based here. With k=60, an item ranked 0 in one list and 2 in another scores
    // 1/60 + 1/62 ≈ 0.0328. An item repeated within one list adds once per repetition. The sort is
    // stable and the map keeps insertion order, so ties stay in first-seen order.
    val scores = mutableMapOf<T, Double>()
    for (list in rankedLists) {
        list.forEachIndexed { rank, item ->
            scores[item] = scores.getOrDefault(item, 0.0) + 1.0 / (k + rank)
        }
    }
    return scores.entries.sortedByDescending { it.value }.map { it.key }
}

/**
 * Appends HTML paragraphs with document and file counts for the current project and for all
 * projects. The reader is closed when the block ends.
 */
fun StringBuilder.appendBm25IndexStatus(indexer: Bm25Indexer, project: Project) {
  indexer.openIndexReader().use { reader ->
    val searcher = IndexSearcher(reader)
    searcher.similarity = indexer.similarity

    val currentProjectQuery = VirtualFileInScopeQuery(projectId = IdFilter.getProjectIdFilter(project, false))
    // Matching only sub-document 0 counts each file once, while the plain counts include every
    // chunk.
    val uniqueFilesQuery = getSubDocumentIndexQuery(0)

    val totalDocuments = reader.numDocs()
    val totalFiles = searcher.count(uniqueFilesQuery)
    val projectDocuments = searcher.count(currentProjectQuery)
    val projectFiles = searcher.count(BooleanQueryKtBuilder().apply { filter(currentProjectQuery); filter(uniqueFilesQuery) }.build())

    append("<p>Current project: <b>$projectDocuments</b> documents in <b>$projectFiles</b> files</p>").append('\n')
    append("<p>All projects: <b>$totalDocuments</b> documents in <b>$totalFiles</b> files</p>").append('\n')

    // Disk statistics exist only for directory-backed readers. If computing them fails, the error
    // text is appended instead of thrown.
    if (reader is DirectoryReader) {
      val directory = reader.directory()
      try {
        val allFiles = directory.listAll()
        val size = allFiles.sumOf { file -> directory.fileLength(file) }
        append("<p>Number of index files: <b>${allFiles.size}</b></p>").append('\n')
        append("<p>Index size on disk: <b>${HumanReadableUtil.getHumanizedSize(size)}</b></p>").append('\n')
        if (directory is FSDirectory) {
          append("<p>Index path: <tt>${directory.directory}</tt></p>").append('\n')
        }
      }
      catch (e: Exception) {
        if (e is ControlFlowException) throw e
        append("<p>Could not compute index size on disk!</p>").append('\n')
        append("<pre>$e</pre>").append('\n')
      }
    }
  }
}

/**
 * Returns one score per target, in target order.
 */
@VisibleForTesting
fun calculateBm25Score(query: String, targets: List<String>): List<Float> {
  if (targets.isEmpty()) {
    return emptyList()
  }

  // Without a Bm25Indexer, every target gets the same epsilon score, so none ranks above another.
  val indexer = RagIndexer.getInstance() as? Bm25Indexer ?: return List(targets.size) { EPSILON_BM25_SCORE }

  val luceneQuery = try {
    // The query includes a contents clause, but the temporary documents have only a path field, so
    // only the path clause can match.
    indexer.buildSearchQuery(query, searchOnlyPaths = false)
  } catch (e: Exception) {
    if (e is ControlFlowException) throw e
    Bm25Utils.logger.warn(e)
    return List(targets.size) { EPSILON_BM25_SCORE }
  }

  // Targets that the query does not match keep a score of 0.
  val scores = FloatArray(targets.size) { 0.0f }

  try {
    // We create a temporary in-memory index to evaluate BM25 scores for each target independently.
    // Each document contains a unique 'index' to correlate back with the original target list.
    ByteBuffersDirectory().use { directory ->
      val config = IndexWriterConfig(indexer.analyzer).apply {
        similarity = indexer.similarity
      }
      // The writer is closed before the reader opens, so the added documents are committed and
      // visible to the search.
      IndexWriter(directory, config).use { writer ->
        targets.forEachIndexed { index, target ->
          val doc = Document()
          doc.add(TextField(FIELD_TEMP_RERANKING_INDEX, index.toString(), Field.Store.YES))
          // Store the target text directly in the index field being searched
          doc.add(TextField("vfile.path", target, Field.Store.NO))
          writer.addDocument(doc)
        }
      }

      DirectoryReader.open(directory).use { reader ->
        val searcher = IndexSearcher(reader)
        searcher.similarity = indexer.similarity
        // Asking for targets.size hits means every matching target is returned.
        val topDocs = searcher.search(luceneQuery, targets.size)
        for (scoreDoc in topDocs.scoreDocs) {
          val doc = searcher.storedFields().document(scoreDoc.doc)
          val originalIndex = doc[FIELD_TEMP_RERANKING_INDEX].toInt()
          scores[originalIndex] = scoreDoc.score
        }
      }
    }
  } catch (e: Exception) {
    if (e is ControlFlowException) throw e
    Bm25Utils.logger.warn(e)
    return List(targets.size) { EPSILON_BM25_SCORE }
  }

  return scores.toList()
}

/**
 * Example: the best BM25 score is 10 and the best found score is 12, so the threshold is 8.4. A
 * BM25 file scoring 9 is kept and one scoring 8 is dropped. Kept files are sorted best first.
 */
@VisibleForTesting
fun filterFilesByScoreThreshold(query: String, bm25Files: List<VirtualFile>, foundFiles: List<VirtualFile>): List<VirtualFile> {
  if (bm25Files.isEmpty()) return emptyList()

  val bm25Scores = calculateWeightedScores(query, bm25Files)
  val foundScores = calculateWeightedScores(query, foundFiles)

  val maxBm25Score = bm25Scores.maxOrNull() ?: EPSILON_BM25_SCORE
  val maxFoundScore = foundScores.maxOrNull() ?: EPSILON_BM25_SCORE
  // The threshold is relative to the best score among both the BM25 files and the found files.
  val highestScore = maxOf(maxBm25Score, maxFoundScore)

  val threshold = highestScore * BM25_RESULT_RELATIVE_SCORE_THRESHOLD
  return bm25Files.zip(bm25Scores)
    .filter { it.second >= threshold }
    .sortedByDescending { it.second }
    .map { it.first }
}

// Calculates weighted scores based on parent path and name
private fun calculateWeightedScores(query: String, files: List<VirtualFile>): List<Float> {
  val parents = files.map { it.parent?.path ?: "" }
  val names = files.map { it.name }
  val parentScores = calculateBm25Score(query, parents)
  val nameScores = calculateBm25Score(query, names)
  return parentScores.zip(nameScores) { p, n -> p + FILE_NAME_WEIGHT * n }
}

/**
 * Holds the logger that calculateBm25Score uses for warnings.
 */
object Bm25Utils {
  val logger: Logger = Logger.getInstance(Bm25Utils::class.java)
}
