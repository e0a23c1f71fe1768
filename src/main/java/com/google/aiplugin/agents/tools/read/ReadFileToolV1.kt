package com.google.aiplugin.agents.tools.read

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.aiplugin.agents.BasicToolIcon
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.application.readAction
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.readText
import java.nio.file.Paths

data class ReadFileArgs(@ToolArgument(description = "The absolute path of the file to read.") val absolutePath: String)

@ToolDescription(summary = "Reads a text file of the project.")
class ReadFileToolV1 : Tool<ReadFileArgs> {
  override val name = "read_file"
  override val icon = BasicToolIcon.READ

  override fun createHandler(context: ToolContext, args: ReadFileArgs): ToolHandler = ReadFileToolHandlerV1(context, args)
}

class ReadFileToolHandlerV1(private val context: ToolContext, val args: ReadFileArgs) : ToolHandler {
  override suspend fun handle(): Response {
    val file = VfsUtil.findFile(Paths.get(args.absolutePath), true)?.takeIf { !it.isDirectory }
      ?: return Response.error("No file at ${args.absolutePath}.", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    if (readAction { AiExcludeService.getInstance(context.project).isFileExcluded(file) }) {
      return Response.error("File blocked by aiexclude.", Response.ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }
    return Response.success(file.readText())
  }
}
