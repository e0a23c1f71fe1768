// Stand-in for the host's New Project Wizard gradient: a CSS-style linear gradient at [angle] degrees
// (0 points up, clockwise), its line [sizeMultiple] times as long as the painted area's.
package com.android.tools.idea.npw.project

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class CssGradientBrush(
  private val angle: Double,
  private val stopColors: List<Color>,
  private val stopProportion: List<Float>,
  private val sizeMultiple: Float,
) : ShaderBrush() {
  override fun createShader(size: Size): Shader {
    val radians = Math.toRadians(angle)
    val direction = Offset(sin(radians).toFloat(), -cos(radians).toFloat())
    val half = (abs(size.width * direction.x) + abs(size.height * direction.y)) / 2 * sizeMultiple
    val center = size.center
    return LinearGradientShader(center - direction * half, center + direction * half, stopColors, stopProportion)
  }
}
