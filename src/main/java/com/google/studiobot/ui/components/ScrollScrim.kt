/*
 * Draws a fade over the content's top edge while it is scrolled away from the start, and over the
 * bottom edge while more remains below. Each band runs from the given color to transparent toward
 * the middle.
 */
package com.google.studiobot.ui.components

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.v2.maxScrollOffset
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Fades the top and bottom edges into [color] while there is more to scroll to that way. */
fun Modifier.verticalScrollScrim(scrollbarAdapter: ScrollbarAdapter, color: Color): Modifier = drawWithContent {
  drawContent()
  // The band is 24dp high but at most half the height, so the two bands never overlap. A 30px-high
  // area gets 15px bands.
  val height = minOf(24.dp.toPx(), size.height / 2)
  // At offset 0 the content is at its start, so no top fade is drawn.
  if (scrollbarAdapter.scrollOffset > 0) {
    drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, height), size = Size(size.width, height))
  }
  // At the maximum offset the end is visible, so no bottom fade is drawn.
  if (scrollbarAdapter.scrollOffset < scrollbarAdapter.maxScrollOffset) {
    val top = size.height - height
    // The gradient's start and end are in the same coordinates as the rect, so it runs transparent
    // at the band's top to full color at the bottom edge.
    drawRect(Brush.verticalGradient(listOf(Color.Transparent, color), top, size.height), Offset(0f, top), Size(size.width, height))
  }
}
