/*
 * Supplies the Compose preview tooling with its assistant actions. Each override builds and
 * returns a new action object, so every request gets its own instance and no action is shared
 * between callers. Actions tied to a spot on screen receive the caller's Point unchanged, and the
 * visual-lint fix is keyed by the short name cut from a qualified method name. The factory keeps
 * no state, so its methods can be called in any order.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.TransformService
import com.android.studio.ml.designer.compose.preview.agents.actions.ChangeSubComponentAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ChangeUiAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentActionGroup
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewAgentsDropdownAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ComposePreviewToolbarAgentActionGroup
import com.android.studio.ml.designer.compose.preview.agents.actions.FixRenderIssuesAction
import com.android.studio.ml.designer.compose.preview.agents.actions.FixVisualLintIssuesPanelAction
import com.android.studio.ml.designer.compose.preview.agents.actions.GenerateSingleComposePreviewForFileAction
import com.android.studio.ml.designer.compose.preview.agents.actions.ScreenshotToCodeAction
import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.idea.compose.preview.ComposeStudioBotActionFactory
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import java.awt.Point

class GeminiStudioBotActionFactory : ComposeStudioBotActionFactory {
  override fun createPreviewGenerator(): GenerateSingleComposePreviewForFileAction {
    return GenerateSingleComposePreviewForFileAction()
  }

  override fun changeUIAction(): AnAction {
    return ChangeUiAction()
  }

  override fun changeSubComponentAction(point: Point): AnAction {
    return ChangeSubComponentAction(point = point)
  }

  override fun fixVisualLintIssuesAction(methodFqn: String): AnAction {
    // Keeps only the text after the last dot, so "com.example.ui.HomePreview" gives "HomePreview";
    // a name with no dot is passed through whole.
    val id = methodFqn.substringAfterLast(".")
    return FixVisualLintIssuesPanelAction(id = id)
  }

  override fun fixComposeRenderIssueAction(): AnAction {
    return FixRenderIssuesAction()
  }

  /**
   * The dropdown is built at the given point, and each call returns a separate dropdown even for
   * the same point.
   */
  override fun previewAgentsDropDownAction(point: Point): ComposePreviewAgentsDropdownAction {
    return ComposePreviewAgentsDropdownAction(point = point)
  }

  override fun previewAgentsActionGroup(): DefaultActionGroup {
    return ComposePreviewAgentActionGroup()
  }

  override fun screenshotToCodeAction(): AnAction {
    return ScreenshotToCodeAction()
  }

  override fun previewAgentsToolbarAction(): DropDownAction {
    return ComposePreviewToolbarAgentActionGroup()
  }

  private fun isFeatureSupported(feature: TransformService.Feature): Boolean {
    val modelProvider = ActiveModelProvider.instance.modelProvider.value
    return modelProvider?.transformService?.supportsFeature(feature) ?: false
  }
}
