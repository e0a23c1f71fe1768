// Stand-in for Jewel's markdown extensions and theme values: the processor and styling in use.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import org.commonmark.Extension
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalThemeDefinition
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

/** Adds syntax to the processor's CommonMark parser. */
interface MarkdownProcessorExtension {
  val parserExtension: Extension
}

val LocalMarkdownProcessor = staticCompositionLocalOf { MarkdownProcessor() }

val JewelTheme.markdownProcessor: MarkdownProcessor @Composable get() = LocalMarkdownProcessor.current

val JewelTheme.markdownStyling: MarkdownStyling @Composable get() = MarkdownStyling.create(LocalThemeDefinition.current)
