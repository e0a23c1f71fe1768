// Stand-in for Jewel's MarkdownProcessor: parses markdown with CommonMark (and the extensions' parser
// extensions) into blocks.
package org.jetbrains.jewel.markdown.processing

import org.commonmark.node.*
import org.commonmark.parser.Parser
import org.jetbrains.jewel.foundation.code.MimeType
import org.jetbrains.jewel.markdown.MarkdownBlock
import org.jetbrains.jewel.markdown.extensions.MarkdownProcessorExtension

/**
 * Unlike Jewel's processor, this stub drops the block kinds it does not list, extension blocks
 * too, and types a fence as "text/x-" plus its lowercased first word, so "Kotlin" gives
 * text/x-kotlin.
 */
class MarkdownProcessor(extensions: List<MarkdownProcessorExtension> = emptyList()) {
  private val parser = Parser.builder().extensions(extensions.map { it.parserExtension }).build()

  fun processMarkdownDocument(rawMarkdown: String): List<MarkdownBlock> = blocksOf(parser.parse(rawMarkdown))

  private fun children(parent: Node) = generateSequence(parent.firstChild) { it.next }

  private fun blocksOf(parent: Node): List<MarkdownBlock> = children(parent).mapNotNull(::blockOf).toList()

  private fun blockOf(node: Node): MarkdownBlock? = when (node) {
    is Heading -> MarkdownBlock.Heading(node.level, node)
    is Paragraph -> MarkdownBlock.Paragraph(node)
    is BlockQuote -> MarkdownBlock.BlockQuote(blocksOf(node))
    is BulletList -> MarkdownBlock.ListBlock(false, 1, children(node).map(::blocksOf).toList())
    is OrderedList -> MarkdownBlock.ListBlock(true, node.markerStartNumber ?: 1, children(node).map(::blocksOf).toList())
    is FencedCodeBlock -> MarkdownBlock.FencedCodeBlock(
      node.literal.removeSuffix("\n"),
      node.info.orEmpty().trim().substringBefore(' ').lowercase().takeIf { it.isNotEmpty() }?.let { MimeType("text/x-$it") },
    )
    is IndentedCodeBlock -> MarkdownBlock.FencedCodeBlock(node.literal.removeSuffix("\n"), null)
    is ThematicBreak -> MarkdownBlock.ThematicBreak
    is HtmlBlock -> MarkdownBlock.HtmlBlock(node.literal)
    else -> null
  }
}
