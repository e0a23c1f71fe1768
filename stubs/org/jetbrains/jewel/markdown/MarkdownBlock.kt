// Stand-in for Jewel's markdown blocks: a document's top-level parts, parsed by MarkdownProcessor.
// Inline content stays as the CommonMark node whose children are the inlines.
package org.jetbrains.jewel.markdown

import org.commonmark.node.Node
import org.jetbrains.jewel.foundation.code.MimeType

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
