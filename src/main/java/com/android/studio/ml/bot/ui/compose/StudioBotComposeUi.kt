package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The timeline's colours beyond the theme's. */
object StudioBotComposeUi {
  object Timeline { object History { object Message { object BotResponse { object Tool {
    /** A tool call's secondary text, such as the lines a read covers. */
    val foregroundColor: Color @Composable get() = JewelTheme.globalColors.text.info
  } } } } }
}

/** An image for the timeline, with the bytes it was decoded from once [Loaded]. */
sealed interface LoadablePainter {
  class Loaded(val painter: Painter, val data: ByteArray) : LoadablePainter
}
