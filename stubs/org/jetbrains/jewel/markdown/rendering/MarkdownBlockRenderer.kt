// Stand-in for Jewel's markdown styling and block renderers: draws parsed blocks with Compose
// foundation; each kind of block has its own open function, so a renderer can override one kind
// (e.g. code blocks).
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.*
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.commonmark.node.*
import org.commonmark.node.Text as TextNode
import org.jetbrains.jewel.foundation.theme.ThemeDefinition
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text

/**
 * Unlike Jewel's, this stub's styling holds only the values its renderer reads, with fixed
 * spacings; headings scale the default text style by factors from 2 down to 0.9, so with the light
 * theme's 13sp a level-1 heading is 26sp on a 32sp line.
 */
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

interface MarkdownBlockRenderer {
  @Composable
  fun render(blocks: List<MarkdownBlock>, onUrlClick: (String) -> Unit, modifier: Modifier)
}

open class DefaultMarkdownBlockRenderer(val rootStyling: MarkdownStyling) : MarkdownBlockRenderer {
  @Composable
  override fun render(blocks: List<MarkdownBlock>, onUrlClick: (String) -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(rootStyling.blockVerticalSpacing)) {
      blocks.forEach { renderBlock(it, onUrlClick) }
    }
  }

  @Composable
  open fun renderBlock(block: MarkdownBlock, onUrlClick: (String) -> Unit) {
    when (block) {
      is MarkdownBlock.Paragraph -> Text(inlines(block.inlines, onUrlClick), style = rootStyling.paragraph)
      is MarkdownBlock.Heading ->
        Text(inlines(block.inlines, onUrlClick), Modifier.semantics { heading() }, style = rootStyling.headings[block.level - 1])
      is MarkdownBlock.BlockQuote -> Row(Modifier.height(IntrinsicSize.Min)) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(rootStyling.blockQuoteBar))
        render(block.children, onUrlClick, Modifier.padding(start = 8.dp))
      }
      is MarkdownBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        block.items.forEachIndexed { index, item ->
          Row {
            val marker = if (block.isOrdered) "${block.startFrom + index}." else "•"
            Text(marker, Modifier.width(rootStyling.listIndent), style = rootStyling.paragraph)
            render(item, onUrlClick, Modifier.weight(1f))
          }
        }
      }
      is MarkdownBlock.FencedCodeBlock -> renderFencedCodeBlock(block, rootStyling.code.fenced)
      MarkdownBlock.ThematicBreak -> Box(Modifier.fillMaxWidth().height(1.dp).background(rootStyling.blockQuoteBar))
      is MarkdownBlock.HtmlBlock -> Text(block.content, style = rootStyling.code.fenced.textStyle)
    }
  }

  @Composable
  open fun renderFencedCodeBlock(block: MarkdownBlock.FencedCodeBlock, styling: MarkdownStyling.Code.Fenced) {
    HorizontallyScrollableContainer(Modifier.fillMaxWidth().background(styling.background)) {
      Text(block.content, Modifier.padding(styling.padding), style = styling.textStyle)
    }
  }

  /** The inline children of [parent] as styled text; a link calls [onUrlClick] with its destination. */
  fun inlines(parent: Node, onUrlClick: (String) -> Unit): AnnotatedString = buildAnnotatedString { appendInlines(parent, onUrlClick) }

  private fun AnnotatedString.Builder.appendInlines(parent: Node, onUrlClick: (String) -> Unit) {
    for (node in generateSequence(parent.firstChild) { it.next }) {
      when (node) {
        is TextNode -> append(node.literal)
        is Code -> withStyle(rootStyling.inlineCode) { append(node.literal) }
        is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInlines(node, onUrlClick) }
        is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInlines(node, onUrlClick) }
        is Link -> withLink(LinkAnnotation.Clickable(node.destination, TextLinkStyles(rootStyling.link)) { onUrlClick(node.destination) }) {
          appendInlines(node, onUrlClick)
        }
        is SoftLineBreak -> append(' ')
        is HardLineBreak -> append('\n')
        is HtmlInline -> append(node.literal)
        else -> appendInlines(node, onUrlClick) // e.g. an image shows its text
      }
    }
  }
}
