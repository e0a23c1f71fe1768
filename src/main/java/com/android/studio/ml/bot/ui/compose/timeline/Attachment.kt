package com.android.studio.ml.bot.ui.compose.timeline

import com.android.studio.ml.bot.ui.compose.LoadablePainter
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/**
 * A closed set of query attachments. An image pairs its file path with an observable painter load
 * state.
 */
sealed interface Attachment {
  class Image(val path: Path, val painter: StateFlow<LoadablePainter>) : Attachment
}
