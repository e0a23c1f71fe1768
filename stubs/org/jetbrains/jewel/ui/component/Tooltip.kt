// Stand-in for Jewel's Tooltip: Compose foundation's tooltip area with a plain bordered box.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(tooltip: @Composable () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  val shape = RoundedCornerShape(4.dp)
  TooltipArea(
    tooltip = {
      Box(
        Modifier.background(JewelTheme.globalColors.panelBackground, shape)
          .border(1.dp, JewelTheme.globalColors.border, shape)
          .padding(horizontal = 8.dp, vertical = 4.dp)
      ) { tooltip() }
    },
    modifier = modifier,
    delayMillis = 600,
    content = content,
  )
}
