/*
 * Runs a planning conversation about migrating XML layouts to Compose, then hands the rest of the
 * conversation to a migration agent once the model calls the migration tool. `run` sends each
 * prompt to `migrationAgent` when it exists and returns a non-null flow, and otherwise to the
 * lazily built planner `LlmAgent`. The migration tool's callback is the only place that sets
 * `migrationAgent`, so that field is the state linking planner and migrator. `createUserPrompt`
 * builds the opening message and checks the context-sharing setting before returning it.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Paths
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.Serializable

class MigrateLayoutToComposePlanner(val project: Project) : Agent {

    @Serializable
    data class MigrateLayoutAgentToolArgs(
        @ToolArgument(description = "The absolute path of the Layout XML file to migrate.")
        val xmlPath: String
    )

    /**
     * Resolves the model-supplied path to a `VirtualFile`, reports it through `onTriggered`, and
     * streams a migration run for that file as the tool's output.
     */
    class MigrateLayoutAgentTool(private val onTriggered: (VirtualFile) -> Unit) :
        AgentTool<MigrateLayoutAgentToolArgs> {
        override val name: String = "migrate_layout_agent"
        override val description: String =
            "Invokes the migration agent to convert an XML layout to Compose. Only call this tool once the planning is complete and the user has agreed on which layout to migrate first. This tool migrates a single layout at a time."

        override fun createHandler(
            context: ToolContext,
            args: MigrateLayoutAgentToolArgs,
        ): AgentToolHandler {
            return object : AgentToolHandler {
                override suspend fun run(invocationContext: InvocationContext): Flow<Content?>? {
                    // The `true` argument allows a VFS refresh, so a file created on disk but not
                    // yet known to the VFS can still be found. A missing file yields an empty flow
                    // and skips `onTriggered`, so the planner keeps the conversation.
                    val file = VfsUtil.findFile(Paths.get(args.xmlPath), true) ?: return emptyFlow()
                    onTriggered(file)
                    // This instance serves only this tool call. The callback creates a separate
                    // agent that handles later turns.
                    val agent = MigrateLayoutToComposeAgent(context.project)
                    return agent.run(invocationContext, MigrateLayoutToComposeAgent.createUserPrompt(context.project, file))
                }
            }
        }
    }

    /**
     * Stays null until the migration tool triggers. No shown code resets it, so every later prompt
     * goes to the migrator first.
     */
    private var migrationAgent: MigrateLayoutToComposeAgent? = null

    /**
     * Built lazily because the project's tools are gathered on the first `run` rather than at
     * construction.
     */
    private val plannerAgent: LlmAgent by lazy {
        LlmAgent(
            PROMPT_PROVIDER,
            ToolsProvider.getTools(project).withUiToolsSkillTool() + OpenFileTool(),
            setOf(MigrateLayoutAgentTool { file -> migrationAgent = MigrateLayoutToComposeAgent(project) }),
            autoUpdateHistory = true,
            owner = this,
        )
    }

    override suspend fun run(
        context: InvocationContext,
        prompt: Prompt
    ): Flow<Content?>? {
        // Once a migration has been triggered, the migration agent handles the conversation.
        migrationAgent?.let { agent ->
            agent.run(context, prompt)?.let {
                return it
            }
        }
        // Also reached when the migration agent exists but returns null.
        return plannerAgent.run(context, prompt)
    }

    companion object {
        private val PROMPT_PROVIDER =
            object : PromptProvider {
                override suspend fun prompt(context: InvocationContext): Prompt =
                    SystemPrompt(context.project).defaultAgent {
                        // The system instructions are loaded by key from `PromptManager` each time
                        // a prompt is requested.
                        val plannerPrompt = PromptManager.getInstance().getPrompt("migrate/plan_migration_rules")
                        text(plannerPrompt, emptyList())
                    }
            }

        fun createUserPrompt(project: Project): Prompt {
            val prompt = PromptBuilderImpl(project).apply {
                userMessage { text("Start planning my migration", emptyList()) }
            }.build()
            // The check throws `IllegalStateException` only if some message references files,
            // either through chunk `filesUsed` or user-attached context files, and context sharing
            // is off.
            check(
                prompt.messages.none {
                    it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
                        it is Prompt.ContextMessage && it.files.any { file -> file.attachedByUser }
                } || ContextSharingSettingsProvider.isContextSharingAllowed(project),
            ) { "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context." }
            return prompt
        }
    }
}
