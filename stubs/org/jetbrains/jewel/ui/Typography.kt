// Stand-in for Jewel's typography (text styles derived from the theme's default text style) and a
// divider's orientation.
package org.jetbrains.jewel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import org.jetbrains.jewel.foundation.theme.JewelTheme

class Typography(private val base: TextStyle) {
  val medium: TextStyle get() = base.copy(fontSize = base.fontSize * 0.92f)
}

val JewelTheme.typography: Typography @Composable get() = Typography(defaultTextStyle)

enum class Orientation { Horizontal, Vertical }
