// Stand-in for Jewel's theme (the IDE's Compose UI kit): the values the components read, provided by
// the host's theme through LocalThemeDefinition.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class TextColors(val normal: Color, val info: Color, val link: Color)

class GlobalColors(val panelBackground: Color, val text: TextColors, val border: Color, val hoverBackground: Color, val selectionBackground: Color)

class ThemeDefinition(val globalColors: GlobalColors, val defaultTextStyle: TextStyle, val editorTextStyle: TextStyle) {
  companion object {
    fun light(): ThemeDefinition {
      val text = TextStyle(color = Color.Black, fontSize = 13.sp, lineHeight = 16.sp)
      val colors = GlobalColors(
        panelBackground = Color(0xFFF7F8FA),
        text = TextColors(normal = Color.Black, info = Color(0xFF6C707E), link = Color(0xFF2E55A3)),
        border = Color(0xFFC9CCD6),
        hoverBackground = Color(0xFFDFE1E5),
        selectionBackground = Color(0xFFD4E2FF),
      )
      return ThemeDefinition(colors, text, text.copy(fontFamily = FontFamily.Monospace))
    }
  }
}

val LocalThemeDefinition = staticCompositionLocalOf { ThemeDefinition.light() }

object JewelTheme {
  /** As the IDE bridge does, read from the look and feel (so also outside composition): a dark panel is a dark theme. */
  val isDark: Boolean
    get() = javax.swing.UIManager.getColor("Panel.background")?.let { java.awt.Color.RGBtoHSB(it.red, it.green, it.blue, null)[2] < 0.5f } ?: false
  val globalColors: GlobalColors @Composable get() = LocalThemeDefinition.current.globalColors
  val defaultTextStyle: TextStyle @Composable get() = LocalThemeDefinition.current.defaultTextStyle
  val editorTextStyle: TextStyle @Composable get() = LocalThemeDefinition.current.editorTextStyle
  val contentColor: Color @Composable get() = globalColors.text.normal
}
