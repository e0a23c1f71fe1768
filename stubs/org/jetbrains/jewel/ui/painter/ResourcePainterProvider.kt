// Stand-in for Jewel's painter providers: loads an icon key's SVG resource into a painter.
package org.jetbrains.jewel.ui.painter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadSvgPainter
import org.jetbrains.jewel.ui.icon.IconKey

class ResourcePainterProvider(private val path: String, private val classLoader: ClassLoader) {
  /**
   * Unlike Jewel's provider, this one takes no painter hints, so no theme or size variant of the
   * path is tried.
   */
  @Composable
  fun getPainter(): State<Painter> {
    val density = LocalDensity.current
    return remember(density) {
      val stream = classLoader.getResourceAsStream(path) ?: error("Icon resource not found: $path")
      mutableStateOf(stream.use { loadSvgPainter(it, density) })
    }
  }
}

@Composable
fun rememberResourcePainterProvider(key: IconKey) = rememberResourcePainterProvider(key.path(), key.iconClass)

@Composable
fun rememberResourcePainterProvider(path: String, iconClass: Class<*>) = remember(path, iconClass) { ResourcePainterProvider(path, iconClass.classLoader) }
