/*
 * Turns preview actions into agent runs. Every run goes through startAgent, which needs a ready
 * model, builds the prompt and launches the agent on one shared UI-thread scope. Preview actions
 * follow one template: read the context from the event, optionally replace it through target, ask
 * request for the instruction, and stop quietly if any step gives null or a blank text. The groups
 * at the end bundle these actions into menus.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.agents.ChangeUIAgent
import com.android.studio.ml.designer.compose.preview.agents.prompts.systemPrompt
import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.Point
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

private const val TITLE = "AI preview agents"
/**
 * The supervisor job keeps one failed agent run from cancelling the others launched here. This
 * code never cancels the scope.
 */
private val scope = CoroutineScope(SupervisorJob() + Dispatchers.EDT)

/** Runs [agent] on the UI thread, as typed queries run, with the active model; tells why not when it can't. */
internal fun startAgent(project: Project, agent: Agent, prompt: () -> Prompt) {
  // Checked first, so no prompt is built when no model is ready.
  val model = ActiveModelProvider.instance.model.value ?: return Messages.showErrorDialog(project, "No model is ready.", TITLE)
  // Only an IllegalStateException from prompt building becomes an error dialog; other exceptions
  // propagate to the caller.
  val built = try {
    prompt()
  } catch (e: IllegalStateException) {
    return Messages.showErrorDialog(project, e.message ?: e.toString(), TITLE)
  }
  // Collecting the returned flow drives the run to completion. A null flow leaves nothing to
  // collect.
  scope.launch { agent.run(InvocationContext(project, model), built)?.collect() }
}

abstract class PreviewAgentAction(text: String) : AnAction(text) {
  abstract fun request(project: Project): String?

  open fun target(project: Project, context: ComposePreviewActionContext): ComposePreviewActionContext? = context

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // target runs before request, so a cancelled screenshot choice skips the instruction dialog
    // entirely.
    val context = ComposePreviewActionContext.from(e)?.let { target(project, it) } ?: return
    val request = request(project)?.takeIf { it.isNotBlank() } ?: return
    startAgent(project, ChangeUIAgent(ToolsProvider.getTools(project))) { ChangeUIAgent.createUserPrompt(project, context, request) }
  }
}

open class ChangeUiAction(text: String = "Change UI") : PreviewAgentAction(text) {
  /**
   * A cancelled dialog returns null, which aborts the action.
   */
  override fun request(project: Project) = Messages.showInputDialog(project, "What should change in this preview?", templateText, null)
}

class ChangeSubComponentAction(private val point: Point) : ChangeUiAction("Change this component") {
  /**
   * Example: at point (40, 120) the request gains a line limiting the change to the component at
   * x=40, y=120. A cancelled dialog stays null.
   */
  override fun request(project: Project) = super.request(project)?.let { "$it\nChange only the component at x=${point.x}, y=${point.y} of the image." }
}

class FixVisualLintIssuesPanelAction(private val id: String) : PreviewAgentAction("Fix visual lint issues") {
  /**
   * A fixed request is never null or blank, so this action needs no user input beyond the event.
   */
  override fun request(project: Project) = "Fix the visual lint issues of the preview $id that visual_lint_compose_preview lists."
}

class FixRenderIssuesAction : PreviewAgentAction("Fix render issues") {
  override fun request(project: Project) = "Fix the errors that render_compose_preview reports for this preview."
}

class ScreenshotToCodeAction : PreviewAgentAction("Screenshot to code") {
  override fun target(project: Project, context: ComposePreviewActionContext): ComposePreviewActionContext? {
    val path = Messages.showInputDialog(project, "Path of the screenshot:", templateText, null) ?: return null
    // A path that is not a regular file, or an image ImageIO cannot read, returns null and stops
    // the action. Otherwise the screenshot replaces the rendered image while the preview function
    // stays.
    return ComposePreviewActionContext(context.previewFunction, File(path).takeIf { it.isFile }?.let(ImageIO::read) ?: return null)
  }

  override fun request(project: Project) = "Write the composables so that this preview looks like the screenshot in the image."
}

class GenerateSingleComposePreviewForFileAction : AnAction("Generate previews for this file") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // The preview function serves only to find its file; a missing context or virtual file does
    // nothing.
    val file = ComposePreviewActionContext.from(e)?.previewFunction?.containingFile?.virtualFile ?: return
    startAgent(project, LlmAgent(systemPrompt("generate_preview"), ToolsProvider.getTools(project))) {
      PromptBuilderImpl(project).userMessage { text("Generate previews for ${file.path}.", emptyList()) }.build()
    }
  }
}

class ComposePreviewAgentActionGroup :
  DefaultActionGroup(TITLE, listOf(ChangeUiAction(), GenerateSingleComposePreviewForFileAction(), FixRenderIssuesAction(), ScreenshotToCodeAction()))

class ComposePreviewAgentsDropdownAction(point: Point) : DropDownAction(TITLE, ChangeSubComponentAction(point), ChangeUiAction())

class ComposePreviewToolbarAgentActionGroup : DropDownAction(TITLE, GenerateSingleComposePreviewForFileAction(), ChangeUiAction(), ScreenshotToCodeAction())
