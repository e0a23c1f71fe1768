/*
 * Drives the agent tool window with Compose UI tests: asking queries, stopping a run, expanding
 * tool, thought and error blocks, switching conversations, choosing a model, grouping timeline
 * steps and building the model picker state. Most tests open the window with scripted models
 * grouped by provider, type a query through ask and wait for text to appear before checking nodes.
 * The timeline test renders TrajectoryTimeline alone from a trajectory built by hand. The picker
 * test drives TrajectoryViewModel with events on an unconfined scope, so state updates are visible
 * at once. The query box tags in tags locate the submit, stop and model picker buttons.
 */
package com.google.studiobot.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.TrajectoryTimeline
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.ToolHandler
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationImpl
import com.google.studiobot.agentsdk.tools.PayloadProvider
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.ModelPickerItemUiState.ActionItem
import com.google.studiobot.ui.ModelPickerItemUiState.Divider
import com.google.studiobot.ui.ModelPickerItemUiState.Header
import com.google.studiobot.ui.ModelPickerItemUiState.SelectableModel
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation

@OptIn(ExperimentalTestApi::class)
class AgentToolWindowTest {
  private val tags = LayoutTags.Timeline.Content.QueryBox
  private val project = newProject()

  private fun ComposeUiTest.showToolWindow(model: ScriptedModel) = showToolWindow(project, listOf(group("Test", model)))

  /** New conversation, then recent conversations. */
  private fun ComposeUiTest.topBarButtons(title: String) = onAllNodes(hasClickAction() and hasAnySibling(hasText(title)))

  @Test
  fun `a query shows with the model's answer rendered as markdown`() = runComposeUiTest {
    // The answer holds a heading, a link, a numbered list and a fenced Kotlin block. The test
    // expects a heading node, the link shown by its text and a Kotlin label on the code block.
    val model = ScriptedModel { say("# Plan\n\n1. Read the [docs](https://example.com)\n\n```kotlin\nval answer = 42\n```") }
    showToolWindow(model)
    ask("How do I start?", withEnter = true)
    waitForText("val answer = 42")
    // The user step, and the title in the top bar.
    onAllNodesWithText("How do I start?").assertCountEquals(2)
    onNode(hasText("Plan") and isHeading()).assertExists()
    onNodeWithText("Read the docs").assertExists()
    onNodeWithText("Kotlin").assertExists()
    // The system prompt sent to the model must include the project's base path.
    assertContains(model.requests.single().system!!, project.basePath)
  }

  @Test
  fun `stop cancels the running query`() = runComposeUiTest {
    val cancelled = CompletableDeferred<Unit>()
    // The model suspends until cancelled and completes cancelled from finally, which shows that
    // the stop button reached the model call.
    val viewModel = showToolWindow(ScriptedModel("slow") { try { awaitCancellation() } finally { cancelled.complete(Unit) } })
    ask("Take your time")
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag(tags.stopButton).fetchSemanticsNodes().isNotEmpty() }
    // While a query runs, the stop button takes the place of the submit button.
    onNodeWithTag(tags.submitButton).assertDoesNotExist()
    onNodeWithTag(tags.stopButton).performClick()
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag(tags.submitButton).fetchSemanticsNodes().isNotEmpty() }
    assertTrue(cancelled.isCompleted)
    assertFalse(viewModel.state.value.currentConversation!!.isRunning)
  }

  @Test
  fun `tool calls, thoughts and errors show as collapsible blocks`() = runComposeUiTest {
    var calls = 0
    showToolWindow(ScriptedModel {
      if (calls++ > 0) throw IllegalStateException("quota used up")
      // The first turn requests read_file along with a thought; the second turn throws, which
      // produces the error block.
      call("read_file", """{"path":"a.kt"}""").copy(thought = "Look at the file first")
    })
    ask("Read a.kt")
    waitForText("Error")
    // A tool call's arguments stay hidden until its header is clicked.
    onNodeWithText("""Arguments: {"path":"a.kt"}""").assertDoesNotExist()
    onNodeWithText("Tool Call: read_file").performClick()
    onNodeWithText("""Arguments: {"path":"a.kt"}""").assertExists()
    onNodeWithText("Thought").performClick()
    onNodeWithText("Look at the file first").assertExists()
    onNodeWithText("Error").performClick()
    onNodeWithText("The model could not answer: quota used up").assertExists()
  }

  @Test
  fun `new conversations are listed in the recent conversations popup`() = runComposeUiTest {
    showToolWindow(ScriptedModel { say("Answer to ${it.last().text}") })
    ask("First question")
    waitForText("Answer to First question")
    // Starting a new conversation clears the timeline, so the first answer disappears.
    topBarButtons("First question")[0].performClick()
    onNodeWithText("Answer to First question").assertDoesNotExist()
    ask("Second question")
    waitForText("Answer to Second question")
    // The recent list marks the current conversation as selected. Choosing the first conversation
    // brings back its answer and title.
    topBarButtons("Second question")[1].performClick()
    onNode(hasText("Second question") and isSelectable()).assertIsSelected()
    onNode(hasText("First question") and isSelectable()).assertIsNotSelected().performClick()
    onNodeWithText("Answer to First question").assertExists()
    // Both top bar buttons appear again beside the restored title.
    topBarButtons("First question").assertCountEquals(2)
  }

  @Test
  fun `the model chosen in the picker answers`() = runComposeUiTest {
    // Each model answers with its own id, so the reply shows which model was used.
    val (a, b) = listOf("model-a", "model-b").map { ScriptedModel(it) { _ -> say("from $it") } }
    showToolWindow(project, listOf(group("Remote", a), group("Local", b)))
    // The first group's model is selected before any choice is made.
    onNodeWithTag(tags.modelPickerButton).assert(hasText("model-a")).performClick()
    onNode(hasText("model-b") and isSelectable()).performClick()
    onNodeWithTag(tags.modelPickerButton).assert(hasText("model-b"))
    ask("Who answers?")
    waitForText("from model-b")
  }

  /**
   * Builds a tool call step whose handler also provides a SubAgentPayload with its own trajectory,
   * which the timeline nests under the call.
   */
  private fun subAgentCall(name: String, vararg steps: Step) = ToolCallStep(name, "{}").apply {
    handler = object : ToolHandler, PayloadProvider {
      override val payload = SubAgentPayload(TrajectoryImpl(name).apply { steps.forEach(::addStep) })

      override suspend fun handle() = Response.success("done")
    }
  }

  @Test
  fun `steps are grouped by position and a sub-agent's steps are nested under its call`() = runComposeUiTest {
    val conversation = ConversationImpl(AgentConfiguration(), project)
    (conversation.trajectory as TrajectoryImpl).apply {
      addStep(UserQueryStep("question"))
      addStep(subAgentCall("helper", UserQueryStep("sub task")))
      addStep(subAgentCall("other", ModelResponseStep("last sub answer")))
    }
    // Builds the UI state directly, with an empty model picker, so the timeline renders without a
    // view model.
    val state = TrajectoryUiState(conversation, listOf(conversation), false, ModelPickerUiState("", emptyList(), false))
    setContent { TrajectoryTimeline(project, state, {}) }
    // The expected positions follow the flattened sequence. The lone query is single and the
    // helper call is top. The nested steps and the next call are middle, and the last nested step
    // is bottom.
    val positions = mapOf(
      "question" to "single", "Tool Call: helper" to "top", "sub task" to "middle", "Tool Call: other" to "middle", "last sub answer" to "bottom",
    )
    for ((text, position) in positions) {
      onNode(hasText(text) and hasAnyAncestor(hasTestTag("trajectory.timeline.content.history.step.$position"))).assertExists()
    }
    val indent = onNodeWithText("sub task").getBoundsInRoot().left - onNodeWithText("question").getBoundsInRoot().left
    // Nested steps must sit at least 32 dp to the right of top-level steps.
    assertTrue(indent >= 32.dp, "indent $indent")
  }

  @Test
  fun `the picker lists the enabled providers' models under headers and moves the selection`() {
    val (a1, b1, c1) = listOf("a1", "b1", "c1").map { id -> ScriptedModel(id) { error("not asked") } }
    // B is disabled and None has no models, so only A and C get headers. Each is followed by a
    // divider, and the settings action comes last.
    val models = TestModels(listOf(group("A", a1), group("B", b1, isEnabled = false), group("None"), group("C", c1)))
    val viewModel = TrajectoryViewModel(project, CoroutineScope(Dispatchers.Unconfined), models)
    fun picker() = viewModel.state.value.modelPickerState
    fun select(id: String) = viewModel.onEvent(TrajectoryEvent.ModelPicker(ModelPickerEvent.SelectModel(id)))

    select("c1")
    // A disabled provider's model is not offered, so it can't be chosen.
    select("b1")
    // The earlier choice of c1 survives the attempt to pick b1.
    assertSame(c1, models.activeModel)
    assertEquals(
      listOf(Header("A"), SelectableModel("a1", "a1", false), Divider, Header("C"), SelectableModel("c1", "c1", true), Divider, ActionItem(PROVIDER_SETTINGS_ACTION, "Model provider settings…")),
      picker().items,
    )
    assertEquals("c1", picker().currentModelName)
    assertTrue(picker().isVisible)

    // Turning off both local and remote models hides the picker, even right after a model is
    // selected.
    val flags = listOf("LOCAL_MODELS_ENABLED", "REMOTE_MODELS_ENABLED")
    flags.forEach { System.setProperty(it, "false") }
    try {
      select("a1")
      assertFalse(picker().isVisible)
    } finally {
      flags.forEach(System::clearProperty)
    }
  }
}
