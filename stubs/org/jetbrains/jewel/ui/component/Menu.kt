// Stand-in for Jewel's popup menu: a popup under (or, with no room, over) its anchor, listing
// selectable items, passive items and separators, drawn with Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.*
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Unlike Jewel's menu, which also offers submenus and moves between items with arrow keys, this
 * stub reacts only to pointer hover and clicks; its popup opens below the anchor, or above when it
 * would pass the window's bottom, and is then clamped inside the window.
 */
class MenuScope internal constructor() {
  internal val items = mutableListOf<@Composable () -> Unit>()

  fun passiveItem(content: @Composable () -> Unit) {
    items += content
  }

  fun selectableItem(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    items += {
      val interactions = remember { MutableInteractionSource() }
      val isHovered by interactions.collectIsHoveredAsState()
      val colors = JewelTheme.globalColors
      Row(
        Modifier.fillMaxWidth()
          .background(if (isHovered) colors.hoverBackground else if (selected) colors.selectionBackground else Color.Transparent)
          .selectable(selected, interactions, indication = null, onClick = onClick)
          .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(Modifier.width(20.dp)) { if (selected) Icon(AllIconsKeys.Actions.Checked, contentDescription = null) }
        content()
      }
    }
  }
}

fun MenuScope.separator() {
  items += { Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(JewelTheme.globalColors.border)) }
}

@Composable
fun PopupMenu(onDismissRequest: () -> Boolean, horizontalAlignment: Alignment.Horizontal, content: MenuScope.() -> Unit) {
  val items = MenuScope().apply(content).items
  val position = remember(horizontalAlignment) {
    object : PopupPositionProvider {
      override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val x = anchorBounds.left + horizontalAlignment.align(popupContentSize.width, anchorBounds.width, layoutDirection)
        val (below, height) = anchorBounds.bottom to popupContentSize.height
        val y = if (below + height <= windowSize.height) below else anchorBounds.top - height
        return IntOffset(x.coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width)), y.coerceIn(0, maxOf(0, windowSize.height - height)))
      }
    }
  }
  Popup(position, onDismissRequest = { onDismissRequest() }, properties = PopupProperties(focusable = true)) {
    Column(
      Modifier.width(IntrinsicSize.Max)
        .background(JewelTheme.globalColors.panelBackground)
        .border(1.dp, JewelTheme.globalColors.border)
        .padding(vertical = 4.dp)
    ) {
      items.forEach { it() }
    }
  }
}
