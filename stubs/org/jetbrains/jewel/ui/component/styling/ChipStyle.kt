// Stand-in for Jewel's component styles: a chip's colours for each state and its metrics, a text
// area's colours, and a link's colours by state. The stand-in's link draws in the content colour,
// always underlined, without icons or sizes of its own.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import org.jetbrains.jewel.foundation.theme.ThemeDefinition

class ChipColors(
  val background: Brush, val backgroundDisabled: Brush, val backgroundFocused: Brush, val backgroundHovered: Brush,
  val backgroundPressed: Brush, val backgroundSelected: Brush, val backgroundSelectedDisabled: Brush,
  val backgroundSelectedFocused: Brush, val backgroundSelectedHovered: Brush, val backgroundSelectedPressed: Brush,
  val content: Color, val contentDisabled: Color, val contentFocused: Color, val contentPressed: Color,
  val contentHovered: Color, val contentSelected: Color, val contentSelectedDisabled: Color,
  val contentSelectedPressed: Color, val contentSelectedFocused: Color, val contentSelectedHovered: Color,
  val border: Color, val borderDisabled: Color, val borderFocused: Color, val borderHovered: Color,
  val borderPressed: Color, val borderSelected: Color, val borderSelectedDisabled: Color,
  val borderSelectedFocused: Color, val borderSelectedHovered: Color, val borderSelectedPressed: Color,
)

class ChipMetrics(val cornerSize: Dp, val padding: PaddingValues, val borderWidth: Dp)

class ChipStyle(val colors: ChipColors, val metrics: ChipMetrics)

class TextAreaColors(val background: Color, val border: Color)

class TextAreaStyle(val colors: TextAreaColors)

class LinkColors(
  val content: Color, val contentDisabled: Color, val contentFocused: Color,
  val contentPressed: Color, val contentHovered: Color, val contentVisited: Color,
)

class LinkMetrics

class LinkIcons

enum class LinkUnderlineBehavior { ShowAlways, ShowOnHover }

class LinkStyle(val colors: LinkColors, val metrics: LinkMetrics, val icons: LinkIcons, val underlineBehavior: LinkUnderlineBehavior)

internal fun plainLinkStyle(color: Color) = LinkStyle(LinkColors(color, color, color, color, color, color), LinkMetrics(), LinkIcons(), LinkUnderlineBehavior.ShowAlways)

/** The link style in use; by default the light theme's. */
val LocalLinkStyle = staticCompositionLocalOf { plainLinkStyle(ThemeDefinition.light().globalColors.text.link) }
