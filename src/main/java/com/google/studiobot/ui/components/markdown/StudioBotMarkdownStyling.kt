package com.google.studiobot.ui.components.markdown

import androidx.compose.ui.text.style.TextDecoration
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

object StudioBotMarkdownStyling {
  /** Headings at most 1.4 times the paragraph text; links underlined only when [onUrlClick] opens them. */
  fun get(base: MarkdownStyling, onUrlClick: ((String) -> Unit)?): MarkdownStyling {
    val maxSize = base.paragraph.fontSize * 1.4f
    return base.copy(
      headings = base.headings.map { if (it.fontSize > maxSize) it.copy(fontSize = maxSize, lineHeight = base.paragraph.lineHeight * 1.4f) else it },
      link = if (onUrlClick == null) base.link.copy(textDecoration = TextDecoration.None) else base.link,
    )
  }
}
