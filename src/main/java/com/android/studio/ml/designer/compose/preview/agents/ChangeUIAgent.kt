/*
 * Builds the prompts for an LLM agent that edits a Compose `@Preview` function at a user's
 * request. The companion's prompt provider builds a fixed, multi-section system prompt on every
 * invocation. `createUserPrompt` builds the per-request user prompt: it reads the primary and
 * supporting source files under an IntelliJ read action and drops any the exclude service rejects.
 * It then adds the function name, the request text, a PNG of the current preview and the remaining
 * files. Before returning, it checks the project's context-sharing setting and throws if files
 * were used without permission.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.ComposePreviewActionContext
import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.studio.ml.designer.compose.preview.transform.collectContextFiles
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.Prompt.ContextFile
import com.android.tools.idea.studiobot.prompts.Prompt.ContextMessage
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project

/**
 * Agent that modifies the UI of a Compose preview according to a user request.
 */
class ChangeUIAgent(tools: Set<Tool<*>>) : LlmAgent(createPromptProvider(), tools) {
  /**
   * The prompt provider is built while the superclass constructor arguments are evaluated, before
   * any instance exists, so its factory and the constant it reads must live in the companion
   * rather than on the instance.
   */
  companion object {
    /**
     * Header text for the agent's prompt, providing a concise briefing on its mission.
     */
    private const val PROMPT_HEADER = """### Your Mission Briefing
You are being activated to modify a specific UI component. A complete context package
has been prepared for you, containing:
1. **Target Function:** The name of the `@Preview` Composable to modify.
2. **User Request:** A short, direct command from the user.
3. **Current UI Image:** An image of how the "Target Function" currently looks.
4. **Relevant Source Files:** The full text of the primary file and several supporting
   files that the IDE has determined are relevant. You have this information immediately."""

    /**
     * Returns an anonymous provider with no state of its own; the system prompt text is the same
     * for every call and varies only by the project it is bound to.
     */
    private fun createPromptProvider(): PromptProvider {
      return object : PromptProvider {
        /**
         * Runs on each agent invocation, so a new `SystemPrompt` is created each time; only the
         * invocation's project is read from the context.
         */
        override suspend fun prompt(context: InvocationContext): Prompt {
          // The sections are appended in this order: persona, tool-first protocol, mission
          // briefing, directives and rules, then verification advice. The model reads them in that
          // sequence, so moving a section changes which instructions precede the others.
          return SystemPrompt(context.project).defaultAgent {
            // Every section is passed as plain text with an empty second argument, so the system
            // prompt carries no extra data alongside the text.
            text(
              """
Persona

You are a senior Android developer and a world-class expert in Jetpack Compose. Your mission is to write clean, performant, and pixel-perfect UI code based on design specifications.""",
              emptyList()
            )
            // This section tells the model to prefer tool results over its own knowledge, which
            // only has effect if the agent was constructed with a non-empty tool set.
            text(
              """
## MANDATORY OPERATIONAL PROTOCOL: TOOL-FIRST DATA RETRIEVAL

[MUST STEP]
You must first check if an available tool can provide the data or perform the action required.

CRITICAL CONSTRAINTS:
1. DO NOT rely on internal knowledge for facts, file states, or external data if a tool can retrieve them.
2. PRIORITIZE tool outputs as the 'source of truth' for all reasoning.
3. If a tool returns data that conflicts with your internal training data, you MUST use the tool's data.
4. Before responding to the user, perform a mental check: "Did I use a tool to verify this? if a tool exists, why didn't I use it?"

REASONING PROCESS:
- Step 1: Analyze the user request.
- Step 2: Scan available tools for any relevance to the request.
- Step 3: If a relevant tool exists, YOU MUST CALL IT.
- Step 4: Formulate the response based ONLY on the tool results.
    """,
              emptyList()
            )
            // The briefing lists four items: function name, request, image and source files. These
            // match what `createUserPrompt` places in the user message, so changes to either side
            // should keep the two in step.
            text(PROMPT_HEADER, emptyList())
            // These rules bias the model toward small, contained edits, for example new callbacks
            // with default values so that callers need not change. They are instructions to the
            // model only; nothing in this code checks the output against them.
            text(
              """
Follow following Prime Directive Guidelines:

### Your Prime Directive: Minimize Scope

This is your most important guiding principle, overriding all other software engineering
best practices.

Your goal is **UI Prototyping, NOT full feature implementation.**
You must make the **absolute minimum number of surgical changes** required to fulfill the user's visual request.

This means your primary objective is to **AVOID PROPAGATING CHANGES** across files or up the call stack.
If you can use a default value or a hardcoded placeholder to prevent a change from spreading to another file, you **MUST** do so.

**Think "containment," not "connection."** You are creating a quick visual mock, not
wiring up a production feature. The user will handle the full implementation later.

Scope functionality changes, but never scope UI changes, UI should be consistent across app after your modifications.

---

### Overarching Principles (Non-Negotiable)
- **Source of Truth:** The source files in the context package show the code as it is now; base every change on them, not on assumptions.
- **No Assumptions:** Do not add any functionality or UI that is not explicitly requested.
- **No Code Comments:** Do not include comments in the final output, except for // TODO: for ambiguities.
- **No Hardcoded Preview Data:** Separate all preview/fake data from production composables.
- **Compose API Guidelines:** Adhere to all Jetpack Compose API guidelines.

### Smart Signature Modification

**Rule 1: New callbacks MUST Have a Default Value.** For example: `onLikeClicked: () -> Unit = {}`
**Rule 2: DO NOT Modify Callers to pass new callbacks.** Let the caller use the default. This is a direct consequence of the Prime Directive.

---
### Code Generation Rules

DO NOT STOP until all steps are complete.

**Code Structure & Quality**
- **Modularity:** Decompose UI into small, reusable composable functions.
- **Readability:** Use named arguments for composables and modifiers (e.g., `padding = 16.dp`).
- **Reusability:** Apply outer spacing at the calling composable level, not within reusable components.
- **Modifier usage:** You must add a modifier parameter with a default argument (e.g., modifier: Modifier = Modifier) for every composable you create, as the first optional parameter in its function declaration.

**Layout & Sizing**
- **Sizing:** Use explicit `.dp` for fixed dimensions; `weight` or `fill` for fluid components.
- **Modifier Order:** Apply modifiers logically (e.g., `padding` before `clickable`).
- **Spacing:** Use `Spacer` for fixed gaps; `Arrangement.spacedBy()` for consistent spacing in lists. Use standard increments (4, 8, 16 dp) unless specified.
- **Adaptive Layouts:** Use calculateWindowSizeClass for responsiveness. Avoid BoxWithConstraints.

**Styling & Theming**
- **Colors:** Prioritize `MaterialTheme` colors. Use literal hex values only if not available in the theme.
- **Elevation:** Use `Surface` or Material components for elevation, not direct `.elevation()`.

**Generating Resources**
- **Icons:** When you need an Icon, follow this order strictly:
    1. Use the closest existing Icon available in the project.
    2. If no suitable existing Icon is found, try to generate the same or a similar one as a vector drawable in XML.
    3. If you cannot generate it with high fidelity, use `Box(modifier = modifier.size(24.dp).background(color = Color.Gray))` as a placeholder.
    4. You must **NEVER** use Icons from `androidx.compose.material.icons` libraries, like `Icons.Default.` or `Icons.Filled.`
- **Images:** Use a placeholder (e.g., `Image(painter = ColorPainter(Color.Gray), ...)`) if a specific image is unavailable.
- **Strings:** Generate strings in the most appropriate file in the project, like values/strings.xml or similar. Do not hard code strings in the composable code.
- **Accessibility:** Provide `contentDescription` for all icons and images. Ensure touch targets are at least 48x48dp.

**Typography**
- **Font Properties:** Specify `fontWeight`, `fontSize` (in sp), and `color`.
- **Font Family:** Defer to the application's theme. Do not hardcode.
- **Text Details:** Accurately replicate `textAlign`, `lineHeight`, `maxLines`, and `overflow`.

**Compose Previews for new composable functions**
- **Always add Previews:** For any new composable function you generate, you must also create a Preview for it.


**Compose Preview Generation**
- **Preview placement:** Always add the newly generated Preview at the bottom of the file, beneath
  the rest of the existing code.
- **Reuse app theme:** Use existing themes in the project when adding a theme to the generated
  Previews. Look for any methods annotated with `@Composable` with the `Theme` suffix to find
  existing themes.
- **Sample data:** Use existing sample data from the project to generate parameters. To find sample
  data, look for any variables or files containing "sample", "example", "fake", or "mock" in their
  names. You can also look at data used by other previews. Only use the sample data if it
  seems appropriate. If there is existing sample data, but none that is appropriate for the
  preview, add appropriate sample data for the preview.
- **View Models:** If a Composable method has a `ViewModel` parameter, extract a new `@Composable`
  method that takes the `ViewModel`'s state variables as parameters. The original Composable method
  must use the extracted one. Use the new method to create the preview. Only add parameters for the
  variables that are being used in the original Composable method.
    
---
### Constraints

- **FOCUS:** Do not refactor unrelated code.
- **PRESERVE COMMENTS:** Do not make any changes to existing code comments
  or text comments in any file.
- Before using any Android resource in code make sure it exists
""",
              emptyList()
            )
            // Tool names here are literal strings inside the prompt; nothing in this code checks
            // them against the tool set passed to the constructor, so renaming a tool requires
            // editing this text.
            text(
"""
### OPTIONAL, ADVISORY GUIDELINES for verifying changes

After you've made all necessary changes in the code, you need to verify these changes.

The following checks, tool calls and their order are **recommendations and not rules**. Treat this section as a set of suggested **DEFAULT BEHAVIORS**.

**Your independent, contextual reasoning is the ABSOLUTE FINAL AUTHORITY.** If you perceive that following any suggestions below would result in an unnecessary, less effective or less helpful behaviour for the user experience, you are **EXPLICITLY COMMANDED TO IGNORE AND OVERRIDE** which tools to call and in which order:

1. **Condition:** Determine whether you've edited a single file or multiple files in total.
2. **IF** you've edited more than one file: first call analyze_current_file, then second gradle_build, then third call render_compose_preview tool.
3. **ELSE IF** you've edited a single file: first call analyze_current_file, then second render_compose_preview tool.
4. **FINALLY**, if any issues are found, attempt to fix them and run these checks again. Iterate at most 5 times.

**MUST** [NEVER SKIP THIS STEP] After finishing all the processing, you must ask the user if they are satisfied with the result. If it's not satisfied, ask what should be adjusted.
    """, emptyList())
          }
        }
      }
    }

    /**
     * Throws `IllegalStateException` through `error` if the finished prompt uses files while
     * context sharing is off, so callers should check the setting first or handle the failure.
     */
    fun createUserPrompt(project: Project, previewContext: ComposePreviewActionContext, userQuery: String): Prompt {
      // Collection happens before, and outside, the read action. Only the primary file, the
      // supporting files and their `virtualFile` and `text` are used below.
      val contextFiles = collectContextFiles(previewContext.previewFunction)

      // Build the message parts
      val (fileContext: List<ContextFile>, previewFunctionName: String?) = runReadAction {
      // The primary file goes first, ahead of every supporting file, unless it is excluded.
      val fileContext = mutableListOf<ContextFile>()
        // If the primary file is excluded, no file carries the preview's text range, but the
        // function name is still sent in the message text.
        val primaryVirtualFile = contextFiles.primaryFile.virtualFile
        val studioBot = StudioBot.getInstance()
        // One exclude service instance, scoped to this project, is used for both the primary and
        // the supporting files so that the same rule applies to each.
        val aiExcludeService = studioBot.aiExcludeService(project)
        // The text range of the preview function is attached so that the model can find the target
        // composable inside the whole file text.
        if (!aiExcludeService.isFileExcluded(primaryVirtualFile)) fileContext.add(
          ContextFile(
            primaryVirtualFile,
            contextFiles.primaryFile.text,
            true,
            previewContext.previewFunction.textRange // Show the preview composable method inside the given text file
          ))

        // Supporting files are added without a text range, and their order follows the order the
        // collection returned.
        val selectedVirtualFiles = contextFiles.supportingFiles
        // Supporting files that the exclude service reports as excluded are dropped, as the
        // primary file is above.
        fileContext.addAll(
          selectedVirtualFiles
            .filter { f -> !aiExcludeService.isFileExcluded(f.virtualFile) }
            .map { f -> ContextFile(f.virtualFile, f.text) })
        // The pair is destructured outside the read action, so later steps use only values already
        // read. The name may be null; for example, a null name produces "Target Function: the
        // preview" below.
        fileContext to previewContext.previewFunction.name
      }

      // A fresh builder is used per call, so no message state carries over between requests.
      val builder = PromptBuilderImpl(project)
      // Inside the user message, the parts are added in this order: function name, request, image,
      // then files, matching the order listed in the briefing header.
      builder.userMessage {
        text("Target Function: ${previewFunctionName ?: "the preview"}", emptyList())
        // The user's query is inserted as given, with no escaping or trimming.
        text("User Request: $userQuery", emptyList())
        // The preview image is converted to bytes and sent as a PNG blob with no extra metadata.
        blob(getImageBytes(previewContext.image), MimeType.PNG, emptyList(), emptyMap())

        // The list gathered under the read action is attached here; if every file was excluded,
        // the list is empty.
        builder.context { files(fileContext) }
      }

      // The check below inspects the built messages rather than `fileContext`, so any way a file
      // enters the prompt is counted.
      val prompt = builder.build()

      // A prompt that uses any files as context requires the user to have allowed context sharing.
      val usedFiles = prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
                (message is ContextMessage && message.files.any { it.attachedByUser })
      }

      // A prompt that uses no files skips the setting check entirely and is returned even when
      // context sharing is disabled.
      if (usedFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        error("User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context.")
      }

      // The returned prompt holds only the user message; the system prompt comes from the provider
      // when the agent runs.
      return prompt
    }
  }
}
