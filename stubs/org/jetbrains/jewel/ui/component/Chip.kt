// Stand-in for Jewel's chip (in its style's colours), outlined button, action button and divider,
// drawn with Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.theme.chipStyle

@Composable
fun Chip(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  style: ChipStyle = JewelTheme.chipStyle,
  content: @Composable RowScope.() -> Unit,
) {
  val colors = style.colors
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier.background(colors.background, shape).border(style.metrics.borderWidth, colors.border, shape)
      .clickable(role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}

@Composable
fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
  Chip(onClick, modifier, content = content)

@Composable
fun ActionButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) =
  IconButton(onClick, modifier) { content() }

@Composable
fun Divider(orientation: Orientation, modifier: Modifier = Modifier, thickness: Dp = 1.dp) {
  val line = if (orientation == Orientation.Horizontal) Modifier.fillMaxWidth().height(thickness) else Modifier.fillMaxHeight().width(thickness)
  Box(modifier.then(line).background(JewelTheme.globalColors.border))
}
