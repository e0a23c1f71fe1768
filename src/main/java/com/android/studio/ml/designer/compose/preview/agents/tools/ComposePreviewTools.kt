/*
 * Provides two agent tools that take a Kotlin file path and a preview function name. The render
 * tool checks that the file exists and is not excluded from AI use, compiles and renders the
 * preview, and attaches the image as a PNG payload next to a text response. Lookup, exclusion and
 * render failures come back as error responses with a status. The lint tool passes its arguments
 * to a separate handler.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.getImageBytes
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolResult
import com.google.studiobot.agentsdk.tools.PayloadProvider
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import java.nio.file.Paths

data class ComposePreviewToolArgs(
  @ToolArgument(description = "The absolute path of the Kotlin file that declares the preview.") val filePath: String,
  @ToolArgument(description = "The name of the @Preview composable function, without its class or package.") val composableName: String,
)

@ToolDescription(
  summary = "Renders a Compose @Preview function of a Kotlin file.",
  instructions = "Call it after changing a composable, with the file's absolute path and the name of a @Preview function that shows the change.",
)
@ToolResult("Whether the preview rendered, or its render errors with stack traces and hints.")
class RenderComposePreviewTool : Tool<ComposePreviewToolArgs> {
  override val name = "render_compose_preview"

  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler = object : ToolHandler, PayloadProvider {
    // Starts null and stays null on any error; it is set only after a successful render.
    override var payload: Any? = null

    override suspend fun handle(): Response {
      val file = VfsUtil.findFile(Paths.get(args.filePath), true)
        ?: return Response.error("File could not be found.", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
      // The exclusion check runs inside a read action, which the platform requires when reading
      // project model data.
      if (readAction { AiExcludeService.getInstance(context.project).isFileExcluded(file) }) {
        return Response.error("File blocked by aiexclude.", Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
      }
      // Example: an error message M with status S reaches the model as "M (S)".
      return when (val result = ComposeRenderer.render(context.project, args.composableName, file, shouldCompileFile = true)) {
        is ComposeRenderer.ComposeRendererResponse.Error ->
          Response.error("${result.errorMessage} (${result.status})", Response.ToolExecutionStatus.ERROR_OCCURRED)
        is ComposeRenderer.ComposeRendererResponse.Success -> {
          // The image is encoded before the result is disposed on the next line. A render without
          // an image leaves the payload null.
          payload = result.renderResult.renderedImage?.let { Blob(getImageBytes(it), MimeType.PNG) }
          result.renderResult.dispose()
          Response.success(result.successMessage)
        }
      }
    }
  }
}

@ToolDescription(
  summary = "Runs visual lint on a Compose @Preview function: renders it on a phone, a foldable, a tablet and a desktop screen and checks the layout.",
  instructions = "Call it with the file's absolute path and the name of the @Preview function to check; fix the issues it lists.",
)
@ToolResult("The numbered list of visual issues found, or \"No issues found\".")
class VisualLintTool : Tool<ComposePreviewToolArgs> {
  override val name = "visual_lint_compose_preview"

  /**
   * All the work happens in the separate handler; this class only names and describes the tool.
   */
  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler = VisualLintToolHandler(context, args)
}
