// Stand-in for Jewel's theme styles: the chip and text area styles of the light theme.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ChipColors
import org.jetbrains.jewel.ui.component.styling.ChipMetrics
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaColors
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle

val JewelTheme.chipStyle: ChipStyle
  @Composable get() {
    val (background, hovered, selected, disabled) =
      listOf(globalColors.panelBackground, globalColors.hoverBackground, globalColors.selectionBackground, Color(0xFFEBECF0)).map(::SolidColor)
    val (text, dim, border, focused) = listOf(globalColors.text.normal, globalColors.text.info, globalColors.border, Color(0xFF3574F0))
    return ChipStyle(
      ChipColors(
        background, disabled, background, hovered, hovered, selected, disabled, selected, selected, selected,
        text, dim, text, text, text, text, dim, text, text, text,
        border, border, focused, border, border, focused, border, focused, focused, focused,
      ),
      ChipMetrics(6.dp, PaddingValues(12.dp, 4.dp), 1.dp),
    )
  }

val JewelTheme.textAreaStyle: TextAreaStyle
  @Composable get() = TextAreaStyle(TextAreaColors(background = Color.White, border = globalColors.border))
