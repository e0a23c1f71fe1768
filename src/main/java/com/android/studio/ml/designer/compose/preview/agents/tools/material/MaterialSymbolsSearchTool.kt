/*
 * Provides an agent tool that answers a described icon request by running a nested LLM agent and
 * returning that agent's text output. createHandler builds a fresh Handler holding the context and
 * arguments for each call. handle chooses the name of the icon-search tool and builds the internal
 * tool set. It then fills a stored prompt template and checks context-sharing permission before
 * running the sub-agent. Finally it joins the sub-agent's text output into a single success
 * response.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.designer.compose.preview.agents.prompts.PromptManager
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.aiplugin.agents.tools.read.ReadFileToolV1
import com.google.aiplugin.agents.tools.search.FindFilesTool

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList

@ToolDescription(
  summary =
    "Searches for a Material Icon matching the description, returning its definition in Kotlin (ImageVector) or XML (VectorDrawable) format.",
  description =
    "This tool uses an internal agent to search for an existing Material Icon in the project that matches the description. " +
      "It searches for existing files matching the description using code search and file find tools. " +
      "If a suitable icon is found, it returns the file path of the existing icon. If not, it fetches the definition from Google Symbols " +
      "in the specified format ('compose' or 'xml'). The returned icon definition (if new) should only be modified by the caller agent to " +
    "fix package names or to insert it into the correct location, not for any other purpose. " +
    "Because this tool can search, there is no need to do searches of material icons before calling it. " +
    "The format argument must be 'compose' for Compose ImageVector or 'xml' for Android Vector Drawable." +
      "The result output should be integrated in the right place in the user application. For Kotlin icons, the resulting icon should be integrated into the right package and following the context of the project. For example, if all the icons are in one file for the module in context, probably the icon should be added there.",
  examples = ["material_symbol_search(query = \"A settings gear icon\", format = \"compose\")", "material_symbol_search(query = \"A home button\", format = \"xml\")"],
)
@ToolResult(
  description =
    "The full absolute file path to the existing icon (if found in project), OR the generated definition (Kotlin or XML content), OR a message stating it was not found.",
)
/**
 * Also used as the key for the prompt template that the handler loads, since both are the same
 * string.
 */
class MaterialSymbolsSearchTool : Tool<MaterialIconSearchArgs> {
  override val name: String = TOOL_NAME

  companion object {
    const val TOOL_NAME = "material_symbol_search"
  }

  // The status text is fixed and ignores the query and format arguments.
  override fun getRunningDisplayText(args: MaterialIconSearchArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.running")
  }

  override fun getCompletedDisplayText(args: MaterialIconSearchArgs): String {
    return SmlBundle.message("sml.studiobot.timeline.agent.tool.materialSymbolSearch.completed")
  }

  override fun createHandler(context: ToolContext, args: MaterialIconSearchArgs): ToolHandler {
    return Handler(context, args)
  }

  // Created once per invocation, so it keeps no state between calls.
  private class Handler(private val context: ToolContext, private val args: MaterialIconSearchArgs) : ToolHandler {

    override suspend fun handle(): Response {
      val project = context.project

      // Null when no provided tool has this name; filterNotNull below then drops it, so the
      // sub-agent runs without code search.
      val codeSearchTool = ToolsProvider.getTools(project).find { it.name == "code_search" }

      val materialIconSearchTool: Tool<*>?
      val materialIconSearchToolName: String
      // In this branch only a tool name reaches the prompt; the null tool object is removed by
      // filterNotNull and never enters the internal tool set.
      if (isUxAiToolkitMcpEnabled(project)) {
        materialIconSearchTool = null
        materialIconSearchToolName =  "icon_search" // the name of the sub mcp tool from ux-ai-toolkit
      } else {
        materialIconSearchTool = FindMaterialSymbolsTool()
        materialIconSearchToolName = materialIconSearchTool.name
      }

      // Initialize Internal Agent
      val internalTools = sequenceOf(
        materialIconSearchTool,
        ReadFileToolV1(),
        FindFilesTool(),
        codeSearchTool,
        DownloadMaterialSymbolTool()
      ).filterNotNull().toSet()
      // toSet removes duplicate tool instances, although each tool here is constructed separately.
      val internalAgent = LlmAgent(tools = internalTools)
      val promptBuilder = PromptBuilderImpl(project)
      val promptName = "material_symbol_search"

      val defaultPrompt = PromptManager.getInstance().getPrompt(
        promptName
      )
      // Substitutions run in order, so a query that itself contains the SEARCH_TOOL or
      // DOWNLOAD_TOOL placeholder text also gets replaced.
      val processedPrompt = defaultPrompt
        .replace("{{FORMAT}}", args.format)
        .replace("{{QUERY}}", args.query)
        .replace("{{SEARCH_TOOL}}", materialIconSearchToolName)
        .replace("{{DOWNLOAD_TOOL}}", "download_material_symbol_tool")
      // An empty list is passed as the files for this text, so this chunk adds no file context.
      promptBuilder.userMessage {
        text(processedPrompt, emptyList())
      }
      val prompt = promptBuilder.build()

      // A prompt that uses files as context may only be sent when context sharing is allowed
      val usedAnyFiles = prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
      // This runs after build and outside the try below, so the exception reaches the caller
      // directly instead of becoming an error response.
      if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        throw IllegalStateException(
          "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
        )
      }

      // The sub-agent runs in a context derived from this invocation rather than in the caller's
      // own context.
      val internalContext = context.invocationContext.makeSubAgentContext()

      // Any failure but cancellation while running the agent or collecting its output becomes an
      // error response that carries the exception message.
      return try {
        // Non-text items in the agent's output flow are discarded, and toList suspends until the
        // flow completes.
        val result = internalAgent.run(internalContext, prompt)
          .filterIsInstance<Content.TextContent>()
          .toList()

        // For example, text items "Found" and "/res/icon.xml" produce "Found\n/res/icon.xml"; no
        // text items produce an empty string, which is still returned as a success.
        val resultText = result.joinToString("\n") { it.text }

        // Return the found path or the generated icon
        Response.success(resultText)

      } catch (e: Throwable) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of being
        // reported as a tool error.
        if (e is CancellationException) throw e
        Response.error("Error running internal agent: ${e.message}", Response.ToolExecutionStatus.ERROR_OCCURRED)
      }
    }
  }
}
