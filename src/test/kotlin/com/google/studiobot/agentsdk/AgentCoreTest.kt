/*
 * Tests the agent core: per-project conversation management, the query loop that alternates model
 * calls and tool calls, error reporting to the model, retry rules, sub-agent hand-off,
 * cancellation and flag lookup. Conversations come from ConversationManager with a default
 * configuration holding a short system prompt and EchoTool. The models are ScriptedModel instances
 * whose lambdas see the message history and that record every request. Most tests run under
 * runTest, so retry delays advance virtual time instead of real time, and then check the
 * conversation's trajectory steps in order.
 */
package com.google.studiobot.agentsdk

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.GeminiUserInfoProviderImpl
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Response.ToolExecutionStatus.ERROR_OCCURRED
import com.google.aiplugin.agents.Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.tools.SubAgentPayload
import com.google.studiobot.agentsdk.trajectory.ContextStep
import com.google.studiobot.agentsdk.trajectory.ErrorStep
import com.google.studiobot.agentsdk.trajectory.FunctionStepImpl
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.SystemStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RetryConfig
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.agents.shouldRetryGenerateContent
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.ui.ScriptedModel
import com.google.studiobot.ui.call
import com.google.studiobot.ui.newProject
import com.google.studiobot.ui.say
import com.google.studiobot.ui.scripted
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Test

class AgentCoreTest {
  private val project = newProject()

  /**
   * text carries a description for the generated function declaration; times has a default, so
   * calls may leave it out.
   */
  data class EchoArgs(@ToolArgument(description = "Text to echo") val text: String, val times: Int = 1)

  /**
   * Repeats text times times; the literal text fail makes the handler throw, so error reporting
   * can be tested.
   */
  private class EchoTool : Tool<EchoArgs> {
    override val name = "echo"
    override fun createHandler(context: ToolContext, args: EchoArgs) = object : ToolHandler {
      override suspend fun handle(): Response =
        if (args.text == "fail") throw IllegalStateException("echo broke") else Response.success(args.text.repeat(args.times))
    }
  }

  private fun conversation(config: AgentConfiguration = AgentConfiguration(systemPrompt = "Be brief.", tools = listOf(EchoTool()))) =
    ConversationManager.getInstance(project).createConversation(config)

  @Test
  fun managerKeepsOneListPerProjectInCreationOrder() {
    val manager = ConversationManager.getInstance(project)
    assertSame(manager, ConversationManager.getInstance(project))
    val first = manager.createConversation(AgentConfiguration())
    val second = manager.createConversation(AgentConfiguration())
    assertEquals(listOf(first, second), manager.conversations)
  }

  @Test
  fun queryRunsTheLoopThroughToolsUntilTheModelAnswers() = runTest {
    val conversation = conversation()
    // Calls echo until the last message is a tool result, then answers once with the echoed output
    // and a thought, which ends the loop.
    val model = ScriptedModel {
      if (it.last().role != Role.TOOL) call("echo", """{"text": "hi", "times": 2}""")
      else Message(Role.MODEL, text = "Done: " + it.last().functionResponses.single().response, thought = "checked")
    }
    // The trailing list supplies context items, which are recorded before the user query.
    conversation.submitUserQuery("say hi", model, RunConfig(), GenerationConfig(), listOf("file A"))

    // Steps 0 to 3 hold the system prompt, the function declarations, the context and the query.
    // The tool call sits at 5, and the thought and the final text at 6 and 7.
    val steps = conversation.trajectory.timelineSteps
    assertEquals("Be brief.", (steps[0] as SystemStep).text)
    // Parameter names keep their declaration order from EchoArgs.
    assertEquals(listOf("text", "times"), (steps[1] as FunctionStepImpl).functions.single().parameters.properties.keys.toList())
    assertEquals("file A", (steps[2] as ContextStep).text)
    assertEquals("say hi", (steps[3] as UserQueryStep).text)
    val toolCall = steps[5] as ToolCallStep
    assertEquals("""{"text": "hi", "times": 2}""", toolCall.args)
    assertEquals("hihi", toolCall.response?.status)
    assertEquals("checked", (steps[6] as ModelResponseStep).thought)
    assertEquals("Done: hihi", (steps[7] as ModelResponseStep).text)
    assertFalse(conversation.isRunning)

    // A second query must not add another system step. The next request still begins with the
    // first query's context and text, so the history carries over.
    conversation.submitUserQuery("more", model, RunConfig(), GenerationConfig())
    assertEquals(1, conversation.trajectory.timelineSteps.count { it is SystemStep })
    assertEquals(listOf("file A", "say hi"), model.requests.last().contents.take(2).map { it.text })
  }

  @Test
  fun failingOrUnknownToolsAreReportedBackToTheModel() = runTest {
    // Three scripted calls: one whose tool throws, one with an unknown tool name, and echo without
    // its required text.
    val model = scripted(call("echo", """{"text": "fail"}"""), call("nope", "{}"), call("echo", "{}"))
    val conversation = conversation()
    conversation.submitUserQuery("q", model, RunConfig(), GenerationConfig())

    val responses = conversation.trajectory.timelineSteps.filterIsInstance<ToolCallStep>().map { it.response!! }
    // A throwing handler maps to ERROR_OCCURRED, while an unknown tool and a missing argument both
    // count as MALFORMATTED_TOOL_CALL.
    assertEquals(listOf(ERROR_OCCURRED, MALFORMATTED_TOOL_CALL, MALFORMATTED_TOOL_CALL), responses.map { it.executionStatus })
    // The exception message reaches the model inside the function response of the next request.
    assertTrue("echo broke" in model.requests[1].contents.last().functionResponses.single().response)
  }

  @Test
  fun retryLimitsAndDelaysFollowTheStatus() = runTest {
    val config = RunConfig()
    suspend fun retries(status: Status, attempt: Long) = config.shouldRetryGenerateContent(StatusRuntimeException(status), attempt)
    // With the default config, UNAVAILABLE is retried at attempt 2 but not at 3. PERMISSION_DENIED
    // and exceptions without a status are not retried even at attempt 0.
    assertTrue(retries(Status.UNAVAILABLE, 2))
    assertFalse(retries(Status.UNAVAILABLE, 3))
    assertFalse(retries(Status.PERMISSION_DENIED, 0))
    assertFalse(config.shouldRetryGenerateContent(IllegalStateException(), 0))

    // Virtual time measures the waits. Attempt 2 of UNAVAILABLE waits 2250 ms, and a retryDelay of
    // 5 s carried by the exception becomes the wait, adding 5000 ms for a total of 7250.
    val start = currentTime
    retries(Status.UNAVAILABLE, 2)
    assertEquals(2250, currentTime - start)
    config.shouldRetryGenerateContent(StatusRuntimeException(Status.MALFORMED_FUNCTION_CALL, retryDelay = 5.seconds), 0)
    assertEquals(7250, currentTime - start)
  }

  @Test
  fun exhaustedRetriesEndInAnErrorStep() = runTest {
    val model = ScriptedModel { throw StatusRuntimeException(Status.UNAVAILABLE, "server down") }
    val conversation = conversation()
    // maxRetries 2 means a first try plus two retries, hence three requests. After that, the loop
    // records an ErrorStep carrying the server's message.
    conversation.submitUserQuery("q", model, RunConfig(mapOf(Status.UNAVAILABLE to RetryConfig(maxRetries = 2))), GenerationConfig())
    assertEquals(3, model.requests.size)
    assertTrue((conversation.trajectory.timelineSteps.last() as ErrorStep).text.contains("server down"))
  }

  @Test
  fun subAgentHandsOffItsResultToTheParentsToolCall() = runTest {
    val helper = AgentConfiguration(name = "helper", systemPrompt = "Help.", tools = listOf(EchoTool()))
    // The parent calls helper as a tool. The sub-agent then calls echo and finally hand_off, whose
    // result becomes the parent's tool response.
    val model = scripted(call("helper", """{"task": "find x"}"""), call("echo", """{"text": "x=1"}"""), call("hand_off", """{"result": "x is 1"}"""))
    val conversation = conversation(AgentConfiguration(systemPrompt = "Lead.", subAgents = listOf(helper)))
    conversation.submitUserQuery("q", model, RunConfig(), GenerationConfig())

    val parentCall = conversation.trajectory.timelineSteps.filterIsInstance<ToolCallStep>().single()
    assertEquals("x is 1", parentCall.response?.status)
    val subSteps = assertIs<SubAgentPayload>(parentCall.payload).trajectory!!.timelineSteps
    // The sub-agent's system step gains an instruction to hand off. Its request offers echo plus
    // the added hand_off tool, while the parent's request offers only helper.
    assertTrue((subSteps.first() as SystemStep).text.contains("You **MUST** use the hand_off tool"))
    assertEquals(listOf(listOf("helper"), listOf("echo", "hand_off")), model.requests.take(2).map { it.tools })
  }

  @Test
  fun cancellingTheRunStopsTheLoop() = runTest {
    val started = CompletableDeferred<Unit>()
    val conversation = conversation()
    // The model signals once it has been called and then suspends until cancelled, so the
    // conversation is caught mid-run.
    val run = async { conversation.submitUserQuery("q", ScriptedModel { started.complete(Unit); awaitCancellation() }, RunConfig(), GenerationConfig()) }
    started.await()
    assertTrue(conversation.isRunning)
    run.cancel()
    run.join()
    assertFalse(conversation.isRunning)
    // Cancelling leaves the user query as the last step; no model response or error step is added.
    assertTrue(conversation.trajectory.timelineSteps.last() is UserQueryStep)
  }

  @Test
  fun flagsComeFromStudioFlagsAndTheUsersBusinessStatus() {
    val flags = StudioBotFlags.getInstance()
    assertIs<AndroidStudioGeminiFlags>(flags)
    // The property turns the flag off for an ordinary user, but a Business user gets it anyway.
    // The finally block resets both, so other tests see the defaults.
    System.setProperty("STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED", "false")
    val userInfo = GeminiUserInfoProvider.current() as GeminiUserInfoProviderImpl
    try {
      assertFalse(flags.isFolderContextSelectionEnabled())
      userInfo.userInfo.value = GeminiUserInfo.Business("a@b.c")
      assertTrue(flags.isFolderContextSelectionEnabled())
    } finally {
      userInfo.userInfo.value = null
      System.clearProperty("STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED")
    }
  }
}
