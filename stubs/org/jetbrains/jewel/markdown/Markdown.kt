// Stand-in for Jewel's markdown: a document's top-level blocks, parsed by MarkdownProcessor (inline
// content stays as the CommonMark node whose children are the inlines), and the Markdown composable
// that renders them with the block renderer.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.commonmark.node.Node
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.MarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

sealed interface MarkdownBlock {
  class Paragraph(val inlines: Node) : MarkdownBlock

  class Heading(val level: Int, val inlines: Node) : MarkdownBlock

  class BlockQuote(val children: List<MarkdownBlock>) : MarkdownBlock

  class ListBlock(val isOrdered: Boolean, val startFrom: Int, val items: List<List<MarkdownBlock>>) : MarkdownBlock

  /** A code block; [mimeType] comes from a fence's language and is null for none. */
  class FencedCodeBlock(val content: String, val mimeType: MimeType?) : MarkdownBlock

  data object ThematicBreak : MarkdownBlock

  class HtmlBlock(val content: String) : MarkdownBlock
}

@Composable
fun Markdown(
  markdown: String,
  modifier: Modifier,
  selectable: Boolean,
  onUrlClick: (String) -> Unit,
  markdownStyling: MarkdownStyling,
  markdownProcessor: MarkdownProcessor,
  blockRenderer: MarkdownBlockRenderer,
) {
  val blocks = remember(markdown, markdownProcessor) { markdownProcessor.processMarkdownDocument(markdown) }
  if (selectable) {
    SelectionContainer(modifier) { blockRenderer.render(blocks, onUrlClick, Modifier) }
  } else {
    blockRenderer.render(blocks, onUrlClick, modifier)
  }
}
