package com.google.studiobot.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.android.studio.ml.bot.ui.compose.components.TrajectoryTimeline
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.Role
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.swing.Swing

/** The agent tool window's jobs, through the timeline and the real view model. */
@OptIn(ExperimentalTestApi::class)
class AgentToolWindowTest {
  private val tags = LayoutTags.Timeline.Content.QueryBox
  private val project = newProject()

  private fun ComposeUiTest.showToolWindow(groups: List<ModelGroup>): TrajectoryViewModel {
    val viewModel = TrajectoryViewModel(project, CoroutineScope(SupervisorJob() + Dispatchers.Swing), TestModels(groups))
    setContent {
      val state by viewModel.state.collectAsState()
      TrajectoryTimeline(project, state, viewModel::onEvent)
    }
    return viewModel
  }

  private fun ComposeUiTest.showToolWindow(model: ScriptedModel) = showToolWindow(listOf(group("Test", model)))

  private fun ComposeUiTest.ask(query: String, withEnter: Boolean = false) {
    onNodeWithTag(tags.textField).performTextInput(query)
    if (withEnter) onNodeWithTag(tags.textField).performKeyInput { pressKey(Key.Enter) } else onNodeWithTag(tags.submitButton).performClick()
  }

  private fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

  /** The top bar's buttons: new conversation, then recent conversations. */
  private fun ComposeUiTest.topBarButtons(title: String) = onAllNodes(hasClickAction() and hasAnySibling(hasText(title)))

  @Test
  fun `a query shows with the model's answer rendered as markdown, below its thought`() = runComposeUiTest {
    val model = ScriptedModel("echo") {
      Message(Role.MODEL, thought = "Plan first", text = "# Plan\n\n1. Read the [docs](https://example.com)\n2. Write **code**\n\n```kotlin\nval answer = 42\n```")
    }
    showToolWindow(model)
    ask("How do I start?", withEnter = true)
    waitForText("val answer = 42")
    // The user step, and the conversation's title in the top bar.
    onAllNodesWithText("How do I start?").assertCountEquals(2)
    onNode(hasText("Plan") and isHeading()).assertExists()
    onNodeWithText("Read the docs").assertExists()
    onNodeWithText("Write code").assertExists()
    onNodeWithText("Kotlin").assertExists()
    onNodeWithText("Thought").performClick()
    onNodeWithText("Plan first").assertExists()
    assertContains(model.systemInstructions.single()!!, project.basePath)
  }

  @Test
  fun `stop cancels the running query`() = runComposeUiTest {
    val cancelled = CompletableDeferred<Unit>()
    val viewModel = showToolWindow(ScriptedModel("slow") { try { awaitCancellation() } finally { cancelled.complete(Unit) } })
    ask("Take your time")
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag(tags.stopButton).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag(tags.submitButton).assertDoesNotExist()
    onNodeWithTag(tags.stopButton).performClick()
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithTag(tags.submitButton).fetchSemanticsNodes().isNotEmpty() }
    assertTrue(cancelled.isCompleted)
    assertFalse(viewModel.state.value.currentConversation!!.isRunning)
  }

  @Test
  fun `tool calls, thoughts and errors show as collapsible blocks`() = runComposeUiTest {
    var calls = 0
    showToolWindow(ScriptedModel("tools") {
      if (calls++ > 0) throw IllegalStateException("quota used up")
      Message(Role.MODEL, thought = "Look at the file first", functionCalls = listOf(FunctionCall("read_file", """{"path":"a.kt"}""")))
    })
    ask("Read a.kt")
    waitForText("Error")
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
    showToolWindow(ScriptedModel("echo") { Message(Role.MODEL, text = "Answer to ${it.last().text}") })
    ask("First question")
    waitForText("Answer to First question")
    topBarButtons("First question")[0].performClick()
    onNodeWithText("Answer to First question").assertDoesNotExist()
    ask("Second question")
    waitForText("Answer to Second question")
    topBarButtons("Second question")[1].performClick()
    onNode(hasText("Second question") and isSelectable()).assertIsSelected()
    onNode(hasText("First question") and isSelectable()).assertIsNotSelected().performClick()
    onNodeWithText("Answer to First question").assertExists()
    topBarButtons("First question").assertCountEquals(2)
  }

  @Test
  fun `the model chosen in the picker answers`() = runComposeUiTest {
    val remote = ScriptedModel("model-a") { Message(Role.MODEL, text = "from model-a") }
    val local = ScriptedModel("model-b") { Message(Role.MODEL, text = "from model-b") }
    showToolWindow(listOf(group("Remote", remote), group("Local", local)))
    onNodeWithTag(tags.modelPickerButton).assert(hasText("model-a")).performClick()
    onNodeWithText("Local").assertExists()
    onNode(hasText("model-a") and isSelectable()).assertIsSelected()
    onNode(hasText("model-b") and isSelectable()).performClick()
    onNodeWithTag(tags.modelPickerButton).assert(hasText("model-b"))
    ask("Who answers?")
    waitForText("from model-b")
  }
}
