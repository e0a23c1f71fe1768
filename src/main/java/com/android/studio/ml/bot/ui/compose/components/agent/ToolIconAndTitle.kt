/*
 * Emits an optional icon and a title straight into the caller's layout, so the calling row
 * arranges them.
 */
package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.typography

/** Place it in a row. */
@Composable
fun ToolIconAndTitle(icon: IconKey, title: String, showIcon: Boolean, compact: Boolean = false) {
  if (showIcon) Icon(icon, contentDescription = null)
  // Compact mode swaps the default text style for the theme's medium typography.
  Text(title, style = if (compact) JewelTheme.typography.medium else JewelTheme.defaultTextStyle)
}
