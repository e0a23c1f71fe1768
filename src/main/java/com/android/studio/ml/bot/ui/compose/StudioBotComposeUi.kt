/*
 * Groups Compose style values under nested objects and declares a painter that keeps its image
 * together with the source bytes.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {
  object Timeline { object History { object Message { object BotResponse { object Tool {
    /**
     * Read during composition from the current Jewel theme's info text colour, so it follows theme
     * changes.
     */
    val foregroundColor: Color @Composable get() = JewelTheme.globalColors.text.info
  } } } } }
}

sealed interface LoadablePainter {
  class Loaded(val painter: Painter, val data: ByteArray) : LoadablePainter
}
