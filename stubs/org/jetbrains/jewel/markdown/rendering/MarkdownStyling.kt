// Stand-in for Jewel's markdown styling: text styles and spacing of the rendered blocks.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.ThemeDefinition

data class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: TextStyle,
  /** The styles of heading levels 1 to 6. */
  val headings: List<TextStyle>,
  val link: SpanStyle,
  val inlineCode: SpanStyle,
  val listIndent: Dp,
  val blockQuoteBar: Color,
  val code: Code,
) {
  data class Code(val fenced: Fenced) {
    data class Fenced(val padding: PaddingValues, val textStyle: TextStyle, val background: Color)
  }

  companion object {
    fun create(theme: ThemeDefinition): MarkdownStyling {
      val text = theme.defaultTextStyle
      val colors = theme.globalColors
      return MarkdownStyling(
        blockVerticalSpacing = 8.dp,
        paragraph = text,
        headings = listOf(2f, 1.5f, 1.25f, 1.1f, 1f, 0.9f).map {
          text.copy(fontSize = text.fontSize * it, lineHeight = text.lineHeight * it, fontWeight = FontWeight.SemiBold)
        },
        link = SpanStyle(color = colors.text.link, textDecoration = TextDecoration.Underline),
        inlineCode = SpanStyle(fontFamily = FontFamily.Monospace, background = colors.hoverBackground),
        listIndent = 20.dp,
        blockQuoteBar = colors.border,
        code = Code(Code.Fenced(PaddingValues(8.dp), theme.editorTextStyle, colors.hoverBackground)),
      )
    }
  }
}
