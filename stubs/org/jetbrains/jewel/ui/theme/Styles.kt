// Stand-in for Jewel's theme styles: the chip, text area and link styles, in the theme's colours.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.*

/** The stand-in's chips look the same in every state. */
val JewelTheme.chipStyle: ChipStyle
  @Composable get() {
    val (background, text, border) = Triple(SolidColor(globalColors.panelBackground), globalColors.text.normal, globalColors.border)
    return ChipStyle(
      ChipColors(
        background, background, background, background, background, background, background, background, background, background,
        text, text, text, text, text, text, text, text, text, text,
        border, border, border, border, border, border, border, border, border, border,
      ),
      ChipMetrics(6.dp, PaddingValues(12.dp, 4.dp), 1.dp),
    )
  }

val JewelTheme.textAreaStyle: TextAreaStyle
  @Composable get() = TextAreaStyle(TextAreaColors(background = Color.White, border = globalColors.border))

val JewelTheme.linkStyle: LinkStyle @Composable get() = plainLinkStyle(globalColors.text.link)
