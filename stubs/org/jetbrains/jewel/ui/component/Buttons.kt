// Stand-in for Jewel's icon buttons: a clickable box that shows hover and press, drawn with Compose
// foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.icon.IconKey

class IconButtonState(val isHovered: Boolean, val isPressed: Boolean)

@Composable
fun IconButton(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  content: @Composable BoxScope.(IconButtonState) -> Unit,
) {
  val interactions = remember { MutableInteractionSource() }
  val isHovered by interactions.collectIsHoveredAsState()
  val isPressed by interactions.collectIsPressedAsState()
  val shape = RoundedCornerShape(4.dp)
  Box(
    modifier
      .background(if (isHovered || isPressed) JewelTheme.globalColors.hoverBackground else Color.Transparent, shape)
      .clickable(interactions, indication = null, role = Role.Button, onClick = onClick)
      .padding(4.dp),
    contentAlignment = Alignment.Center,
  ) {
    content(IconButtonState(isHovered, isPressed))
  }
}

/** An icon button with a tooltip. */
@Composable
fun IconActionButton(
  key: IconKey,
  contentDescription: String?,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  tooltip: @Composable () -> Unit,
) {
  Tooltip(tooltip) {
    IconButton(onClick, modifier) { Icon(key, contentDescription) }
  }
}
