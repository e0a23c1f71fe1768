// Stand-in for Jewel's link styling: a link's colours by state. The stand-in's link draws in the
// content colour, always underlined, without icons or sizes of its own.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.ui.graphics.Color

class LinkColors(
  val content: Color, val contentDisabled: Color, val contentFocused: Color,
  val contentPressed: Color, val contentHovered: Color, val contentVisited: Color,
)

class LinkMetrics

class LinkIcons

enum class LinkUnderlineBehavior { ShowAlways, ShowOnHover }

class LinkStyle(val colors: LinkColors, val metrics: LinkMetrics, val icons: LinkIcons, val underlineBehavior: LinkUnderlineBehavior)
