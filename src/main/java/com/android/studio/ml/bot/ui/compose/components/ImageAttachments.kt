/*
 * Handles images dropped on a query box and shows attached images as removable thumbnails. The
 * drop target offers the dropped contents to the attachment holder first, and falls back to
 * inserting plain text. The enter, exit, end and drop callbacks switch a drop indicator through
 * isShowingUi. TextAreaImageAttachments draws one 48-dp tile per blob, each with a remove mark
 * that reports the tile's index.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import kotlinx.coroutines.CoroutineScope

interface AttachmentHolder {
  fun canDropOrPaste(contents: Transferable): Boolean

  /** False when [contents] holds no images. */
  fun addAttachments(contents: Transferable, project: Project?, scope: CoroutineScope): Boolean
}

/** Drops on a query box: images go to [attachmentHolder], text into the box. */
class QueryBoxDragAndDropTarget(
  private val project: Project?,
  private val coroutineScope: CoroutineScope,
  private val attachmentHolder: AttachmentHolder,
  private val addTextToQueryBox: (String) -> Unit,
  private val isShowingUi: (Boolean) -> Unit,
) : DragAndDropTarget {
  override fun onEntered(event: DragAndDropEvent) = isShowingUi(true)

  /**
   * The indicator is hidden on exit and on end as well as on drop, so it clears whether the drag
   * leaves the box, is cancelled or lands.
   */
  override fun onExited(event: DragAndDropEvent) = isShowingUi(false)

  override fun onEnded(event: DragAndDropEvent) = isShowingUi(false)

  override fun onDrop(event: DragAndDropEvent): Boolean {
    isShowingUi(false)
    val contents = event.awtTransferable
    // Images take priority: contents holding both an image and text become attachments only, and
    // the text is not inserted.
    if (attachmentHolder.addAttachments(contents, project, coroutineScope)) return true
    // Returning false rejects a drop that carries neither images nor plain text.
    if (!contents.isDataFlavorSupported(DataFlavor.stringFlavor)) return false
    addTextToQueryBox(contents.getTransferData(DataFlavor.stringFlavor) as String)
    return true
  }
}

@Composable
fun TextAreaImageAttachments(attachments: List<Blob>, onRemove: (Int) -> Unit) {
  Row(Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    // Each bitmap is decoded once per blob and kept across recompositions. Bytes that fail to
    // decode give null, which leaves a grey tile with only the remove mark.
    attachments.forEachIndexed { index, blob ->
      val bitmap = remember(blob) { runCatching { org.jetbrains.skia.Image.makeFromEncoded(blob.data).toComposeImageBitmap() }.getOrNull() }
      Box(Modifier.size(48.dp).background(Color.LightGray)) {
        // The blob's MIME type serves as the image's content description.
        bitmap?.let { Image(it, blob.mimeType.toString(), Modifier.size(48.dp)) }
        // The index is the blob's position in this composition, so onRemove(1) asks to remove the
        // second attachment.
        BasicText("×", Modifier.align(Alignment.TopEnd).background(Color.White).clickable { onRemove(index) }.padding(horizontal = 3.dp).testTag("removeImageAttachment"))
      }
    }
  }
}
