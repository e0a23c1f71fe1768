/*
 * Declares the arguments of the symbol tools and a tool that downloads a Material symbol's 24px
 * SVG and rewrites it as Compose ImageVector source or as an Android vector drawable. The symbol
 * and fonts base URLs come from system properties with public defaults, so both can be pointed
 * elsewhere. The conversion keeps only the SVG's viewBox and the d data of each path. Every path
 * is filled black, and the result is always sized 24 by 24.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.tools.idea.flags.StudioFlags
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.gson.Gson
import com.intellij.openapi.project.Project
import com.intellij.util.io.HttpRequests
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Settings: the base URLs of the fonts metadata and of symbol downloads. */
const val FONTS_URL_PROPERTY = "studio.ml.fonts.url"
const val SYMBOLS_URL_PROPERTY = "studio.ml.symbols.url"

/**
 * One Gson instance shared inside the module.
 */
internal val GSON = Gson()

internal fun fontsUrl(): String = System.getProperty(FONTS_URL_PROPERTY, "https://fonts.google.com")

/**
 * Shared text for each format argument; any value other than "xml" produces Compose source.
 */
private const val FORMAT = "'compose' (ImageVector) or 'xml' (vector drawable)."

data class FindMaterialSymbolsArgs(@ToolArgument(description = "Words of the symbol's name or tags.") val keywords: List<String>)

data class MaterialIconSearchArgs(@ToolArgument(description = "What the icon shows.") val query: String, @ToolArgument(description = FORMAT) val format: String)

data class DownloadMaterialSymbolArgs(@ToolArgument(description = "The symbol's exact name.") val name: String, @ToolArgument(description = FORMAT) val format: String)

fun isUxAiToolkitMcpEnabled(project: Project): Boolean = StudioFlags.STUDIOBOT_UX_AI_TOOLKIT_MCP_ENABLED.get()

@ToolDescription(summary = "Downloads a material symbol by its exact name as Kotlin (ImageVector) or XML (vector drawable).")
class DownloadMaterialSymbolTool : Tool<DownloadMaterialSymbolArgs> {
  override val name = "download_material_symbol_tool"

  override fun createHandler(context: ToolContext, args: DownloadMaterialSymbolArgs): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // The property is read on every call, so a change takes effect at the next download.
      val base = System.getProperty(SYMBOLS_URL_PROPERTY, "https://fonts.gstatic.com/s/i/short-term/release/materialsymbolsoutlined")
      // The network read runs on the IO dispatcher, and the URL has the form
      // base/name/default/24px.svg.
      val svg = withContext(Dispatchers.IO) { HttpRequests.request("$base/${args.name}/default/24px.svg").connect { it.inputStream.reader().readText() } }
      // The viewBox must hold four numbers separated by spaces or commas. For example, "0 -960 960
      // 960" gives x=0, y=-960, w=960 and h=960.
      val (x, y, w, h) = Regex("""viewBox="([^"]+)"""").find(svg)!!.groupValues[1].trim().split(Regex("[\\s,]+")).map { it.toFloat() }
      // Only the d attribute of each <path> element is kept, in document order.
      val paths = Regex("""<path[^>]*\sd="([^"]+)"""").findAll(svg).map { it.groupValues[1] }
      val asXml = args.format == "xml"
      val body = paths.joinToString("\n") {
        if (asXml) "    <path android:fillColor=\"#FF000000\" android:pathData=\"$it\"/>" else "    addPath(addPathNodes(\"$it\"), fill = SolidColor(Color.Black))"
      }
      // The group is translated by minus the viewBox origin, so content that starts at y=-960
      // lands at 0. The viewport is the viewBox size, while the output is 24 square. In Compose
      // form the val name is the symbol name in PascalCase, so arrow_back becomes ArrowBack.
      return Response.success(if (asXml) """
        |<vector xmlns:android="http://schemas.android.com/apk/res/android" android:width="24dp" android:height="24dp" android:viewportWidth="$w" android:viewportHeight="$h">
        |  <group android:translateX="${-x}" android:translateY="${-y}">
        |$body
        |  </group>
        |</vector>""".trimMargin() else """
        |val ${args.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }} = ImageVector.Builder("${args.name}", 24.dp, 24.dp, ${w}f, ${h}f).apply {
        |  group(translationX = ${-x}f, translationY = ${-y}f) {
        |$body
        |  }
        |}.build()""".trimMargin())
    }
  }
}
