/*
 * Captures a preview's function and rendered image from an action event, and encodes images as PNG
 * bytes.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.compose.preview.ComposePreviewDataKeys
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.jetbrains.kotlin.psi.KtNamedFunction

class ComposePreviewActionContext(val previewFunction: KtNamedFunction, val image: BufferedImage) {
  companion object {
    fun from(e: AnActionEvent): ComposePreviewActionContext? {
      // Any missing piece returns null, so callers never get a partial context. The missing piece
      // can be no preview element, a body that is not a named function, or no rendered image.
      val function = e.getData(ComposePreviewDataKeys.PREVIEW_ELEMENT)?.previewBody?.element as? KtNamedFunction ?: return null
      return ComposePreviewActionContext(function, e.getData(ComposePreviewDataKeys.RENDERED_IMAGE) ?: return null)
    }
  }
}

fun getImageBytes(image: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
