/*
 * Holds the state of the new-project entry screen: the prompt text, the attached images and flags
 * for the tip and the drag-and-drop overlay, plus example prompts and colours. As an
 * AttachmentHolder it accepts dropped or pasted image files and raw images. It checks the data
 * flavors on the calling thread, then reads and converts the data on the IO dispatcher before
 * appending it to the observable attachment list.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.android.studio.ml.bot.ui.compose.components.AttachmentHolder
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.tools.read.imageMimeType
import com.intellij.openapi.project.Project
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

data class PromptData(val title: String, val prompt: String)

val npaExamplePrompts = listOf(
  PromptData("Notes app", "A notes app with a list of notes, a screen to edit one, and search."),
  PromptData("Habit tracker", "A habit tracker that shows this week's streaks."),
  PromptData("Unit converter", "A unit converter for length, weight and temperature."),
)

object AIProjectEntryColors {
  val infoBackground = Color(0xFFF5F8FE)
  val infoBorder = Color(0xFFC2D6FC)
  val chipBackground = Color(0xFFFFFFFF)
  val chipBorder = Color(0xFFDFE1E5)
}

class AiProjectEntryModel : AttachmentHolder {
  val textFieldState = TextFieldState()
  val imageAttachments = mutableStateListOf<Blob>()
  /**
   * Both flags are Compose state, so the screen redraws when they change.
   */
  var isShowingTip by mutableStateOf(true)
  var isShowingDragAndDropUI by mutableStateOf(false)

  /**
   * Accepts any file list here; files that are not images are only filtered out in addAttachments.
   */
  override fun canDropOrPaste(contents: Transferable) =
    contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || contents.isDataFlavorSupported(DataFlavor.imageFlavor)

  override fun addAttachments(contents: Transferable, project: Project?, scope: CoroutineScope): Boolean {
    // Keeps only files whose extension imageMimeType recognizes, so a drop made only of other
    // files ends up refused below.
    val files = if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      (contents.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>().filter { imageMimeType(it.extension) != null } else emptyList()
    val image = if (contents.isDataFlavorSupported(DataFlavor.imageFlavor)) contents.getTransferData(DataFlavor.imageFlavor) as Image else null
    // Returning false tells the caller nothing was attached.
    if (files.isEmpty() && image == null) return false
    // Reading and encoding happen off the calling thread, so true is returned before the
    // attachments appear in the list.
    scope.launch(Dispatchers.IO) {
      // Files come first, then the pasted image as PNG; the !! holds because the files were
      // filtered on the same imageMimeType check.
      imageAttachments += files.map { Blob(it.readBytes(), imageMimeType(it.extension)!!) } + listOfNotNull(image?.let { Blob(png(it), MimeType.PNG) })
    }
    return true
  }

  /**
   * An image that is not a BufferedImage is first drawn onto a new ARGB BufferedImage of its size,
   * so getImageBytes always receives a BufferedImage.
   */
  private fun png(image: Image) = getImageBytes(
    image as? BufferedImage
      ?: BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB).also { it.createGraphics().drawImage(image, 0, 0, null) }
  )
}
