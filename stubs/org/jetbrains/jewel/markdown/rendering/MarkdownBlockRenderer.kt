// Stand-in for Jewel's markdown block renderers: draws parsed blocks with Compose foundation; each
// kind of block has its own open function, so a renderer can override one kind (e.g. code blocks).
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.HardLineBreak
import org.commonmark.node.HtmlInline
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text as TextNode
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.Text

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
  fun inlines(parent: Node, onUrlClick: (String) -> Unit): AnnotatedString =
    buildAnnotatedString { appendInlines(parent, onUrlClick) }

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
        // Any other inline, such as an image, shows its text.
        else -> appendInlines(node, onUrlClick)
      }
    }
  }
}
