// Stand-in for the Kotlin IDE plug-in's PSI, over a Kotlin file's text: the package, @file:JvmName,
// classes and objects, named functions with their bodies and the annotations written before them.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jetbrains.kotlin.name.FqName

class KtFile(project: Project, virtualFile: VirtualFile, text: String) : PsiFile(project, virtualFile, text) {
  /** The text with comments and the insides of string and char literals blanked, offsets kept. */
  val maskedText: String = maskKotlin(text)
  val packageFqName = FqName(Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE).find(maskedText)?.groupValues?.get(1) ?: "")
  val jvmName: String? = Regex("""@file:JvmName\(\s*"([^"]+)"\s*\)""").find(text)?.groupValues?.get(1)

  init {
    KotlinParser(this).parse()
  }
}

abstract class KtDeclaration(startOffset: Int, endOffset: Int, override val name: String) : PsiElement(startOffset, endOffset) {
  val annotationEntries: List<KtAnnotationEntry> get() = children.filterIsInstance<KtAnnotationEntry>()
}

/** A function; [bodyRange] is its block's inside or its expression body, null when it has none. */
class KtNamedFunction(startOffset: Int, endOffset: Int, name: String, val bodyRange: IntRange?) : KtDeclaration(startOffset, endOffset, name)

class KtClassOrObject(startOffset: Int, endOffset: Int, name: String) : KtDeclaration(startOffset, endOffset, name) {
  /** Null for a class declared inside a function. */
  val fqName: FqName?
    get() {
      val outer = parent
      return when (outer) {
        is KtClassOrObject -> outer.fqName?.child(name)
        is KtFile -> outer.packageFqName.child(name)
        else -> null
      }
    }
}

/** `@Name(arguments)`; [argumentsRange] is the inside of the parentheses, if any. */
class KtAnnotationEntry(startOffset: Int, endOffset: Int, val shortName: String, private val argumentsRange: IntRange?) : PsiElement(startOffset, endOffset) {
  override val name: String get() = shortName

  /** The arguments' source texts, by name; positional ones by their index ("0", "1", ...). */
  val arguments: Map<String, String>
    get() {
      val range = argumentsRange ?: return emptyMap()
      val file = containingFile as KtFile
      return splitTopLevel(file.maskedText, range, ',').withIndex().associate { (index, part) ->
        val argument = file.text.substring(part.first, part.last + 1)
        val eq = file.maskedText.substring(part.first, part.last + 1).indexOf('=')
        if (eq > 0 && Regex("""^\s*\w+\s*$""").matches(argument.substring(0, eq))) argument.substring(0, eq).trim() to argument.substring(eq + 1).trim()
        else index.toString() to argument.trim()
      }
    }
}

/** Blanks comments and the insides of string and char literals, keeping line breaks and offsets. */
internal fun maskKotlin(text: String): String {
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
      c == '"' || c == '\'' -> {
        var j = i + 1
        while (j < text.length && text[j] != c && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
        minOf(j + 1, text.length).also { blank(i + 1, it - 1) }
      }
      else -> i + 1
    }
  }
  return String(out)
}

/** The index just after the bracket that closes the one at [open]; brackets in [masked] text only. */
internal fun closing(masked: String, open: Int): Int {
  val pairs = mapOf('(' to ')', '[' to ']', '{' to '}', '<' to '>')
  val close = pairs.getValue(masked[open])
  var depth = 0
  for (k in open until masked.length) {
    if (masked[k] == masked[open]) depth++ else if (masked[k] == close && --depth == 0) return k + 1
  }
  return masked.length
}

/** The parts of [range] split at [separator]s outside brackets, blank parts dropped. */
internal fun splitTopLevel(masked: String, range: IntRange, separator: Char): List<IntRange> {
  val parts = mutableListOf<IntRange>()
  var depth = 0
  var start = range.first
  for (k in range.first..range.last + 1) {
    val c = if (k <= range.last) masked[k] else separator
    when {
      c in "([{" -> depth++
      c in ")]}" -> depth--
      c == separator && depth == 0 -> {
        if (masked.substring(start, k).isNotBlank()) parts += start until k
        start = k + 1
      }
    }
  }
  return parts
}

private class KotlinParser(private val file: KtFile) {
  private val m = file.maskedText
  private val found = mutableListOf<KtDeclaration>()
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
          val end = wordEnd(i)
          val word = m.substring(i, end)
          when {
            word in MODIFIERS || word == "fun" && nextWord(end) == "interface" -> if (pendingStart < 0) pendingStart = i
            word in KEYWORDS -> declaration(word, i, end).also { reset() }
            else -> reset()
          }
          end
        }
        else -> {
          reset()
          i + 1
        }
      }
    }
    val stack = ArrayDeque<PsiElement>()
    for (declaration in found.sortedWith(compareBy({ it.startOffset }, { -it.endOffset }))) {
      while (stack.isNotEmpty() && stack.last().endOffset <= declaration.startOffset) stack.removeLast()
      (stack.lastOrNull() ?: file).addChild(declaration)
      stack.addLast(declaration)
    }
  }

  private fun reset() {
    pendingStart = -1
    pendingAnnotations.clear()
  }

  private fun wordEnd(from: Int): Int = (from until m.length).firstOrNull { !m[it].isJavaIdentifierPart() } ?: m.length

  private fun skipSpaces(from: Int): Int = (from until m.length).firstOrNull { !m[it].isWhitespace() } ?: m.length

  private fun nextWord(from: Int): String = skipSpaces(from).let { m.substring(it, wordEnd(it)) }

  private fun annotation(at: Int): Int {
    var end = at + 1
    while (end < m.length && (m[end].isJavaIdentifierPart() || m[end] in ".:")) end++
    val name = m.substring(at + 1, end).substringAfterLast(':').substringAfterLast('.')
    var arguments: IntRange? = null
    if (end < m.length && m[end] == '(') {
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
      if (k < m.length && m[k] == '<') k = closing(m, k)
      val paren = m.indexOf('(', k).takeIf { it >= 0 && m.substring(k, it).none { c -> c in "{}=;" } } ?: return
      name = Regex("""(\w+)\s*$""").find(m.substring(k, paren))?.groupValues?.get(1) ?: return
      k = paren
    } else {
      val word = m.substring(k, wordEnd(k))
      name = word.ifEmpty { if ("companion" in m.substring(start, at)) "Companion" else return }
      k += word.length
    }
    val (end, body) = extent(k, keyword == "fun")
    val element = if (keyword == "fun") KtNamedFunction(start, end, name, body) else KtClassOrObject(start, end, name)
    pendingAnnotations.forEach(element::addChild)
    found += element
  }

  /** Where a declaration whose header goes on at [from] ends, and its body. */
  private fun extent(from: Int, isFunction: Boolean): Pair<Int, IntRange?> {
    var depth = 0
    var k = from
    while (k < m.length) {
      val c = m[k]
      when {
        c == '(' || c == '[' -> depth++
        c == ')' || c == ']' -> depth--
        depth > 0 -> {}
        c == '{' -> return closing(m, k).let { it to (k + 1 until it - 1) }
        c == '=' && isFunction && m.getOrNull(k + 1) != '=' -> return statementEnd(k + 1).let { it to (k + 1 until it) }
        c == '}' || c == ';' -> return k to null
        c == '\n' && m.getOrNull(skipSpaces(k)) !in listOf(':', '{', '=', '.', ',') -> return k to null
      }
      k++
    }
    return m.length to null
  }

  /** The end of the expression starting at [from]: a line break outside brackets not followed by a call chain. */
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

  companion object {
    val KEYWORDS = setOf("class", "interface", "object", "fun")
    val MODIFIERS = setOf(
      "public", "private", "internal", "protected", "open", "final", "abstract", "override", "data", "enum", "sealed", "inner",
      "annotation", "value", "inline", "suspend", "operator", "infix", "tailrec", "external", "companion", "expect", "actual",
    )
  }
}
