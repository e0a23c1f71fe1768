package com.google.studiobot.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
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
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class TimelineRulesTest {
  private fun subAgentCall(name: String, vararg steps: Step) = ToolCallStep(name, "{}").apply {
    handler = object : ToolHandler, PayloadProvider {
      override val payload = SubAgentPayload(TrajectoryImpl(name).apply { steps.forEach(::addStep) })

      override suspend fun handle() = Response.success("done")
    }
  }

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun `steps are grouped by position and a sub-agent's steps are nested under its call`() = runComposeUiTest {
    val conversation = ConversationImpl(AgentConfiguration(), newProject())
    (conversation.trajectory as TrajectoryImpl).apply {
      addStep(UserQueryStep("question"))
      addStep(ModelResponseStep("first answer"))
      addStep(subAgentCall("helper", UserQueryStep("sub task"), ModelResponseStep("sub answer")))
      addStep(ModelResponseStep("second answer"))
      addStep(UserQueryStep("follow-up"))
      addStep(subAgentCall("other", ModelResponseStep("last sub answer")))
    }
    val state = TrajectoryUiState(conversation, listOf(conversation), false, ModelPickerUiState("", emptyList(), false))
    setContent { TrajectoryTimeline(newProject(), state, {}) }
    val positions = mapOf(
      "question" to "single", "first answer" to "top", "Tool Call: helper" to "middle", "sub task" to "middle",
      "sub answer" to "middle", "second answer" to "bottom", "follow-up" to "single", "Tool Call: other" to "top",
      "last sub answer" to "bottom",
    )
    for ((text, position) in positions) {
      onNode(hasText(text) and hasAnyAncestor(hasTestTag("trajectory.timeline.content.history.step.$position"))).assertExists()
    }
    val indent = onNodeWithText("sub task").getBoundsInRoot().left - onNodeWithText("question").getBoundsInRoot().left
    assertTrue(indent >= 32.dp, "indent $indent")
  }

  @Test
  fun `the picker lists the enabled providers' models under headers and moves the selection`() {
    val (a1, a2, b1, c1) = listOf("a1", "a2", "b1", "c1").map { id -> ScriptedModel(id) { error("not asked") } }
    val models = TestModels(
      listOf(group("A", a1, a2), group("B", b1, isEnabled = false), group("None"), group("C", c1))
    )
    val viewModel = TrajectoryViewModel(newProject(), CoroutineScope(Dispatchers.Unconfined), models)
    fun picker() = viewModel.state.value.modelPickerState
    fun select(id: String) = viewModel.onEvent(TrajectoryEvent.ModelPicker(ModelPickerEvent.SelectModel(id)))

    assertEquals(
      listOf(
        Header("A"), SelectableModel("a1", "a1", true), SelectableModel("a2", "a2", false), Divider, Header("C"), SelectableModel("c1", "c1", false),
        Divider, ActionItem(PROVIDER_SETTINGS_ACTION, "Model provider settings…"),
      ),
      picker().items,
    )
    assertEquals("a1", picker().currentModelName)
    assertTrue(picker().isVisible)

    select("c1")
    assertSame(c1, models.activeModel)
    assertEquals("c1", picker().currentModelName)
    assertEquals(listOf("c1"), picker().items.filterIsInstance<SelectableModel>().filter { it.isSelected }.map { it.modelId })

    // A disabled provider's model is not offered, so it can't be chosen.
    select("b1")
    assertSame(c1, models.activeModel)

    val flags = listOf("LOCAL_MODELS_ENABLED", "REMOTE_MODELS_ENABLED")
    flags.forEach { System.setProperty(it, "false") }
    try {
      select("a2")
      assertFalse(picker().isVisible)
    } finally {
      flags.forEach(System::clearProperty)
    }
  }
}
