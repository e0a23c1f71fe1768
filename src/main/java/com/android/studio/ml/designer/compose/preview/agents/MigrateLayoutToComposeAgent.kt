/*
 * Defines a layout-to-Compose migration agent, the action that starts a migration, and two tools
 * for agents: one opens a file in the editor, the other returns the UI-tools guidance text. The
 * agent's tool set is the project's tools plus both tools, and it updates its own history. The
 * action checks for a project, then hands a planner and its prompt to the shared agent starter.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.actions.startAgent
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.studio.ml.designer.compose.preview.agents.prompts.systemPrompt
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.NoArgs
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths

class MigrateLayoutToComposeAgent(project: Project) :
  LlmAgent(systemPrompt("migrate/migrate_layout"), ToolsProvider.getTools(project).withUiToolsSkillTool() + OpenFileTool(), autoUpdateHistory = true) {
  companion object {
    /**
     * Builds a single user message that names the file's path.
     */
    fun createUserPrompt(project: Project, file: VirtualFile): Prompt =
      PromptBuilderImpl(project).userMessage { text("Migrate the layout ${file.path} to Compose.", emptyList()) }.build()
  }
}

class MigrateLayoutToComposeAction : AnAction("Migrate layouts to Compose") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    startAgent(project, MigrateLayoutToComposePlanner(project)) { MigrateLayoutToComposePlanner.createUserPrompt(project) }
  }
}

data class OpenFileArgs(@ToolArgument(description = "The absolute path of the file.") val path: String)

@ToolDescription(summary = "Opens a file in the editor, to show it to the user.")
class OpenFileTool : Tool<OpenFileArgs> {
  override val name = "open_file"

  override fun createHandler(context: ToolContext, args: OpenFileArgs): ToolHandler = object : ToolHandler {
    override suspend fun handle(): Response {
      // The lookup may refresh the virtual file system first. A path with no file becomes a
      // file-not-found error response instead of an exception.
      val file = VfsUtil.findFile(Paths.get(args.path), true) ?: return Response.error("No file at ${args.path}.", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      // The second argument moves focus to the opened editor.
      FileEditorManager.getInstance(context.project).openFile(file, true)
      return Response.success("Opened ${args.path}.")
    }
  }
}

@ToolDescription(summary = "Tells how to check and polish Compose UI with the UI tools.")
class UiToolsSkillTool : Tool<NoArgs> {
  override val name = "ui_tools_skill"

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler = object : ToolHandler {
    // Returns the guidance text as the tool result, so the model gets it only when it calls the
    // tool. A missing prompt resource throws from the prompt manager.
    override suspend fun handle() = Response.success(PromptManager.getInstance().getPrompt("ui_tools_skill"))
  }
}

/**
 * Returns a new set and leaves the receiver unchanged.
 */
fun Set<Tool<*>>.withUiToolsSkillTool(): Set<Tool<*>> = this + UiToolsSkillTool()
