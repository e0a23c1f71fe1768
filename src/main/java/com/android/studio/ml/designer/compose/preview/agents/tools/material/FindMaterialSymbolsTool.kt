/*
 * Downloads the Material Symbols metadata over HTTP, scores every icon against the caller's
 * keywords and returns at most three of the highest-scoring matches as a JSON array. The tool
 * class supplies timeline display text and creates a fresh Handler for each call. Handler.handle
 * fetches and parses the metadata on the IO dispatcher, ranks the icons with parseAndSearch, then
 * maps the top entries to name, tags and score before serializing them. A failure while
 * downloading or parsing is returned as an error Response instead of being thrown.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.material.icons.metadata.MaterialIconsMetadata
import com.android.tools.idea.material.icons.metadata.MaterialMetadataIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@ToolDescription(
  summary = "Searches for material symbols matching the given keywords in the Material Icons metadata.",
  description = "This tool finds the official Material Symbols metadata and searches for icons whose name or tags match the keywords. It can be used to find the exact icon name before downloading the icon definition via the download_material_symbol_tool",
  examples = [
    "find_material_symbols_tool(keywords = listOf(\"settings\", \"gear\"))",
    "find_material_symbols_tool(keywords = listOf(\"home\"))",
  ],
)
@ToolResult(description = "A JSON array of matching symbol names and their metadata (e.g., tags, categories, score). Returns empty array ([]) if none found. The higher the score, the better the match.")
class FindMaterialSymbolsTool : Tool<FindMaterialSymbolsArgs> {
  companion object {
    const val TOOL_NAME = "find_material_symbols_tool"
  }

  /**
   * A stable and unique identifier for this tool.
   */
  override val name = TOOL_NAME

  /**
   * The keywords are joined with the default ", " separator, so ["settings", "gear"] appears as
   * "settings, gear".
   */
  override fun getRunningDisplayText(args: FindMaterialSymbolsArgs): String {
    return SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.findMaterialSymbol.running",
      args.keywords.joinToString(),
    )
  }

  override fun getCompletedDisplayText(args: FindMaterialSymbolsArgs): String {
    return SmlBundle.message(
      "sml.studiobot.timeline.agent.tool.findMaterialSymbol.completed",
      args.keywords.joinToString(),
    )
  }

  override fun createHandler(
    context: ToolContext,
    args: FindMaterialSymbolsArgs,
  ): ToolHandler = Handler(args)

  /**
   * Each instance keeps only the arguments of a single invocation, so nothing is shared between
   * calls.
   */
  class Handler(private val args: FindMaterialSymbolsArgs) : ToolHandler {
    // The blocking request runs on Dispatchers.IO. A non-HTTP connection or any status other than
    // 200 throws, and a parse failure is rethrown as an IOException that keeps the original cause.
    private suspend fun downloadAndParseMetadata(): MaterialIconsMetadata = withContext(Dispatchers.IO) {
      val url = "${fontsUrl()}/metadata/icons?key=material_symbols&incomplete=true"
      HttpRequests.request(url).connect { request ->
        val connection = request.connection as? HttpURLConnection ?: throw IOException("Metadata URL does not return an HTTP connection")
        // any status other than 200 is treated as a failure
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
          throw RuntimeException("Failed to download metadata. Status code: ${connection.responseCode}")
        }

        MaterialIconsMetadata.parse(request.inputStream).getOrElse {
          throw IOException("Error parsing metadata: ${it.message}", it)
        }
      }
    }

    override suspend fun handle(): Response {
      // try to download and parse metadata
      val metadata = try {
        downloadAndParseMetadata()
      }
      catch (ex: Exception) {
        // An exception without a message falls back to the generic text.
        return Response.error(ex.message ?: "Unknown error during metadata handling", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }

      val resultsWithScores = parseAndSearch(metadata, args.keywords)
      // The list arrives sorted by descending score, so take(3) keeps the three best names, or
      // fewer when fewer icons matched.
      val searchResults = resultsWithScores.map { (icon, score) ->
        MaterialSymbolSearchResult(
          name = icon.name,
          tags = icon.tags.toList(),
          score = score,
        )
      }.take(3)

      // Send back JSON payload
      val jsonResult = GSON.toJson(searchResults)
      return Response.success(jsonResult)
    }

    companion object {
      internal fun parseAndSearch(
        metadata: MaterialIconsMetadata,
        keywords: List<String>
      ): List<Pair<MaterialMetadataIcon, Int>> {
        // fast bail
        val lowerKeywords = keywords.map { it.lowercase() }
        // With no keywords nothing is scored, so the tool answers with "[]".
        if (lowerKeywords.isEmpty()) return emptyList()

        val iconScores = mutableMapOf<MaterialMetadataIcon, Int>()

        for (icon in metadata.icons) {
          val lowerIconName = icon.name.lowercase()
          val lowerTags = icon.tags.map { tag -> tag.lowercase() }

          var totalScore = 0

          for (keyword in lowerKeywords) {
            // For each keyword only the first matching rule counts. For keywords ["home",
            // "house"], an icon named "home" tagged "house" scores 5+3=8, while "home_work" tagged
            // "housework" scores 3+1=4.
            val keywordScore = when {
              lowerIconName == keyword -> 5
              lowerIconName.contains(keyword) -> 3
              lowerTags.contains(keyword) -> 3
              lowerTags.any { tag -> tag.contains(keyword) } -> 1
              else -> 0
            }

            totalScore += keywordScore
          }

          // Icons that match no keyword are left out of the results entirely.
          if (totalScore > 0) {
            iconScores[icon] = totalScore
          }
        }

        // Entries that share a name collapse to their highest score. The sort is stable and the
        // map keeps insertion order, so tied scores stay in metadata order.
        return iconScores.entries
          .groupBy { it.key.name }
          .mapNotNull { it.value.maxByOrNull { e -> e.value } }
          .sortedByDescending { it.value }
          .map { it.key to it.value }
      }
    }
  }

  private data class MaterialSymbolSearchResult(val name: String, val tags: List<String>, val score: Int)
}
