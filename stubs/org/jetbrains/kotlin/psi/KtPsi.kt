// Stand-in for the Kotlin IDE plug-in's PSI, over a file's text.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.name.FqName

/**
 * Unlike the compiler's PSI, the tree here comes from a text scan when the file is built, and it
 * holds only classes, objects, interfaces and functions with their leading annotations;
 * properties, type aliases and enum entries get no element.
 */
class KtFile(project: Project, virtualFile: VirtualFile, text: String) : PsiFile(project, virtualFile, text) {
  /** Comments and the insides of string and char literals blanked, offsets kept. */
  val maskedText = maskKotlin(text)
  val packageFqName = FqName(Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE).find(maskedText)?.groupValues?.get(1) ?: "")
  val jvmName = Regex("""@file:JvmName\(\s*"([^"]+)"\s*\)""").find(text)?.groupValues?.get(1)

  init {
    KotlinParser(this).parse()
  }
}

abstract class KtDeclaration(startOffset: Int, endOffset: Int, override val name: String) : PsiElement(startOffset, endOffset) {
  val annotationEntries get() = children.filterIsInstance<KtAnnotationEntry>()
}

/** [bodyRange] is the block's inside or the expression body. */
class KtNamedFunction(startOffset: Int, endOffset: Int, name: String, val bodyRange: IntRange?) : KtDeclaration(startOffset, endOffset, name)

class KtClassOrObject(startOffset: Int, endOffset: Int, name: String) : KtDeclaration(startOffset, endOffset, name) {
  /** Null for a class declared inside a function. */
  val fqName: FqName?
    get() = when (val outer = parent) {
      is KtClassOrObject -> outer.fqName?.child(name)
      is KtFile -> outer.packageFqName.child(name)
      else -> null
    }
}

/** [argumentsRange] is the inside of the parentheses, if any. */
class KtAnnotationEntry(startOffset: Int, endOffset: Int, override val name: String, private val argumentsRange: IntRange?) : PsiElement(startOffset, endOffset) {
  /** The named arguments' source texts, by name. */
  val arguments: Map<String, String>
    get() {
      val range = argumentsRange ?: return emptyMap()
      val file = containingFile as KtFile
      val parts = mutableListOf<String>()
      var depth = 0
      var start = range.first
      for (k in range.first..range.last + 1) {
        when (if (k > range.last) ',' else file.maskedText[k]) {
          '(', '[', '{' -> depth++
          ')', ']', '}' -> depth--
          ',' -> if (depth == 0) parts += file.text.substring(start, k).also { start = k + 1 }
        }
      }
      // Only the name = value parts are kept, so positional arguments are dropped, unlike the
      // compiler's PSI, which keeps every value argument.
      return parts.mapNotNull { Regex("""^\s*(\w+)\s*=(.*)""", RegexOption.DOT_MATCHES_ALL).find(it)?.run { groupValues[1] to groupValues[2].trim() } }.toMap()
    }
}

private fun maskKotlin(text: String): String {
  val out = text.toCharArray()
  fun blank(from: Int, to: Int) = (from until minOf(to, text.length)).forEach { if (out[it] != '\n') out[it] = ' ' }
  fun endOf(token: String, from: Int, extra: Int) = text.indexOf(token, from).let { if (it < 0) text.length else it + extra }
  var i = 0
  while (i < text.length) {
    val c = text[i]
    i = when {
      text.startsWith("//", i) -> endOf("\n", i, 0).also { blank(i, it) }
      text.startsWith("/*", i) -> endOf("*/", i + 2, 2).also { blank(i, it) }
      text.startsWith("\"\"\"", i) -> endOf("\"\"\"", i + 3, 3).also { blank(i + 1, it - 1) }
      c in "\"'" -> {
        var j = i + 1
        while (j < text.length && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
        minOf(j + 1, text.length).also { blank(i + 1, it - 1) }
      }
      else -> i + 1
    }
  }
  return String(out)
}

/** Just after the bracket that closes the one at [open]. */
internal fun closing(masked: String, open: Int): Int {
  val close = ")]}>"["([{<".indexOf(masked[open])]
  var depth = 0
  for (k in open until masked.length) {
    if (masked[k] == masked[open]) depth++ else if (masked[k] == close && --depth == 0) return k + 1
  }
  return masked.length
}

internal fun wordEnd(masked: String, from: Int) = (from until masked.length).firstOrNull { !masked[it].isJavaIdentifierPart() } ?: masked.length

private val MODIFIERS = setOf(
  "public", "private", "internal", "protected", "open", "final", "abstract", "override", "data", "enum", "sealed", "inner",
  "annotation", "value", "inline", "suspend", "operator", "infix", "tailrec", "external", "companion", "expect", "actual",
)

private class KotlinParser(private val file: KtFile) {
  private val m = file.maskedText
  private val open = ArrayDeque<PsiElement>()
  private var pendingStart = -1
  private val pendingAnnotations = mutableListOf<KtAnnotationEntry>()

  fun parse() {
    var i = 0
    while (i < m.length) {
      val c = m[i]
      i = when {
        c.isWhitespace() -> i + 1
        c == '@' -> annotation(i)
        c.isJavaIdentifierStart() -> {
          val end = wordEnd(m, i)
          val word = m.substring(i, end)
          when {
            word in MODIFIERS || word == "fun" && skipSpaces(end).let { m.substring(it, wordEnd(m, it)) } == "interface" -> if (pendingStart < 0) pendingStart = i
            word in listOf("class", "interface", "object", "fun") -> declaration(word, i, end).also { reset() }
            else -> reset()
          }
          end
        }
        else -> (i + 1).also { reset() }
      }
    }
  }

  private fun reset() {
    pendingStart = -1
    pendingAnnotations.clear()
  }

  private fun skipSpaces(from: Int) = (from until m.length).firstOrNull { !m[it].isWhitespace() } ?: m.length

  private fun annotation(at: Int): Int {
    var end = at + 1
    while (end < m.length && (m[end].isJavaIdentifierPart() || m[end] in ".:")) end++
    val name = m.substring(at + 1, end).substringAfterLast(':').substringAfterLast('.')
    var arguments: IntRange? = null
    if (m.getOrNull(end) == '(') {
      val close = closing(m, end)
      arguments = end + 1 until close - 1
      end = close
    }
    if (pendingStart < 0) pendingStart = at
    pendingAnnotations += KtAnnotationEntry(at, end, name, arguments)
    return end
  }

  private fun declaration(keyword: String, at: Int, keywordEnd: Int) {
    val start = if (pendingStart >= 0) pendingStart else at
    var k = skipSpaces(keywordEnd)
    val name: String
    if (keyword == "fun") {
      if (m.getOrNull(k) == '<') k = closing(m, k)
      val paren = m.indexOf('(', k).takeIf { it >= 0 && m.substring(k, it).none { c -> c in "{}=;" } } ?: return
      name = Regex("""(\w+)\s*$""").find(m.substring(k, paren))?.groupValues?.get(1) ?: return
      k = paren
    } else {
      val word = m.substring(k, wordEnd(m, k))
      name = word.ifEmpty { if ("companion" in m.substring(start, at)) "Companion" else return }
      k += word.length
    }
    val (end, body) = extent(k, keyword == "fun")
    val element = if (keyword == "fun") KtNamedFunction(start, end, name, body) else KtClassOrObject(start, end, name)
    pendingAnnotations.forEach(element::addChild)
    // In the innermost declaration still open: they come in the order they start.
    while (open.isNotEmpty() && open.last().endOffset <= start) open.removeLast()
    (open.lastOrNull() ?: file).addChild(element)
    open.addLast(element)
  }

  /** The end and body of a declaration whose header goes on at [from]. */
  private fun extent(from: Int, isFunction: Boolean): Pair<Int, IntRange?> {
    var depth = 0
    for (k in from until m.length) {
      val c = m[k]
      when {
        c in "([" -> depth++
        c in ")]" -> depth--
        depth > 0 -> {}
        c == '{' -> return closing(m, k).let { it to (k + 1 until it - 1) }
        c == '=' && isFunction && m.getOrNull(k + 1) != '=' -> return statementEnd(k + 1).let { it to (k + 1 until it) }
        c in "};" -> return k to null
        c == '\n' && m.getOrNull(skipSpaces(k)) !in listOf(':', '{', '=', '.', ',') -> return k to null
      }
    }
    return m.length to null
  }

  /** The expression's end: a line break outside brackets that no call chain follows. */
  private fun statementEnd(from: Int): Int {
    var depth = 0
    for (k in from until m.length) {
      when (m[k]) {
        '(', '[', '{' -> depth++
        ')', ']', '}' -> if (--depth < 0) return k
        ';' -> if (depth == 0) return k
        '\n' -> if (depth == 0 && m.substring(k).isNotBlank() && m.getOrNull(skipSpaces(k)) !in listOf('.', '?')) return k
      }
    }
    return m.length
  }
}
