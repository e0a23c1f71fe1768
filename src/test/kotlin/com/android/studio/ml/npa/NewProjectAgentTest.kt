/*
 * Tests the new-project agent: starting it from a prompt and images, the wizard's entry panel, the
 * plan tools, plan markdown, and directory listing. ScriptedModel returns its replies in order and
 * records every request. This lets a test script the tool calls the agent makes and also inspect
 * the context that was sent. The plan-tool tests build PlanTools over a project in the temporary
 * directory, preset a plan with one step per status, and call the tools directly.
 */
package com.android.studio.ml.npa

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.android.studio.ml.npa.entry.AiListCell
import com.android.studio.ml.npa.entry.AiProjectEntryModel
import com.android.studio.ml.npa.entry.AiRightPanel
import com.android.studio.ml.npa.entry.npaExamplePrompts
import com.android.tools.adtui.compose.StudioTheme
import com.android.tools.idea.npw.project.NewProjectWizard
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanView
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import com.android.studio.ml.npa.plan.PlanStep
import com.android.studio.ml.npa.plan.ProjectPlan
import com.android.studio.ml.npa.plan.TaskStatus
import com.android.studio.ml.npa.tools.PlanTools
import com.android.tools.idea.studiobot.AiExcludeService
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.studiobot.MimeType
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.google.aiplugin.agents.tools.plan.PlanStep as UiPlanStep
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class NewProjectAgentTest {
  /**
   * A new temporary directory per test instance serves as the project root.
   */
  private val dir = Files.createTempDirectory("npa")

  /**
   * Parent directories are created first, and the path is returned so callers can turn it into a
   * File.
   */
  private fun write(path: String, text: String = "") = dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

  /**
   * Returns replies first to last; a request beyond the scripted replies throws from removeAt.
   */
  private class ScriptedModel(vararg replies: Message) : ModelApi {
    override val id = "scripted"
    val replies = replies.toMutableList()
    val requests = mutableListOf<List<Message>>()
    override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message {
      requests += contents
      return replies.removeAt(0)
    }
  }

  /**
   * A model message that holds a single function call, with its arguments as a JSON string.
   */
  private fun call(name: String, args: String) = Message(Role.MODEL, functionCalls = listOf(FunctionCall(name, args)))

  /**
   * Ids and descriptions come from the index, so three statuses give steps 0, 1 and 2.
   */
  private fun planTools(vararg statuses: TaskStatus) = PlanTools(InvocationContext(ProjectManager.open(dir), ScriptedModel())).apply {
    currentPlan = ProjectPlan("app", "", statuses.mapIndexed { i, s -> PlanStep("$i", "step $i", s) })
  }

  @Test
  fun finishStartsTheAgentWithContextImagesAndPlanTools() {
    write("settings.gradle.kts", "rootProject.name = \"Notes\"")
    // A build output folder, a file that is only named build, and a file listed in .aiexclude:
    // only the second may appear in the context.
    write("build/out.txt")
    write("app/build", "a file named build")
    write("app/secret.txt")
    write(".aiexclude", "secret.txt")
    // The scripted turn saves two steps with a brief, then completes step 1, then ends with text.
    val model = ScriptedModel(
      call("save_plan_steps", """{"steps": ["{\"id\":\"1\",\"description\":\"a\"}", "{\"id\":\"2\",\"description\":\"b\"}"], "project_brief": "**Data**\n :\nRoom"}"""),
      call("update_task", """{"task_id": "1", "status": "completed", "detailed_updates": "done"}"""),
      Message(Role.MODEL, text = "On it."),
    )
    // The image has the two bytes 1 and 2 as a PNG, and the runBlocking scope serves as the
    // agent's scope.
    val project = runBlocking { startNewProjectAgent(dir, "A notes app", listOf(Blob(byteArrayOf(1, 2), MimeType.PNG)), model, this) }

    val first = model.requests.first()
    // Every message except the last makes up the context text; the last message carries the image
    // blob.
    val context = first.dropLast(1).joinToString("\n") { it.text.orEmpty() }
    assertContains(context, "\napp/build\n")
    assertFalse("build/" in context || "secret" in context)
    assertContains(context, "rootProject.name = \"Notes\"")
    assertContains(context, "image uri:  file://$dir/input_images/image_0.png")
    assertEquals(listOf(1, 2), first.last().blobs.single().data.map { it.toInt() })

    val conversation = ConversationManager.getInstance(project).conversations.single()
    // The status of the final update_task call names step 2 as the next task.
    val update = conversation.trajectory.timelineSteps.filterIsInstance<ToolCallStep>().last().response!!.status!!
    assertContains(update, "\"id\":\"2\"")
    val plan = ProjectPlan.fromMarkdown(Files.readString(dir.resolve(".agent/plan.md")))!!
    // The newline before the colon is dropped, so "**Data**", newline, " :" is stored as
    // "**Data**:".
    assertEquals("**Data**:\nRoom", plan.projectBrief)
    // Completing step 1 moves step 2 into progress.
    assertEquals(listOf(TaskStatus.COMPLETED, TaskStatus.IN_PROGRESS), plan.steps.map { it.status })
    assertEquals("plan.md", Files.readString(dir.resolve(".agent/.aiexclude")))
    // The memory file mentions the project plan exactly once.
    assertEquals(1, Regex("Project plan").findAll(Files.readString(dir.resolve(".agent/memory.json"))).count())
    // The UI plan for the conversation shows the same statuses as DONE and ONGOING.
    assertEquals(listOf(PlanStepState.DONE, PlanStepState.ONGOING), PlanManager.getPlan(conversation.id)!!.steps.map { it.state })
    // Runs the queued Swing events so that the editor opened on the event thread can be seen.
    SwingUtilities.invokeAndWait {}
    assertEquals("plan.md", FileEditorManager.getInstance(project).openFiles.last().name)
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun entryTakesPromptsPastedImagesAndShowsTheLoginPageWithoutModels() = runComposeUiTest {
    val entry = AiProjectEntryModel()
    // Compose state, so setting it to false later recomposes the panel into the login page.
    var hasModel by mutableStateOf(true)
    // Registers a one-step plan under the id s for PlanView to show.
    PlanManager.addPlan("s", Plan(listOf(UiPlanStep("1", "Set up", PlanStepState.DONE))))
    setContent {
      val scope = rememberCoroutineScope()
      StudioTheme {
        Column {
          AiListCell(isSelected = true, isFocused = true)
          PlanView("s")
          AiRightPanel(entry, scope, hasModel, hasModel, { NewProjectWizard.attachImages(entry, scope) }, { entry.imageAttachments.removeAt(it) }, { entry.isShowingTip = false })
        }
      }
    }
    onNodeWithText("Create with AI…").assertExists()
    onNodeWithText("✓ 1. Set up").assertExists()
    onNodeWithTag("trajectory.timeline.content.queryBox.modelPickerButton").assertExists()
    // Clicking an example title fills the text field with that example's prompt.
    onNodeWithText(npaExamplePrompts[1].title).performClick()
    assertEquals(npaExamplePrompts[1].prompt, entry.textFieldState.text.toString())

    // Puts a 4x4 image on the clipboard so that Ctrl+V in the text area attaches it.
    CopyPasteManager.getInstance().setContents(object : Transferable {
      override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
      override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
      override fun getTransferData(flavor: DataFlavor) = BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB)
    })
    onNodeWithTag("ChooseAndroidProjectStep.rightPanel.geminiTextArea").performClick()
      .performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.V) } }
    waitUntil { entry.imageAttachments.size == 1 }
    // Pasting an image leaves the prompt text as it was.
    assertEquals(npaExamplePrompts[1].prompt, entry.textFieldState.text.toString())
    onNodeWithTag("removeImageAttachment").performClick()
    assertTrue(entry.imageAttachments.isEmpty())
    // The chooser returns a PNG file and a text file, and only one attachment results.
    NewProjectWizard.testChosenImages = listOf(write("shot.png", "png").toFile(), write("notes.txt").toFile())
    onNodeWithContentDescription("Attach image").performClick()
    waitUntil { entry.imageAttachments.size == 1 }
    onNodeWithTag("removeImageAttachment").assertExists()

    // The clickable node beside the banana text closes the tip.
    onNode(hasClickAction() and hasAnySibling(hasText("🍌"))).performClick()
    assertFalse(entry.isShowingTip)
    hasModel = false
    onNodeWithTag("ChooseAndroidProjectStep.rightPanel.geminiLogin").assertExists()
  }

  @Test
  fun nextTaskReportsBlockedStepsAndKeepsTheOneInProgress() {
    // Step 0 is blocked, so step 1 is picked, step 0 is reported as blocked before it, and step 1
    // is put in progress.
    val tools = planTools(TaskStatus.BLOCKED, TaskStatus.PENDING, TaskStatus.PENDING)
    val first = tools.getNextTask().status!!
    assertContains(first, "\"nextTask\":{\"id\":\"1\"")
    assertContains(first, "\"blockedBefore\":[{\"id\":\"0\"")
    assertEquals(TaskStatus.IN_PROGRESS, tools.currentPlan.steps[1].status)
    // Step 1 set back to pending stays so; step 2 is started out of order: it is the task to go on with, and not reported beside itself.
    tools.updateTask("1", TaskStatus.PENDING, "")
    assertEquals(TaskStatus.PENDING, tools.currentPlan.steps[1].status)
    tools.currentPlan.steps[2].status = TaskStatus.IN_PROGRESS
    val next = tools.getNextTask().status!!
    assertContains(next, "\"nextTask\":{\"id\":\"2\"")
    assertFalse("alsoInProgress" in next)
    tools.currentPlan.steps.forEach { it.status = TaskStatus.COMPLETED }
    // With every step completed, no next task remains.
    assertEquals("All tasks are complete!", tools.getNextTask().status)
  }

  @Test
  fun savedStepsKeepTrackedTimeByIdAndOneBadStepRejectsAll() {
    val tools = planTools(TaskStatus.IN_PROGRESS)
    // The step has 5 s tracked and was started 2 s ago, so completing it should total about 7 s;
    // up to 9 s is allowed for a slow run.
    tools.currentPlan.steps[0].apply { durationMillis = 5000; startTimeMillis = System.currentTimeMillis() - 2000 }
    tools.updateTask("0", TaskStatus.COMPLETED, "")
    val tracked = tools.currentPlan.steps[0].durationMillis!!
    assertTrue(tracked in 7000..9000)
    // One unparsable step rejects the whole list, and the plan keeps only step 0.
    assertEquals(Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL, tools.savePlanSteps(listOf("""{"id": "9", "description": "x"}""", "not json")).executionStatus)
    assertEquals(listOf("0"), tools.currentPlan.steps.map { it.id })
    // A saved step with an existing id keeps its tracked time, while a new id starts with none.
    tools.savePlanSteps(listOf("""{"id": "0", "description": "again"}""", """{"id": "1", "description": "new"}"""))
    assertEquals(listOf(tracked, null), tools.currentPlan.steps.map { it.durationMillis })
    // The user's edit of plan.md is read back by reload.
    val planFile = dir.resolve(".agent/plan.md")
    Files.writeString(planFile, Files.readString(planFile).replace("again", "edited"))
    assertTrue(tools.reloadPlan().isSuccess)
    assertEquals("edited", tools.currentPlan.steps[0].description)
    // Writing a plan with no steps makes reload fail, as fromMarkdown gives null for a plan
    // without steps.
    Files.writeString(planFile, ProjectPlan("app", "", emptyList()).markdown)
    assertFalse(tools.reloadPlan().isSuccess)
  }

  @Test
  fun planMarkdownRoundTrips() {
    // The title, a description and the details span several lines, which the round trip must keep.
    val plan = ProjectPlan("Notes\nwith tags", "## Screens\n- list", listOf(
      PlanStep("1", "Set up\nGradle", TaskStatus.COMPLETED, 1200, null, "Done:\n  wrote files"),
      PlanStep("2", "Screens", TaskStatus.BLOCKED, null, 42, null),
    ))
    assertEquals(plan.markdown, ProjectPlan.fromMarkdown(plan.markdown)!!.markdown)
    assertNull(ProjectPlan.fromMarkdown("# Notes\nno steps"))
    // An unknown status name makes the parse fail.
    assertNull(ProjectPlan.fromMarkdown(plan.markdown.replace("BLOCKED", "LATER")))
  }

  @Test
  fun directoryListingStopsAtItsDepth() {
    write("app/src/Main.kt")
    val root = LocalFileSystem.getInstance().findFileByNioFile(dir)!!
    // Depth 1 lists only top-level entries, with a trailing slash on directories, and does not
    // descend into app.
    assertEquals("app/\n", StringBuilder().also { listDirectory(root, root, 1, it, AiExcludeService.getInstance(ProjectManager.open(dir))) }.toString())
  }
}
