package com.google.studiobot.agentsdk

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.GeminiUserInfoProviderImpl
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.bot.AndroidStudioGeminiFlags
import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationImpl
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
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.ProjectImpl
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.Test

class AgentCoreTest {
  private val project = ProjectImpl(Files.createTempDirectory("agent"))

  data class EchoArgs(@ToolArgument(description = "Text to echo") val text: String, val times: Int = 1)

  private class EchoTool : Tool<EchoArgs> {
    override val name = "echo"
    override fun createHandler(context: ToolContext, args: EchoArgs) = object : ToolHandler {
      override suspend fun handle(): Response =
        if (args.text == "fail") throw IllegalStateException("echo broke") else Response.success(args.text.repeat(args.times))
    }
  }

  /** A model that answers each turn with the next reply, recording what it was given. */
  private class ScriptedModel(vararg replies: (List<Message>) -> Message) : ModelApi {
    override val id = "scripted"
    val replies = replies.toMutableList()
    val requests = mutableListOf<List<Message>>()
    val declared = mutableListOf<List<ToolFunction>>()
    override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message {
      requests += contents
      declared += tools
      return replies.removeAt(0)(contents)
    }
  }

  private fun call(name: String, args: String) = Message(Role.MODEL, functionCalls = listOf(FunctionCall(name, args, "c1")))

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
    var runningDuringCall = false
    val conversation = conversation()
    val model = ScriptedModel(
      { runningDuringCall = conversation.isRunning; call("echo", """{"text": "hi", "times": 2}""") },
      { Message(Role.MODEL, text = "Done: " + it.last().functionResponses.single().response, thought = "checked") },
    )
    conversation.submitUserQuery("say hi", model, RunConfig(), GenerationConfig(), listOf("file A"))

    val steps = conversation.trajectory.timelineSteps
    assertEquals("Be brief.", (steps[0] as SystemStep).text)
    assertEquals("echo", (steps[1] as FunctionStepImpl).functions.single().name)
    assertEquals(listOf("text", "times"), (steps[1] as FunctionStepImpl).functions.single().parameters.properties.keys.toList())
    assertEquals("file A", (steps[2] as ContextStep).text)
    assertEquals("say hi", (steps[3] as UserQueryStep).text)
    val toolCall = steps[5] as ToolCallStep
    assertEquals("""{"text": "hi", "times": 2}""", toolCall.args)
    assertEquals("hihi", toolCall.response?.status)
    assertEquals("checked", (steps[6] as ModelResponseStep).thought)
    assertEquals("Done: hihi", (steps[7] as ModelResponseStep).text)
    assertTrue(runningDuringCall)
    assertFalse(conversation.isRunning)

    // A second query keeps the history and adds no second system step.
    model.replies += { Message(Role.MODEL, text = "again") }
    conversation.submitUserQuery("more", model, RunConfig(), GenerationConfig())
    assertEquals(1, conversation.trajectory.timelineSteps.count { it is SystemStep })
    assertEquals(listOf("file A", "say hi"), model.requests.last().take(2).map { it.text })
  }

  @Test
  fun failingOrUnknownToolsAreReportedBackToTheModel() = runTest {
    val model = ScriptedModel({ call("echo", """{"text": "fail"}""") }, { call("nope", "{}") }, { call("echo", "{}") }, { Message(Role.MODEL, text = "ok") })
    val conversation = conversation()
    conversation.submitUserQuery("q", model, RunConfig(), GenerationConfig())

    val responses = conversation.trajectory.timelineSteps.filterIsInstance<ToolCallStep>().map { it.response!! }
    assertEquals(
      listOf(Response.ToolExecutionStatus.ERROR_OCCURRED, Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL, Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL),
      responses.map { it.executionStatus },
    )
    assertEquals("echo broke", responses[0].error)
    assertTrue(model.requests[1].last().functionResponses.single().response.contains("echo broke"))
  }

  @Test
  fun retryLimitsAndDelaysFollowTheStatus() = runTest {
    val config = RunConfig()
    suspend fun retries(status: Status, attempt: Long) = config.shouldRetryGenerateContent(StatusRuntimeException(status), attempt)
    assertTrue(retries(Status.UNAVAILABLE, 2))
    assertFalse(retries(Status.UNAVAILABLE, 3))
    assertTrue(retries(Status.MALFORMED_FUNCTION_CALL, 1))
    assertFalse(retries(Status.MALFORMED_FUNCTION_CALL, 2))
    assertFalse(retries(Status.PERMISSION_DENIED, 0))
    assertFalse(config.shouldRetryGenerateContent(IllegalStateException(), 0))

    val start = currentTime
    retries(Status.UNAVAILABLE, 2)
    assertEquals(2250, currentTime - start)
    config.shouldRetryGenerateContent(StatusRuntimeException(Status.MALFORMED_FUNCTION_CALL, retryDelay = 5.seconds), 0)
    assertEquals(7250, currentTime - start)
  }

  @Test
  fun exhaustedRetriesEndInAnErrorStep() = runTest {
    var calls = 0
    val model = object : ModelApi {
      override val id = "down"
      override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message {
        calls++
        throw StatusRuntimeException(Status.UNAVAILABLE, "server down")
      }
    }
    val conversation = conversation()
    conversation.submitUserQuery("q", model, RunConfig(mapOf(Status.UNAVAILABLE to RetryConfig(maxRetries = 2))), GenerationConfig())
    assertEquals(3, calls)
    assertTrue((conversation.trajectory.timelineSteps.last() as ErrorStep).text.contains("server down"))
  }

  @Test
  fun subAgentHandsOffItsResultToTheParentsToolCall() = runTest {
    val helper = AgentConfiguration(name = "helper", systemPrompt = "Help.", tools = listOf(EchoTool()))
    val model = ScriptedModel(
      { call("helper", """{"task": "find x"}""") },
      { call("echo", """{"text": "x=1"}""") },
      { call("hand_off", """{"result": "x is 1"}""") },
      { Message(Role.MODEL, text = "parent saw: " + it.last().functionResponses.single().response) },
    )
    val conversation = conversation(AgentConfiguration(systemPrompt = "Lead.", subAgents = listOf(helper)))
    conversation.submitUserQuery("q", model, RunConfig(), GenerationConfig())

    val parentCall = conversation.trajectory.timelineSteps.filterIsInstance<ToolCallStep>().single()
    assertEquals("x is 1", parentCall.response?.status)
    val subSteps = assertIs<SubAgentPayload>(parentCall.payload).trajectory!!.timelineSteps
    assertTrue((subSteps.first() as SystemStep).text.contains("You **MUST** use the hand_off tool"))
    assertEquals(listOf("helper"), model.declared[0].map { it.name })
    assertEquals(listOf("echo", "hand_off"), model.declared[1].map { it.name })
    assertEquals("parent saw: x is 1", (conversation.trajectory.timelineSteps.last() as ModelResponseStep).text)
  }

  @Test
  fun cancellingTheRunStopsTheLoop() = runTest {
    val started = CompletableDeferred<Unit>()
    val model = object : ModelApi {
      override val id = "slow"
      override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message {
        started.complete(Unit)
        CompletableDeferred<Unit>().await()
        error("unreachable")
      }
    }
    val conversation = conversation() as ConversationImpl
    val run = async { conversation.submitUserQuery("q", model, RunConfig(), GenerationConfig()) }
    started.await()
    assertTrue(conversation.isRunning)
    run.cancel()
    run.join()
    assertFalse(conversation.isRunning)
    assertTrue(conversation.trajectory.timelineSteps.last() is UserQueryStep)
  }

  @Test
  fun flagsComeFromStudioFlagsAndTheUsersBusinessStatus() {
    val flags = StudioBotFlags.getInstance()
    assertIs<AndroidStudioGeminiFlags>(flags)
    System.setProperty("STUDIOBOT_RAG_USE_LUCINDEX", "true")
    try {
      assertTrue(flags.useLucindexForRag())
    } finally {
      System.clearProperty("STUDIOBOT_RAG_USE_LUCINDEX")
    }
    assertFalse(flags.useLucindexForRag())
    System.setProperty("STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED", "false")
    val userInfo = GeminiUserInfoProvider.current() as GeminiUserInfoProviderImpl
    try {
      assertFalse(flags.isFolderContextSelectionEnabled() || flags.alwaysShareContext())
      userInfo.userInfo.value = GeminiUserInfo.Business("a@b.c")
      assertTrue(flags.isFolderContextSelectionEnabled() && flags.alwaysShareContext())
    } finally {
      userInfo.userInfo.value = null
      System.clearProperty("STUDIOBOT_FOLDER_CONTEXT_SELECTION_ENABLED")
    }
  }
}
