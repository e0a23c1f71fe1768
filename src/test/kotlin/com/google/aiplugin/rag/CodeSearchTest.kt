/*
 * Tests the BM25 code search stack: the code_search and find_files tools in the agent loop, the
 * crawler and Lucindex indexers, paging, previews, status text, rank fusion, the score threshold
 * and how RagIndexerProviderImpl creates indexers. Each test lazily builds a temporary project
 * with three Kotlin files, a 150-line markdown file and a small binary file, and the project opens
 * on first use. ready() opens the project, fetches the shared indexer and, when that indexer is a
 * CrawlerBm25Indexer, crawls so the index matches the disk before searching. tearDown clears both
 * system-property flags and the provider state, so the next test starts from the default indexer.
 */
package com.google.aiplugin.rag

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.search.SearchCodebaseToolHandler
import com.google.aiplugin.rag.bm25.Bm25SearchTool
import com.google.aiplugin.rag.bm25.CrawlerBm25Indexer
import com.google.aiplugin.rag.bm25.LucindexBm25Indexer
import com.google.aiplugin.rag.bm25.appendBm25IndexStatus
import com.google.aiplugin.rag.bm25.filterFilesByScoreThreshold
import com.google.aiplugin.rag.bm25.reciprocalRankFusion
import com.google.aiplugin.rag.internal.IndexerMode
import com.google.aiplugin.rag.internal.RagIndexer
import com.google.aiplugin.rag.internal.RagIndexerFactory
import com.google.aiplugin.rag.internal.RagIndexerProviderImpl
import com.google.gson.JsonParser
import com.google.studiobot.ui.calling
import com.google.studiobot.ui.scripted
import com.google.studiobot.ui.toolCalls
import com.google.studiobot.ui.write
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Minimal indexer that only counts rebuild requests, so the provider's creation and rebuild logic
 * can be watched without a real index.
 */
private class FakeIndexer : RagIndexer {
  override val version = 3
  var rebuilds = 0

  override fun requestIndexRebuild() {
    rebuilds++
  }
}

class CodeSearchTest {
  @get:Rule val folder = TemporaryFolder()

  /**
   * Lazy so that the TemporaryFolder rule has created its root before any file is written.
   */
  private val root by lazy {
    folder.root.apply {
      write("src/Greeter.kt", "class Greeter {\n  fun greet() = println(\"hello world\")\n}")
      write("src/Main.kt", "fun main() {\n  Greeter().greet()\n}")
      write("src/MainActivity.kt", "class MainActivity")
      write("docs/notes.md", (1..150).joinToString("\n") { "note $it" })
      resolve("logo.png").writeBytes(byteArrayOf(0, 1, 2))
    }
  }
  private val project by lazy { ProjectManager.open(root.toPath()) }

  private fun path(name: String) = File(root, name).absolutePath

  /**
   * Touching project forces the lazy open before the indexer is fetched. The result is null when
   * the provider has no indexer, as under IndexerMode.NONE.
   */
  private fun ready(): RagIndexer? {
    project
    return RagIndexer.getInstance().also { runBlocking { (it as? CrawlerBm25Indexer)?.crawl() } }
  }

  /**
   * Calls the BM25 tool's handler directly with a scripted-model context instead of going through
   * the agent loop; withMatchingText adds a preview to each file.
   */
  private fun search(args: Bm25SearchTool.Args, withMatchingText: Boolean = false): Response = runBlocking {
    Bm25SearchTool(withMatchingText).createHandler(ToolContext(InvocationContext(project, scripted())), args).handle()
  }

  /**
   * Most tests read the elements of matchingFiles as plain paths. When paging or previews are
   * requested, they read them as objects with path or preview fields.
   */
  private fun files(response: Response) = JsonParser.parseString(response.status).asJsonObject["matchingFiles"].asJsonArray

  private fun callTool(tool: String, args: String) = runBlocking { project.toolCalls(calling(tool, args)).single() }

  @After fun tearDown() {
    System.clearProperty("STUDIOBOT_USE_BM25_FOR_FIND_FILES")
    System.clearProperty("STUDIOBOT_RAG_USE_LUCINDEX")
    RagIndexerProviderImpl.clearState()
  }

  /**
   * Only Greeter.kt and Main.kt contain greet, so the JSON status and the handler's results must
   * both hold exactly those two files.
   */
  @Test fun codeSearchFindsFilesInTheAgentLoop() {
    project
    val step = callTool("code_search", """{"terms": ["greet"]}""")
    assertEquals(setOf(path("src/Greeter.kt"), path("src/Main.kt")), files(step.response!!).map { it.asString }.toSet())
    val results = (step.handler as SearchCodebaseToolHandler).searchResults.value
    assertEquals(setOf("src/Greeter.kt", "src/Main.kt"), results.map { it.relativePath }.toSet())
  }

  @Test fun findFilesFusesNameMatchesWithBm25InTheAgentLoop() {
    ready()
    // BM25 over paths finds MainActivity.kt; Main.kt scores under the threshold.
    assertEquals(path("src/MainActivity.kt"), callTool("find_files", """{"query": "main activity"}""").response!!.status)
    System.setProperty("STUDIOBOT_USE_BM25_FOR_FIND_FILES", "false")
    // With BM25 turned off for find_files, only name matching is left, and it finds nothing for
    // this two-word query.
    assertEquals("No files found.", callTool("find_files", """{"query": "main activity"}""").response!!.status)
  }

  @Test fun indexFollowsChangedAndDeletedFiles() {
    val indexer = assertIs<CrawlerBm25Indexer>(ready())
    // Five documents: one for each of the three Kotlin files and two for notes.md.
    assertEquals(5, indexer.numberOfIndexedDocs)
    root.write("src/Greeter.kt", "class Greeter {\n  fun wave() = Unit\n}")
    File(root, "src/Main.kt").delete()
    ready()
    // After Greeter.kt is edited and Main.kt deleted, a new crawl must leave four documents.
    // Searching for the newly added word wave proves that Greeter.kt was reindexed.
    assertEquals(4, indexer.numberOfIndexedDocs)
    assertEquals(listOf(path("src/Greeter.kt")), files(search(Bm25SearchTool.Args(listOf("wave")))).map { it.asString })
  }

  @Test fun statusCountsDocumentsAndFiles() {
    val status = buildString { appendBm25IndexStatus(ready() as CrawlerBm25Indexer, project) }
    // notes.md has 150 lines, so two documents; logo.png is binary and not indexed.
    assertContains(status, "Current project: <b>5</b> documents in <b>4</b> files")
    assertContains(status, "Index size on disk: <b>")
  }

  @Test fun pagesFollowTheirTokens() {
    ready()
    // A page size of 1 over the two greet matches gives one file per page plus a token for the
    // next page.
    val first = JsonParser.parseString(search(Bm25SearchTool.Args(listOf("greet"), page_size = 1)).status).asJsonObject
    val token = first["next_page_token"].asString
    val second = JsonParser.parseString(search(Bm25SearchTool.Args(listOf("greet"), page_size = 1, page_token = token)).status).asJsonObject
    // The second page is the last one, so it carries no token.
    assertFalse(second.has("next_page_token"))
    val found = (first["matchingFiles"].asJsonArray + second["matchingFiles"].asJsonArray).map { it.asJsonObject["path"].asString }
    assertEquals(setOf(path("src/Greeter.kt"), path("src/Main.kt")), found.toSet())
    // A token that cannot be read yields an empty page rather than a failure.
    assertEquals(0, files(search(Bm25SearchTool.Args(listOf("greet"), page_token = "not a token"))).size())
  }

  @Test fun previewsShowMatchingLines() {
    ready()
    val file = files(search(Bm25SearchTool.Args(listOf("hello")), withMatchingText = true)).single().asJsonObject
    // The preview is the matching line alone, with its leading indentation removed.
    assertEquals("fun greet() = println(\"hello world\")", file["preview"].asString)
  }

  @Test fun providerPicksIndexerByModeAndFlag() {
    // Forces IndexerMode.NONE and clears the cached state so the provider builds again; with no
    // indexer, the search tool reports ERROR_OCCURRED. The finally block restores the mode and
    // clears the state again, so the Lucindex check below gets a fresh indexer.
    val restore = RagIndexerProviderImpl.overrideIndexerMode(IndexerMode.NONE)
    RagIndexerProviderImpl.clearState()
    try {
      assertNull(ready())
      val response = search(Bm25SearchTool.Args(listOf("greet")))
      assertEquals(Response.ToolExecutionStatus.ERROR_OCCURRED, response.executionStatus)
    } finally {
      restore.dispose()
      RagIndexerProviderImpl.clearState()
    }
    System.setProperty("STUDIOBOT_RAG_USE_LUCINDEX", "true")
    assertIs<LucindexBm25Indexer>(ready())
    // Lucindex must find the same two greet files.
    assertEquals(2, files(search(Bm25SearchTool.Args(listOf("greet")))).size())
  }

  @Test fun fusionAndThresholdOrderFiles() {
    // c and b appear in both ranked lists, while a appears only in the first, where it ranks
    // first. The expected order c, b, a puts items found in both lists above a single top rank,
    // and c's first place in the second list puts it ahead of b.
    assertEquals(listOf("c", "b", "a"), reciprocalRankFusion(listOf(listOf("a", "b", "c"), listOf("c", "b"))))
    ready()
    // This empty file matches the query only through its folder name, while Greeter.kt matches
    // through its own name.
    root.write("src/greeter/Util.kt", "")
    val fs = LocalFileSystem.getInstance()
    val util = fs.findFileByPath(path("src/greeter/Util.kt"))!!
    val greeter = fs.findFileByPath(path("src/Greeter.kt"))!!
    // A name match weighs four times a folder match, so Util.kt falls under the threshold.
    assertEquals(listOf(greeter), filterFilesByScoreThreshold("greeter", listOf(util, greeter), emptyList()))
  }

  /**
   * Shared scope for the provider instances that the tests below build directly.
   */
  private val scope = CoroutineScope(Dispatchers.Default)

  @Test fun creationIsRetriedAfterControlFlowOnly() {
    val indexer = FakeIndexer()
    var attempts = 0
    val provider = RagIndexerProviderImpl(scope) {
      // The first call throws an exception marked as ControlFlowException, and every later call
      // returns the fake indexer.
      RagIndexerFactory { if (attempts++ == 0) throw object : RuntimeException("cancelled"), ControlFlowException {} else indexer }
    }
    // The control-flow failure reaches the caller and is not cached, so the next access retries
    // and then keeps the indexer: two attempts across three accesses.
    assertFailsWith<RuntimeException> { provider.indexer }
    assertSame(indexer, provider.indexer)
    assertSame(indexer, provider.indexer)
    assertEquals(2, attempts)

    // Any other failure gives no indexer, and that stays.
    val failing = RagIndexerProviderImpl(scope) { RagIndexerFactory { attempts++; error("no index") } }
    assertNull(failing.indexer)
    assertNull(failing.indexer)
    // attempts rises by just one, so the failing factory ran once across both accesses.
    assertEquals(3, attempts)
  }

  @Test fun rebuildIsRequestedWhenTheStoredKeyChanges() {
    // Stores a key that differs from the provider's, so the first provider sees a change and asks
    // its indexer to rebuild. The second provider then finds a matching key and does not ask.
    PropertiesComponent.getInstance().setValue("com.google.aiplugin.rag.indexer.implementation", "other/v1")
    val first = FakeIndexer()
    RagIndexerProviderImpl(scope) { RagIndexerFactory { first } }.indexer
    assertEquals(1, first.rebuilds)
    val second = FakeIndexer()
    RagIndexerProviderImpl(scope) { RagIndexerFactory { second } }.indexer
    assertEquals(0, second.rebuilds)
  }
}
