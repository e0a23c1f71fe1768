/*
 * Provides the read_file tool, which gives each call its own handler. The handler checks the path,
 * the .aiexclude rules and the read permission, then returns an image as a blob or a text file's
 * chosen lines. Progress is published through two state flows that a UI can watch: state for the
 * file and approval for the permission prompt. When the settings don't grant the read, the handler
 * suspends until onApproval answers. Each failure becomes an error response, and its status is
 * also placed in state.
 */
package com.google.aiplugin.agents.tools.read

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.aiplugin.agents.tools.ToolFileInfo
import com.google.studiobot.agentsdk.permissions.Permissions
import com.google.studiobot.agentsdk.permissions.SharedPermissions
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import icons.SmlIconsCompose
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

/** A read_file call: before the read, read ([Read.blob] holds an image), failed, or rebuilt from a finished call. */
sealed interface ReadFileHandlerState {
  object Pending : ReadFileHandlerState
  class Read(val fileInfo: ToolFileInfo, val blob: Blob?) : ReadFileHandlerState
  class Error(val status: ToolExecutionStatus) : ReadFileHandlerState
  class Restored(val status: ToolExecutionStatus) : ReadFileHandlerState
}

@ToolDescription(
  summary = "Reads a file: a text file's lines, all or from startLine to endLine (from 1, both included), or an image (PNG, JPEG, WebP).",
  instructions = "Give the file's absolute path; find it with find_files first when you don't know it.",
)
class ReadFileToolV1 : Tool<ReadFileToolV1.Args> {
  override val name = "read_file"

  /**
   * A value of -1 in either bound means no bound. Other values are 1-based and inclusive, and an
   * endLine past the file is cut to the file's length.
   */
  data class Args(
    @ToolArgument("The absolute path of the file.") val absolutePath: String,
    @ToolArgument("The first line to read; -1 reads from the start.", optional = true) val startLine: Int = -1,
    @ToolArgument("The last line to read; -1 reads to the end.", optional = true) val endLine: Int = -1,
  )

  override fun createHandler(context: ToolContext, args: Args) = ReadFileToolHandlerV1(context.project, args)
}

/** The type of an image file with this [extension], or null for another file. */
fun imageMimeType(extension: String?) = when (extension?.lowercase()) {
  "png" -> MimeType.PNG
  "jpg", "jpeg" -> MimeType.JPEG
  "webp" -> MimeType.WEBP
  else -> null
}

/** Reads [args]' file once the permission settings or the user allow it; [approval] is ASK while the user is asked, then the answer. */
class ReadFileToolHandlerV1(val project: Project, val args: ReadFileToolV1.Args) : ToolHandler {
  val state = MutableStateFlow<ReadFileHandlerState>(ReadFileHandlerState.Pending)
  /**
   * This is null until a prompt is needed. It is ASK while waiting, then APPROVED or DENIED.
   */
  val approval = MutableStateFlow<SimplePermissionState?>(null)
  private val answer = CompletableDeferred<Boolean>()

  override val canAutoApprove get() = SimplePermissionState.isApproved(
    Permissions.getInstance(project).settings.getPermissionState(SharedPermissions.READ_PROJECT_FILE_PERMISSION))

  val onFileClick: () -> Unit = {
    LocalFileSystem.getInstance().findFileByPath(args.absolutePath)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
  }

  fun onApproval(allowed: Boolean) {
    // complete returns false once an answer is set, so repeated or late calls leave approval at
    // the first answer.
    if (answer.complete(allowed)) approval.value = if (allowed) SimplePermissionState.APPROVED else SimplePermissionState.DENIED
  }

  /**
   * Successful reads set state inside read, so only failures are copied into state here.
   */
  override suspend fun handle(): Response = read().also { if (!it.isSuccess) state.value = ReadFileHandlerState.Error(it.executionStatus) }

  private suspend fun read(): Response {
    // The checks run in this order: missing path, directory, .aiexclude, then permission. The user
    // is never asked about a file that would be refused anyway.
    val file = LocalFileSystem.getInstance().findFileByPath(args.absolutePath)
      ?: return Response.error("No file ${args.absolutePath}.", ToolExecutionStatus.ERR_FILE_NOT_FOUND)
    if (file.isDirectory) return Response.error("${args.absolutePath} is a directory.", ToolExecutionStatus.ERROR_OCCURRED)
    if (readAction { AiExcludeService.getInstance(project).isFileExcluded(file) }) {
      return Response.error("The file is blocked by .aiexclude.", ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE)
    }
    // Without auto-approval, the call suspends until onApproval. A denial returns
    // ERR_PERMISSION_DENIED without reading the file.
    if (!canAutoApprove) {
      approval.value = SimplePermissionState.ASK
      if (!answer.await()) return Response.error("The user denied the read.", ToolExecutionStatus.ERR_PERMISSION_DENIED)
    }
    val bytes = readAction { file.contentsToByteArray() }
    val info = ToolFileInfo(KeyedIcon(SmlIconsCompose.file))
    // Images skip the line range. The whole file goes into state as a blob, and the response gives
    // only its name, type and size.
    imageMimeType(file.extension)?.let {
      state.value = ReadFileHandlerState.Read(info, Blob(bytes, it))
      return Response.success("The image ${file.name} ($it, ${bytes.size} bytes).")
    }
    // A final line break ends the last line rather than starting another.
    val lines = String(bytes).lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
    val first = if (args.startLine == -1) 1 else args.startLine
    // endLine is clamped to the file's length but startLine is not, so a start past the end fails
    // the check below.
    val last = if (args.endLine == -1) lines.size else minOf(args.endLine, lines.size)
    if (first !in 1..last) return Response.error("No lines $first-$last: the file has ${lines.size}.", ToolExecutionStatus.ERROR_OCCURRED)
    state.value = ReadFileHandlerState.Read(info, null)
    // first and last are 1-based and inclusive, so the 0-based subList runs from first - 1 up to
    // last.
    return Response.success(lines.subList(first - 1, last).joinToString("\n"))
  }
}
