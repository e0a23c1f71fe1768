/*
 * Draws a tinted box with a centred drop hint while a drag is showing, and nothing otherwise.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun DragAndDropOverlay(isShowing: Boolean, modifier: Modifier = Modifier) {
  // Returning early emits no node, so the hidden overlay takes no space and no input.
  if (!isShowing) return
  Box(modifier.background(Color(0xCCE8EFFD)), contentAlignment = Alignment.Center) {
    BasicText("Drop images here")
  }
}
