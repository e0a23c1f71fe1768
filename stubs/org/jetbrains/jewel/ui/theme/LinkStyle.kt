// Stand-in for Jewel's themed link style: the theme's link colour.
package org.jetbrains.jewel.ui.theme

import androidx.compose.runtime.Composable
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.*

val JewelTheme.linkStyle: LinkStyle
  @Composable get() = globalColors.text.link.let { LinkStyle(LinkColors(it, it, it, it, it, it), LinkMetrics(), LinkIcons(), LinkUnderlineBehavior.ShowAlways) }
