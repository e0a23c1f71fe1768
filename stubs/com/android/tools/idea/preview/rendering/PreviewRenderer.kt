// Stand-in for Android Studio's preview renderer: the composable calls read from the source, drawn as plain shapes;
// a failed render draws a blank screen.
package com.android.tools.idea.preview.rendering

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.ViewInfo
import com.android.resources.ResourceType
import com.android.tools.configurations.Configuration
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.configurations.ConfigurationManager
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.android.tools.rendering.RenderAsyncActionExecutor.RenderingTopic
import com.android.tools.rendering.RenderContext
import com.android.tools.rendering.RenderLogger
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.Result
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.closing
import org.jetbrains.kotlin.psi.wordEnd

private const val ADAPTER = "androidx.compose.ui.tooling.ComposeViewAdapter"

fun createRenderResultFuture(
  facet: AndroidFacet,
  file: VirtualFile,
  useLayoutScanner: Boolean = false,
  customViewInfoParser: ((Any) -> List<ViewInfo?>?)? = null,
  showDecorations: Boolean = false,
  contextConfig: (Configuration) -> Unit = {},
  renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
): CompletableFuture<RenderResult> = CompletableFuture.supplyAsync {
  val adapter = file as? ComposeAdapterLightVirtualFile
  val source = adapter?.originFile ?: file
  val xml = adapter?.content ?: file.readText()
  fun attribute(name: String) = Regex("""$name="([^"]*)"""").find(xml)?.groupValues?.get(1)
  val configuration = ConfigurationManager.getOrCreateInstance(facet.module).getConfiguration(source)
  contextConfig(configuration)
  val logger = RenderLogger()
  val context = RenderContext(configuration)
  fun failed(result: Result) =
    RenderResult(logger, context, result, draw(ViewInfo(ADAPTER, null, 0, 0, configuration.device.widthDp, configuration.device.heightDp), true), emptyList())
  val build = facet.module.moduleRoot.findChild("build.gradle.kts") ?: facet.module.moduleRoot.findChild("build.gradle")
  // Android Studio reports the adapter missing when its class cannot be loaded; this stub only
  // checks the build file's text for ui-tooling, and rendering still goes on.
  if (build != null && "ui-tooling" !in build.readText()) logger.missingClasses += ADAPTER

  val fqn = attribute("tools:composableName").orEmpty()
  val ktFile = PsiManager.getInstance(facet.module.project).findFile(source) as? KtFile
  val function = ktFile?.let { SyntaxTraverser.psiTraverser(it).filter(KtNamedFunction::class.java).firstOrNull { f -> f.name == fqn.substringAfterLast('.') } }
    ?: return@supplyAsync failed(Result(Result.Status.ERROR_UNKNOWN, "$fqn is not in ${source.name}"))
  val calls = CallReader(ktFile, facet, logger).read(function, 0)
  logger.messages.firstOrNull()?.let { return@supplyAsync failed(Result(Result.Status.ERROR_RENDER, it.html, it.throwable)) }

  val device = configuration.device
  val content = layout(calls, 0, 0, false, configuration.fontScale)
  val width = if (showDecorations || attribute("android:layout_width") == "match_parent") device.widthDp
    else (content.maxOfOrNull { it.right } ?: 0).coerceIn(1, device.widthDp)
  val fullHeight = showDecorations || attribute("android:layout_height") == "match_parent"
  val height = if (fullHeight) device.heightDp else (content.maxOfOrNull { it.bottom } ?: 0).coerceAtLeast(1)
  val root = ViewInfo(ADAPTER, null, 0, 0, width, height, children = content)
  val image = draw(root, attribute("tools:paramShowBackground") == "true" || fullHeight)
  RenderResult(logger, context, Result(Result.Status.SUCCESS), image, customViewInfoParser?.invoke(root)?.filterNotNull() ?: listOf(root))
}

/** [source] is where the call is written. */
private class Call(val name: String, val text: String?, val source: String, val children: List<Call>)

private class CallReader(private val file: KtFile, private val facet: AndroidFacet, private val logger: RenderLogger) {
  private val m = file.maskedText
  private val functions = SyntaxTraverser.psiTraverser(file).filter(KtNamedFunction::class.java).filter { it.bodyRange != null }.associateBy { it.name }

  /**
   * Bodies are read from source, not run: calls into this file's functions are followed at most
   * eight levels deep.
   */
  fun read(function: KtNamedFunction, depth: Int): List<Call> = function.bodyRange?.takeIf { depth < 8 }?.let { calls(it, depth) }.orEmpty()

  private fun skipBlanks(from: Int) = (from until m.length).firstOrNull { m[it] !in " \t" } ?: m.length

  /** After `{`, `;`, `->`, or a line break that ends the previous expression. */
  private fun atStatementStart(at: Int): Boolean {
    var k = at - 1
    var newline = false
    while (k >= 0 && m[k].isWhitespace()) newline = newline or (m[k--] == '\n')
    return k < 0 || m[k] in "{;" || m[k] == '>' && m.getOrNull(k - 1) == '-' || newline && m[k] !in "=,(.+-*/&|:?!<>"
  }

  /** Statement calls, with those in their arguments, lambdas and this file's composables. */
  private fun calls(range: IntRange, depth: Int): List<Call> {
    val result = mutableListOf<Call>()
    var i = range.first
    while (i <= range.last) {
      if (!m[i].isJavaIdentifierStart() || i > 0 && m[i - 1].isJavaIdentifierPart()) {
        i++
        continue
      }
      val start = i
      i = wordEnd(m, start)
      val word = m.substring(start, i)
      if (!atStatementStart(start)) continue
      if (word == "throw" || m.getOrNull(skipBlanks(i)) == '(' && (word == "error" || word == "TODO")) fail(word, start)
      if (!word[0].isUpperCase()) continue
      var k = skipBlanks(i)
      if (m.getOrNull(k) == '<') k = closing(m, k)
      val args = if (m.getOrNull(k) == '(') k + 1 until closing(m, k) - 1 else null
      if (args != null) k = skipBlanks(args.last + 2)
      val lambda = if (m.getOrNull(k) == '{') k + 1 until closing(m, k) - 1 else null
      val end = (lambda ?: args ?: continue).last + 2
      val line = file.text.take(start).count { it == '\n' } + 1
      val children = listOfNotNull(args, lambda).flatMap { calls(it, depth) } + functions[word]?.let { read(it, depth + 1) }.orEmpty()
      result += Call(word, if (word.endsWith("Text")) args?.let(::text) else null, "${file.virtualFile.path}:$line", children)
      i = end
    }
    return result
  }

  /** The first string literal, or the first `R.string.name`'s value. */
  private fun text(range: IntRange): String? {
    val quote = m.indexOf('"', range.first).takeIf { it in range }
    // Templates stay as written, so "Hi $name" keeps $name.
    if (quote != null) return file.text.substring(quote, m.indexOf('"', quote + 1) + 1).trim('"')
    val name = Regex("""R\.string\.(\w+)""").find(m.substring(range))?.groupValues?.get(1) ?: return null
    // The first value is taken whatever its qualifiers, while Android Studio picks the value that
    // matches the configuration, such as its locale.
    return StudioResourceRepositoryManager.getModuleResources(facet).getResources(ResourceNamespace.TODO(), ResourceType.STRING)[name].firstOrNull()?.resourceValue?.value
  }

  private fun fail(word: String, at: Int) {
    val line = file.text.substring(at).lineSequence().first()
    val message = Regex(""""([^"]*)"""").find(line)?.groupValues?.get(1)
    val throwable = when (word) {
      "TODO" -> NotImplementedError("An operation is not implemented" + (message?.let { ": $it" } ?: "."))
      "error" -> IllegalStateException(message)
      else -> RuntimeException(line.trim())
    }
    logger.error("Exception in composition: ${throwable.message}", throwable)
  }
}

/** Side by side when [horizontal], else stacked; a text one line high, a leaf 48 dp square. */
private fun layout(calls: List<Call>, x: Int, y: Int, horizontal: Boolean, fontScale: Float): List<ViewInfo> {
  var cx = x
  var cy = y
  return calls.map { call ->
    val children = layout(call.children, cx, cy, call.name.endsWith("Row"), fontScale)
    val (right, bottom) = when {
      children.isNotEmpty() -> children.maxOf { it.right } to children.maxOf { it.bottom }
      // Text size is estimated here, while Android Studio measures it: "Hello" at font scale 1.5
      // gives 5 × 8 × 1.5 = 60 dp wide by 30 dp high.
      call.text != null -> cx + (call.text.length * 8 * fontScale).roundToInt() to cy + (20 * fontScale).roundToInt()
      else -> cx + 48 to cy + 48
    }
    ViewInfo(call.name, call.source, cx, cy, right, bottom, call.text, children).also { if (horizontal) cx = right else cy = bottom }
  }
}

private fun draw(root: ViewInfo, background: Boolean): BufferedImage {
  // The image uses one pixel per dp, capped at 4096, while Android Studio renders in device
  // pixels.
  val image = BufferedImage(root.right.coerceAtMost(4096), root.bottom.coerceAtMost(4096), BufferedImage.TYPE_INT_ARGB)
  val g = image.createGraphics()
  if (background) {
    g.color = Color.WHITE
    g.fillRect(0, 0, image.width, image.height)
  }
  fun paint(view: ViewInfo) {
    val width = view.right - view.left
    val height = view.bottom - view.top
    when {
      view.viewObject is String -> g.apply { color = Color.DARK_GRAY }.fillRect(view.left, view.top + height / 4, width, height / 2)
      view.children.isEmpty() -> g.apply { color = Color.LIGHT_GRAY }.fillRect(view.left, view.top, width, height)
      else -> g.apply { color = Color(0x99, 0xBB, 0xDD) }.drawRect(view.left, view.top, width - 1, height - 1)
    }
    view.children.forEach(::paint)
  }
  root.children.forEach(::paint)
  g.dispose()
  return image
}
