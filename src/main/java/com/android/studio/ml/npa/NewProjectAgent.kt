package com.android.studio.ml.npa

import com.android.studio.ml.npa.tools.PlanTools
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationImpl
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Files of a new project that the agent is given whole, when they exist. */
private val CONTEXT_FILES = listOf("settings.gradle.kts", "build.gradle.kts", "app/build.gradle.kts", "gradle/libs.versions.toml")

private val SYSTEM_PROMPT = """
  You are an agent that creates a new Android project in the user's project folder from their description
  and images. First plan: save the plan's steps with save_plan_steps, with a short project description and
  a brief. Then work through the plan: pick_next_task, do the task with your tools, and mark it with
  update_task (COMPLETED, or BLOCKED with the reason) before picking the next one, until all are complete.
  If the user edits .agent/plan.md, reload it with reload_plan.
""".trimIndent()

/**
 * Creates [projectDir], opens it as a project and starts the new-project agent there on the user's
 * [text] and [images], in a conversation of the project's agent tool window. The images are saved
 * under `input_images/` (which needs context sharing on); the agent is given the project's folders
 * and its build files, and the plan tools. The run goes on in [scope].
 */
suspend fun startNewProjectAgent(projectDir: Path, text: String, images: List<Blob>, model: ModelApi, scope: CoroutineScope): Project {
  Files.createDirectories(projectDir)
  val project = ProjectManager.open(projectDir)
  val root = LocalFileSystem.getInstance().findFileByNioFile(projectDir)!!
  val context = ToolContext(InvocationContext(project, model, imageAttachments = images))
  val imagePrompt = buildPromptWithImageBlobFromContext(context.invocationContext)
  val contextSteps = listOfNotNull(getProjectDirectoryStructure(context, root)) +
    getAdditionalContextFiles(context, CONTEXT_FILES, root).map { "File ${it.virtualFile.path}:\n${it.content}" } +
    imagePrompt?.messages.orEmpty().flatMap { it.chunks }.filterIsInstance<Prompt.TextChunk>().map { it.text }
  val tools = PlanTools.getTools() + ToolsProvider.getTools(project)
  val conversation = ConversationManager.getInstance(project)
    .createConversation(AgentConfiguration(name = "new_project", systemPrompt = SYSTEM_PROMPT, tools = tools))
  (conversation as? ConversationImpl)?.title = text.lineSequence().first().take(60)
  scope.launch { conversation.submitUserQuery(text, model, RunConfig(), GenerationConfig(), contextSteps, images) }
  return project
}
