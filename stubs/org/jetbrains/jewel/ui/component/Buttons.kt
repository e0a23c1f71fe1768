// Stand-in for Jewel's buttons (icon, action, default and outlined buttons), chip, link and tooltip,
// drawn with Compose foundation; clickable ones show hover and press.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.chipStyle
import org.jetbrains.jewel.ui.theme.linkStyle

/**
 * Unlike Jewel's, these controls take no enabled flag and show no focus; hover and press only tint
 * a button's background, and the tooltip's 600 ms delay is fixed rather than taken from a style.
 */
private val shape = RoundedCornerShape(4.dp)

class IconButtonState(val isHovered: Boolean, val isPressed: Boolean)

@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable BoxScope.(IconButtonState) -> Unit) {
  val interactions = remember { MutableInteractionSource() }
  val isHovered by interactions.collectIsHoveredAsState()
  val isPressed by interactions.collectIsPressedAsState()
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

@Composable
fun IconActionButton(key: IconKey, contentDescription: String?, onClick: () -> Unit, tooltip: @Composable () -> Unit) =
  Tooltip(tooltip) { IconButton(onClick) { Icon(key, contentDescription) } }

@Composable
fun ActionButton(onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) = IconButton(onClick) { content() }

@Composable
fun DefaultButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) = Row(
  Modifier.background(JewelTheme.globalColors.selectionBackground, shape).border(1.dp, JewelTheme.globalColors.border, shape)
    .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 12.dp, vertical = 4.dp),
  verticalAlignment = Alignment.CenterVertically,
  content = content,
)

@Composable
fun Chip(onClick: () -> Unit, modifier: Modifier = Modifier, style: ChipStyle = JewelTheme.chipStyle, content: @Composable RowScope.() -> Unit) {
  val chipShape = RoundedCornerShape(style.metrics.cornerSize)
  Row(
    modifier.background(style.colors.background, chipShape).border(style.metrics.borderWidth, style.colors.border, chipShape)
      .clickable(role = Role.Button, onClick = onClick)
      .padding(style.metrics.padding),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}

/**
 * Jewel's OutlinedButton has a button style of its own; here it is a Chip in the theme's chip
 * style, so it takes the chip's colours, border and padding.
 */
@Composable
fun OutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
  Chip(onClick, modifier, content = content)

/** Underlined clickable text in its style's colour. */
@Composable
fun Link(text: String, onClick: () -> Unit, textStyle: TextStyle = JewelTheme.defaultTextStyle, style: LinkStyle = JewelTheme.linkStyle) =
  Text(text, Modifier.clickable(onClick = onClick), style.colors.content, style = textStyle.copy(textDecoration = TextDecoration.Underline))

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(tooltip: @Composable () -> Unit, content: @Composable () -> Unit) = TooltipArea(
  tooltip = {
    Box(
      Modifier.background(JewelTheme.globalColors.panelBackground, shape)
        .border(1.dp, JewelTheme.globalColors.border, shape)
        .padding(horizontal = 8.dp, vertical = 4.dp)
    ) { tooltip() }
  },
  delayMillis = 600,
  content = content,
)
