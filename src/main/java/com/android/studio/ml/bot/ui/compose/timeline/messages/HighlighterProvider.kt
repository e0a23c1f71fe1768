/*
 * Colours code tokens with a single regex instead of a parser. The provider returns the same
 * highlighter object for every project and scope. Each highlight call picks a pattern, optionally
 * with # comments, and emits one styled string built on the Default dispatcher.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter

object HighlighterProvider {
  fun getHighlighter(project: Project, scope: CoroutineScope): CodeHighlighter = TokenHighlighter
}

/** Colours comments, strings, numbers and common keywords; `#` starts a comment in script languages. */
private object TokenHighlighter : CodeHighlighter {
  private val scriptLanguages = setOf("python", "bash", "sh", "shell", "yaml", "toml", "ruby", "properties")
  private val keywords = ("as break case catch class const def else enum false final for fun function if import in interface " +
    "is let new null object override package private public return static this throw true try val var void when while").split(' ')
  private val styles = listOf(Color(0xFF8C8C8C), Color(0xFF067D17), Color(0xFF1750EB), Color(0xFF0033B3)).map { SpanStyle(color = it) }

  /**
   * Group order decides the colour and matches the styles list. Comments come first, so a keyword
   * or quote inside a comment stays part of the comment: the regex takes the leftmost match, then
   * the earliest alternative.
   */
  private fun tokens(hashComments: Boolean) = Regex(
    "(//[^\\n]*|/\\*[\\s\\S]*?\\*/${if (hashComments) "|#[^\\n]*" else ""})|(\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*')" +
      "|\\b(\\d+(?:\\.\\d+)?)\\b|\\b(${keywords.joinToString("|")})\\b"
  )

  override fun highlight(code: String, mimeType: MimeType?): Flow<AnnotatedString> = flow {
    // Example: text/x-python yields python, which is in the set, so # starts a comment. A null
    // mime type, or a subtype without /x-, gives false.
    val regex = tokens(mimeType?.base()?.value?.substringAfter("/x-") in scriptLanguages)
    emit(buildAnnotatedString {
      var end = 0
      for (match in regex.findAll(code)) {
        append(code, end, match.range.first)
        // Exactly one capture group is non-null per match, and its index picks the style.
        withStyle(styles[match.groups.drop(1).indexOfFirst { it != null }]) { append(match.value) }
        end = match.range.last + 1
      }
      // Copies the text after the last token, or the whole input when nothing matched.
      append(code, end, code.length)
    })
  }.flowOn(Dispatchers.Default)
}
