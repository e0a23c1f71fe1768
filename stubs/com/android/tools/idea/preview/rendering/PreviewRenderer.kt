// Stand-in for Android Studio's preview renderer. It runs no code: it reads the preview function's
// composable calls from the source (following calls to composables of the same file), lays them out
// (a Text one line wide, a Row's children side by side, other children stacked), and draws each view
// as a plain shape. A `throw`, `error(...)` or `TODO()` reached while reading fails the render as an
// exception in composition would; a module whose build file lacks ui-tooling misses the adapter class.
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

/**
 * Renders the preview layout [file] (a [ComposeAdapterLightVirtualFile]) of [facet]'s module after
 * [contextConfig] has set up the configuration. There is no layout scanner here.
 */
fun createRenderResultFuture(
  facet: AndroidFacet,
  file: VirtualFile,
  useLayoutScanner: Boolean = false,
  customViewInfoParser: ((Any) -> List<ViewInfo?>?)? = null,
  showDecorations: Boolean = false,
  contextConfig: (Configuration) -> Unit = {},
  renderTopic: RenderingTopic = RenderingTopic.NOT_SPECIFIED,
): CompletableFuture<RenderResult> = CompletableFuture.supplyAsync {
  val source = (file as? ComposeAdapterLightVirtualFile)?.originFile ?: file
  val xml = (file as? ComposeAdapterLightVirtualFile)?.content ?: file.readText()
  fun attribute(name: String) = Regex("""$name="([^"]*)"""").find(xml)?.groupValues?.get(1)
  val configuration = ConfigurationManager.getOrCreateInstance(facet.module).getConfiguration(source)
  contextConfig(configuration)
  val logger = RenderLogger()
  val context = RenderContext(configuration)
  val build = facet.module.moduleRoot.findChild("build.gradle.kts") ?: facet.module.moduleRoot.findChild("build.gradle")
  if (build != null && "ui-tooling" !in build.readText()) logger.missingClasses += "androidx.compose.ui.tooling.ComposeViewAdapter"

  val fqn = attribute("tools:composableName").orEmpty()
  val ktFile = PsiManager.getInstance(facet.module.project).findFile(source) as? KtFile
  val function = ktFile?.let { SyntaxTraverser.psiTraverser(it).filter(KtNamedFunction::class.java).firstOrNull { f -> f.name == fqn.substringAfterLast('.') } }
    ?: return@supplyAsync RenderResult(logger, context, Result(Result.Status.ERROR_UNKNOWN, "$fqn is not in ${source.name}"), null, emptyList())
  val calls = CallReader(ktFile, facet, logger).read(function, 0)
  logger.messages.firstOrNull()?.let {
    return@supplyAsync RenderResult(logger, context, Result(Result.Status.ERROR_RENDER, it.html, it.throwable), null, emptyList())
  }

  val device = configuration.device
  val content = Layout(configuration.fontScale, source).stack(calls, 0, 0, false)
  val width = if (showDecorations || attribute("android:layout_width") == "match_parent") device.widthDp
    else (content.maxOfOrNull { it.right } ?: 0).coerceIn(1, device.widthDp)
  val fullHeight = showDecorations || attribute("android:layout_height") == "match_parent"
  val height = if (fullHeight) device.heightDp else (content.maxOfOrNull { it.bottom } ?: 0).coerceAtLeast(1)
  val root = ViewInfo("androidx.compose.ui.tooling.ComposeViewAdapter", null, 0, 0, width, height, children = content)
  val image = draw(root, attribute("tools:paramShowBackground") == "true" || fullHeight)
  val rootViews = customViewInfoParser?.invoke(root)?.filterNotNull() ?: listOf(root)
  RenderResult(logger, context, Result(Result.Status.SUCCESS), image, rootViews)
}

/** A composable call: its name, its text (for a `*Text` call), where it is written and the calls inside it. */
private class Call(val name: String, val text: String?, val offset: Int, val children: List<Call>)

private class CallReader(private val file: KtFile, private val facet: AndroidFacet, private val logger: RenderLogger) {
  private val m = file.maskedText
  private val functions = SyntaxTraverser.psiTraverser(file).filter(KtNamedFunction::class.java).filter { it.bodyRange != null }.associateBy { it.name }

  fun read(function: KtNamedFunction, depth: Int): List<Call> =
    function.bodyRange?.takeIf { depth < 8 }?.let { calls(it.first, it.last + 1, depth) }.orEmpty()

  private fun wordEnd(from: Int) = (from until m.length).firstOrNull { !m[it].isJavaIdentifierPart() } ?: m.length

  private fun skipBlanks(from: Int) = (from until m.length).firstOrNull { m[it] != ' ' && m[it] != '\t' } ?: m.length

  /** Whether the word at [at] begins a statement: after `{`, `;`, `->`, or a line break that ends the previous expression. */
  private fun atStatementStart(at: Int): Boolean {
    var k = at - 1
    var newline = false
    while (k >= 0 && m[k].isWhitespace()) newline = newline or (m[k--] == '\n')
    return k < 0 || m[k] in "{;" || m[k] == '>' && m.getOrNull(k - 1) == '-' || newline && m[k] !in "=,(.+-*/&|:?!<>"
  }

  /** The composable calls made as statements between [from] and [to], with the calls in their arguments and lambdas. */
  private fun calls(from: Int, to: Int, depth: Int): List<Call> {
    val result = mutableListOf<Call>()
    var i = from
    while (i < to) {
      if (!m[i].isJavaIdentifierStart() || i > 0 && m[i - 1].isJavaIdentifierPart()) {
        i++
        continue
      }
      val end = wordEnd(i)
      val word = m.substring(i, end)
      if (atStatementStart(i) && (word == "throw" || m.getOrNull(skipBlanks(end)) == '(' && (word == "error" || word == "TODO"))) fail(word, i)
      if (!atStatementStart(i) || !word[0].isUpperCase()) {
        i = end
        continue
      }
      var k = skipBlanks(end)
      if (m.getOrNull(k) == '<') k = closing(m, k)
      val args = if (m.getOrNull(k) == '(') k + 1 until closing(m, k) - 1 else null
      if (args != null) k = skipBlanks(args.last + 2)
      val lambda = if (m.getOrNull(k) == '{') k + 1 until closing(m, k) - 1 else null
      if (args == null && lambda == null) {
        i = end
        continue
      }
      val children = args?.let { calls(it.first, it.last + 1, depth) }.orEmpty() + lambda?.let { calls(it.first, it.last + 1, depth) }.orEmpty() +
        functions[word]?.let { read(it, depth + 1) }.orEmpty()
      result += Call(word, if (word.endsWith("Text")) args?.let(::text) else null, i, children)
      i = (lambda ?: args)!!.last + 2
    }
    return result
  }

  /** The first string literal in [range], or the value of the first `R.string.name` there. */
  private fun text(range: IntRange): String? {
    val quote = m.indexOf('"', range.first).takeIf { it in range }
    if (quote != null) return file.text.substring(quote, m.indexOf('"', quote + 1) + 1).trim('"')
    val name = Regex("""R\.string\.(\w+)""").find(m.substring(range.first, range.last + 1))?.groupValues?.get(1) ?: return null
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

private class Layout(private val fontScale: Float, private val file: VirtualFile) {
  private val lineHeight = (20 * fontScale).roundToInt()
  private val lines by lazy { file.readText() }

  private fun source(call: Call) = "${file.path}:${lines.take(call.offset).count { it == '\n' } + 1}"

  /** Lays [calls] out from ([x], [y]), side by side when [horizontal], else one under the other. */
  fun stack(calls: List<Call>, x: Int, y: Int, horizontal: Boolean): List<ViewInfo> {
    var cx = x
    var cy = y
    return calls.map { call ->
      layout(call, cx, cy).also { if (horizontal) cx = it.right else cy = it.bottom }
    }
  }

  private fun layout(call: Call, x: Int, y: Int): ViewInfo {
    if (call.children.isEmpty()) {
      val (width, height) = if (call.text != null) (call.text.length * 8 * fontScale).roundToInt() to lineHeight else 48 to 48
      return ViewInfo(call.name, source(call), x, y, x + width, y + height, call.text)
    }
    val children = stack(call.children, x, y, call.name.endsWith("Row"))
    return ViewInfo(call.name, source(call), x, y, children.maxOf { it.right }, children.maxOf { it.bottom }, call.text, children = children)
  }
}

/** Each view as a plain shape: text as a dark bar, other leaves as grey boxes, containers as outlines. */
private fun draw(root: ViewInfo, background: Boolean): BufferedImage {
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
