/*
 * Lucene helpers shared by the BM25 indexes. They cover the metadata fields added to each
 * sub-document, queries by file id, sub-document index and file scope, and CodeAnalyzer, which
 * splits both indexed text and search words. The file id is indexed and stored, so hits map back
 * to files and a file's documents can be replaced or removed. The sub-document index is searchable
 * but not stored.
 */
package com.google.aiplugin.rag.lucene

import com.intellij.util.indexing.IdFilter
import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.analysis.Tokenizer
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute
import org.apache.lucene.document.Field
import org.apache.lucene.document.IntField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.DocValues
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.IndexableField
import org.apache.lucene.index.LeafReaderContext
import org.apache.lucene.index.StoredFields
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.ConstantScoreScorer
import org.apache.lucene.search.ConstantScoreWeight
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.Query
import org.apache.lucene.search.QueryVisitor
import org.apache.lucene.search.ScoreMode
import org.apache.lucene.search.Scorer
import org.apache.lucene.search.TwoPhaseIterator
import org.apache.lucene.search.Weight

private const val FIELD_FILE_ID = "vfile.id"
private const val FIELD_SUB_DOCUMENT_INDEX = "vfile.subdoc"

/**
 * IntField indexes the value for exact queries and also writes sorted numeric doc values.
 * VirtualFileInScopeQuery reads those doc values for each document.
 */
fun getMetadataFields(fileId: Int, subDocumentIndex: Int): List<IndexableField> =
  listOf(IntField(FIELD_FILE_ID, fileId, Field.Store.YES), IntField(FIELD_SUB_DOCUMENT_INDEX, subDocumentIndex, Field.Store.NO))

fun getSubDocumentIndexQuery(subDocumentIndex: Int): Query = IntField.newExactQuery(FIELD_SUB_DOCUMENT_INDEX, subDocumentIndex)

fun getFileIdQuery(fileId: Int): Query = IntField.newExactQuery(FIELD_FILE_ID, fileId)

fun getVirtualFileIdForDoc(storedFields: StoredFields, doc: Int): Int? =
  storedFields.document(doc, setOf(FIELD_FILE_ID)).getField(FIELD_FILE_ID)?.numericValue()?.toInt()

/** -1 for a reader not over a directory. */
fun getVersion(reader: IndexReader): Long = (reader as? DirectoryReader)?.version ?: -1

/**
 * Only FILTER clauses are added: every clause must match, but none adds to the score.
 */
class BooleanQueryKtBuilder {
  private val builder = BooleanQuery.Builder()

  fun filter(query: Query) {
    builder.add(query, BooleanClause.Occur.FILTER)
  }

  fun build(): BooleanQuery = builder.build()
}

/** The documents of files whose ids [projectId] holds; all when it is null. */
class VirtualFileInScopeQuery(private val projectId: IdFilter?) : Query() {
  /**
   * Every matching document gets the same score, the boost, so this query filters without changing
   * the ranking.
   */
  override fun createWeight(searcher: IndexSearcher, scoreMode: ScoreMode, boost: Float): Weight =
    object : ConstantScoreWeight(this, boost) {
      override fun scorer(context: LeafReaderContext): Scorer {
        val ids = DocValues.getSortedNumeric(context.reader(), FIELD_FILE_ID)
        val inScope = object : TwoPhaseIterator(ids) {
          // Reads one value per document, since each document gets a single file id. Documents
          // without the field are never offered, and a null filter accepts all others.
          override fun matches() = projectId?.containsFileId(ids.nextValue().toInt()) ?: true

          override fun matchCost() = 1f
        }
        return ConstantScoreScorer(this, score(), scoreMode, inScope)
      }

      override fun isCacheable(context: LeafReaderContext) = false
    }

  override fun toString(field: String?) = "VirtualFileInScopeQuery($projectId)"

  override fun visit(visitor: QueryVisitor) = visitor.visitLeaf(this)

  override fun equals(other: Any?) = other is VirtualFileInScopeQuery && other.projectId == projectId

  override fun hashCode() = projectId.hashCode()
}

/** Splits code into lower-cased words: `MainActivity.kt` gives `main`, `activity` and `kt`. */
class CodeAnalyzer : Analyzer() {
  override fun createComponents(fieldName: String) = TokenStreamComponents(CodeTokenizer())

  private class CodeTokenizer : Tokenizer() {
    private val term = addAttribute(CharTermAttribute::class.java)
    private val offsets = addAttribute(OffsetAttribute::class.java)
    private var words = emptySequence<MatchResult>().iterator()
    private var length = 0

    // The whole input is read into memory here and all words are found up front. incrementToken
    // then steps through them.
    override fun reset() {
      super.reset()
      val text = input.readText()
      length = text.length
      words = WORD.findAll(text).iterator()
    }

    override fun incrementToken(): Boolean {
      clearAttributes()
      if (!words.hasNext()) return false
      val word = words.next()
      term.append(word.value.lowercase())
      // Offsets are end-exclusive, hence range.last + 1. correctOffset maps them through any char
      // filters.
      offsets.setOffset(correctOffset(word.range.first), correctOffset(word.range.last + 1))
      return true
    }

    override fun end() {
      super.end()
      // After the last token, the final offset is the text's full length.
      offsets.setOffset(correctOffset(length), correctOffset(length))
    }
  }

  private companion object {
    /**
     * The alternatives are tried in order: a capital run not followed by a lowercase letter, an
     * optional capital with lowercase letters, digits, then other letters. For example,
     * getHTTPResponse2 gives get, http, response and 2.
     */
    val WORD = Regex("""\p{Lu}+(?!\p{Ll})|\p{Lu}?\p{Ll}+|\p{N}+|\p{L}+""")
  }
}
