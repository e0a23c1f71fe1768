// Stand-in for Jewel's Markdown composable: parses with the processor, renders with the block renderer.
package org.jetbrains.jewel.markdown

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownProcessor
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.DefaultMarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownBlockRenderer
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

@Composable
fun Markdown(
  markdown: String,
  modifier: Modifier = Modifier,
  selectable: Boolean = false,
  onUrlClick: (String) -> Unit = {},
  markdownStyling: MarkdownStyling = JewelTheme.markdownStyling,
  markdownProcessor: MarkdownProcessor = JewelTheme.markdownProcessor,
  blockRenderer: MarkdownBlockRenderer = remember(markdownStyling) { DefaultMarkdownBlockRenderer(markdownStyling) },
) {
  val blocks = remember(markdown, markdownProcessor) { markdownProcessor.processMarkdownDocument(markdown) }
  if (selectable) {
    SelectionContainer(modifier) { blockRenderer.render(blocks, onUrlClick, Modifier) }
  } else {
    blockRenderer.render(blocks, onUrlClick, modifier)
  }
}
