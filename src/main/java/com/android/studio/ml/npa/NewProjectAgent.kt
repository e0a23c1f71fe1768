/*
 * Creates and opens a new project folder and starts a planning conversation there. The
 * conversation is seeded with the folder's structure, a few Gradle files and the text drawn from
 * the attached images. The system prompt steers the model through the plan tools. The query runs
 * in the caller's scope, so the opened project is returned without waiting for the agent.
 */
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

/**
 * Gradle files offered as extra context, as paths relative to the project root.
 */
private val CONTEXT_FILES = listOf("settings.gradle.kts", "build.gradle.kts", "app/build.gradle.kts", "gradle/libs.versions.toml")

private const val SYSTEM_PROMPT =
  "You create a new Android project here from the user's description and images. Save a plan with save_plan_steps, " +
    "then until all tasks are complete: pick_next_task, do it, mark it with update_task."

/** Creates and opens [projectDir] and starts the new-project agent there; the run goes on in [scope]. */
suspend fun startNewProjectAgent(projectDir: Path, text: String, images: List<Blob>, model: ModelApi, scope: CoroutineScope): Project {
  Files.createDirectories(projectDir)
  val project = ProjectManager.open(projectDir)
  val root = LocalFileSystem.getInstance().findFileByNioFile(projectDir)!!
  val context = ToolContext(InvocationContext(project, model, imageAttachments = images))
  val imagePrompt = buildPromptWithImageBlobFromContext(context.invocationContext)
  // In order: the directory tree if there is one, then each extra file as its path and content,
  // then the text chunks of the image prompt; non-text chunks of that prompt are dropped.
  val contextSteps = listOfNotNull(getProjectDirectoryStructure(context, root)) +
    getAdditionalContextFiles(context, CONTEXT_FILES, root).map { "File ${it.virtualFile.path}:\n${it.content}" } +
    imagePrompt?.messages.orEmpty().flatMap { it.chunks }.filterIsInstance<Prompt.TextChunk>().map { it.text }
  // The plan tools plus every tool registered under the extension point.
  val tools = PlanTools.getTools() + ToolsProvider.getTools(project)
  val conversation = ConversationManager.getInstance(project)
    .createConversation(AgentConfiguration(name = "new_project", systemPrompt = SYSTEM_PROMPT, tools = tools))
  (conversation as? ConversationImpl)?.title = text.lineSequence().first().take(60)
  // Converts the images to the agent SDK's Blob type, passing the MIME type as a string.
  val blobs = images.map { com.google.studiobot.datamodel.data.Blob(it.data, it.mimeType.toString()) }
  // Launched rather than awaited, so the caller gets the project while the agent keeps working;
  // failures of the run surface in scope, not here.
  scope.launch { conversation.submitUserQuery(text, model, RunConfig(), GenerationConfig(), contextSteps, blobs) }
  return project
}
