// Stand-in for Android Studio's Compose preview extension for AI actions: the factory a plug-in
// registers under `com.android.tools.idea.compose.preview.composeStudioBotActionFactory`, and the
// data a preview hands to the actions: the preview and its rendered image.
package com.android.tools.idea.compose.preview

import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.preview.ComposePreviewElementInstance
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import java.awt.Point
import java.awt.image.BufferedImage

interface ComposeStudioBotActionFactory {
  fun createPreviewGenerator(): AnAction?
  fun changeUIAction(): AnAction?
  fun changeSubComponentAction(point: Point): AnAction?
  fun fixVisualLintIssuesAction(methodFqn: String): AnAction?
  fun fixComposeRenderIssueAction(): AnAction?
  fun previewAgentsDropDownAction(point: Point): DropDownAction?
  fun previewAgentsActionGroup(): DefaultActionGroup?
  fun screenshotToCodeAction(): AnAction?
  fun previewAgentsToolbarAction(): DropDownAction?

  companion object {
    val EP_NAME = ExtensionPointName<ComposeStudioBotActionFactory>("com.android.tools.idea.compose.preview.composeStudioBotActionFactory")
  }
}

object ComposePreviewDataKeys {
  val PREVIEW_ELEMENT = DataKey.create<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>>("compose.preview.element")
  val RENDERED_IMAGE = DataKey.create<BufferedImage>("compose.preview.image")
}
