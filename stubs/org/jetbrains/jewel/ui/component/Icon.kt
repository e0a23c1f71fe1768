// Stand-in for Jewel's Icon: an icon key's or resource path's SVG drawn at 16dp unless sized.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.rememberResourcePainterProvider

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) =
  Icon(rememberResourcePainterProvider(key).getPainter().value, contentDescription, modifier)

@Composable
fun Icon(resource: String, contentDescription: String?, modifier: Modifier = Modifier, iconClass: Class<*> = IconKey::class.java) =
  Icon(rememberResourcePainterProvider(resource, iconClass).getPainter().value, contentDescription, modifier)

@Composable
fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier = Modifier) =
  Image(painter, contentDescription, modifier.size(16.dp))
