/*
 * Exercises the read_file tool in three ways: through a scripted agent tool call, through the
 * Compose tool window timeline, and by driving ReadFileToolHandlerV1 directly. Each test works on
 * a fresh project whose base directory holds a three-line notes.txt and a 4x4 PNG. Each test sets
 * the read permission with setReads before reading. The direct tests keep each handler together
 * with its Response. That lets them check both the returned status and the handler's state flow,
 * which ends either as a Read state or as an Error state carrying the same status.
 */
package com.google.aiplugin.agents.tools.read

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.Response.ToolExecutionStatus.*
import com.google.studiobot.agentsdk.permissions.Permissions
import com.google.studiobot.agentsdk.permissions.SharedPermissions.READ_PROJECT_FILE_PERMISSION
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import com.google.studiobot.agentsdk.permissions.SimplePermissionState.*
import com.google.studiobot.ui.ask
import com.google.studiobot.ui.calling
import com.google.studiobot.ui.group
import com.google.studiobot.ui.newProject
import com.google.studiobot.ui.showToolWindow
import com.google.studiobot.ui.toolCalls
import com.google.studiobot.ui.waitForText
import com.intellij.openapi.fileEditor.FileEditorManager
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class ReadFileToolTest {
  private val project = newProject()
  private val dir = File(project.basePath!!)
  /**
   * The trailing newline still gives exactly three lines, so a start line of 4 lies past the end.
   */
  private val notes = File(dir, "notes.txt").apply { writeText("one\ntwo\nthree\n") }
  /**
   * A blank 4x4 RGB image written as PNG gives real image bytes, so the blob can be compared byte
   * for byte and expected to be MimeType.PNG.
   */
  private val image = File(dir, "pic.png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }

  /**
   * APPROVED lets handlers read without prompting, while ASK makes them suspend until onApproval
   * is called.
   */
  private fun setReads(state: SimplePermissionState) = Permissions.getInstance(project).settings.setPermissionState(READ_PROJECT_FILE_PERMISSION, state)

  /**
   * Runs a fresh handler to completion on the calling thread and returns the handler paired with
   * its Response, so tests can inspect both; -1 stands for no start line given.
   */
  private fun read(path: String, startLine: Int = -1) =
    ReadFileToolHandlerV1(project, ReadFileToolV1.Args(path, startLine)).let { it to runBlocking { it.handle() } }

  @Test
  fun `the agent reads a file's lines through read_file`() = runBlocking<Unit> {
    setReads(APPROVED)
    // startLine 2 with endLine 3 picks the last two of three lines, so lines count from 1 and are
    // joined without a trailing newline.
    val step = project.toolCalls(calling("read_file", """{"absolutePath": "$notes", "startLine": 2, "endLine": 3}""")).single()
    assertEquals("two\nthree", step.response!!.status)
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun `the timeline asks to read, previews the image and opens the file from its link`() = runComposeUiTest {
    // One scripted turn makes two read_file calls, first the image and then a path that does not
    // exist, so the timeline shows both a preview and a failure.
    showToolWindow(project, listOf(group("Test", calling("read_file", """{"absolutePath": "$image"}""", """{"absolutePath": "$dir/gone.txt"}"""))))
    ask("look")
    // The test expects an Allow prompt before anything is read.
    waitForText("Allow")
    onNodeWithText("Allow").performClick()
    // Waiting for the second call's failure text ensures both calls have finished before the
    // checks run.
    waitForText("Failed to read")
    onNodeWithText("allowed", substring = true).assertExists()
    onNodeWithContentDescription("pic.png").assertExists()
    // Collapsing the block removes the image preview, but the file name stays as a clickable link.
    onNodeWithContentDescription("Collapse").performClick()
    onNodeWithContentDescription("pic.png").assertDoesNotExist()
    onNodeWithText("pic.png").performClick()
    // Clicking the link must open exactly one editor, and that editor must hold the image.
    assertEquals(image.path, FileEditorManager.getInstance(project).openFiles.single().path)
  }

  @Test
  fun `lines are read whole, by range or from a line on, and an image as a blob`() {
    setReads(APPROVED)
    assertEquals(listOf("one\ntwo\nthree", "two\nthree"), listOf(-1, 2).map { read(notes.path, it).second.status })
    // Starting past the last line (4 of 3) is an error, not an empty read.
    assertEquals(ERROR_OCCURRED, read(notes.path, 4).second.executionStatus)
    // A text read leaves blob null; only the image read fills it.
    assertNull((read(notes.path).first.state.value as ReadFileHandlerState.Read).blob)
    val blob = (read(image.path).first.state.value as ReadFileHandlerState.Read).blob!!
    assertContentEquals(image.readBytes(), blob.data)
    assertEquals(MimeType.PNG, blob.mimeType)
  }

  @Test
  fun `missing, directory, excluded and denied reads fail with their status`() {
    setReads(APPROVED)
    File(dir, ".aiexclude").writeText("notes.txt\n")
    // Three failures in order: a missing file, the project directory itself, and notes.txt, which
    // is now listed in .aiexclude. For each one, the response status must match the status held in
    // the handler's Error state.
    val statuses = listOf("$dir/gone.txt", dir.path, notes.path).map { path ->
      read(path).let { (handler, response) -> response.executionStatus.also { assertEquals(it, (handler.state.value as ReadFileHandlerState.Error).status) } }
    }
    assertEquals(listOf(ERR_FILE_NOT_FOUND, ERROR_OCCURRED, ERR_FILE_BLOCKED_BY_AI_EXCLUDE), statuses)
    setReads(ASK)
    val handler = ReadFileToolHandlerV1(project, ReadFileToolV1.Args(image.path))
    // Under ASK the handler suspends waiting for approval, so it runs on another dispatcher while
    // this thread polls until the approval flow reads ASK.
    val response = CoroutineScope(Dispatchers.Default).async { handler.handle() }
    while (handler.approval.value != ASK) Thread.sleep(10)
    // Declining ends the pending call with ERR_PERMISSION_DENIED and leaves the approval flow at
    // DENIED.
    handler.onApproval(false)
    assertEquals(ERR_PERMISSION_DENIED, runBlocking { response.await() }.executionStatus)
    assertEquals(DENIED, handler.approval.value)
  }
}
