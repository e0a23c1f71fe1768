package com.android.studio.ml.backends

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatBotEvent.UserFeedback.Sentiment
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.aicode.AI_CODE_ENDPOINT_PROPERTY
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.backends.aicode.REPORT_EVENT_DEADLINE
import com.android.studio.ml.backends.local.LocalModelsProvider
import com.android.studio.ml.backends.local.ollama.OllamaModelsImpl
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState.SelectableModel
import com.google.studiobot.ui.ProviderModels
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryViewModel
import com.google.studiobot.ui.converse
import com.google.studiobot.ui.newProject
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.LOCAL_MODELS_FOLDER_PROPERTY
import standin.SIGN_IN_ACCOUNT_PROPERTY
import standin.StandInServer

/**
 * The lazy delegate runs StandInServer.start on the first read of standIn. The default
 * synchronized lazy makes it start at most once per process, even when several test classes reach
 * it.
 */
private val server by lazy { StandInServer.start() }

/** The stand-in server, started once; settings are pointed at it on each use. */
val standIn: StandInServer get() = server.pointSettingsAtIt()

/**
 * Tool arguments for LookupTool. In these tests the JSON {"key": "size"} arrives as key = "size",
 * as the asserted "value of size" shows.
 */
data class LookupArgs(val key: String)

/**
 * A tool registered under the name "lookup" that always succeeds. The tests use it to check that a
 * model's tool call reaches a handler and that the result comes back into the model's final text.
 */
class LookupTool : Tool<LookupArgs> {
  override val name = "lookup"

  // A new handler is made for each call and captures that call's args, so one LookupTool can serve
  // many calls.
  override fun createHandler(context: ToolContext, args: LookupArgs) = object : ToolHandler {
    override suspend fun handle() = Response.success("value of ${args.key}")
  }
}

/** Records each request ("path body") and answers [code] with [body] after [delayMillis]. */
class FakeBackend(code: Int, body: String, headers: Map<String, String> = emptyMap(), delayMillis: Long = 0) : AutoCloseable {
  /**
   * Handler threads append to this list while the test thread reads it, so a copy-on-write list
   * avoids concurrent modification.
   */
  val requests = CopyOnWriteArrayList<String>()
  /**
   * Binding to port 0 on loopback lets the OS choose a free port. A backlog of 0 asks HttpServer
   * for the system default.
   */
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange ->
      requests += exchange.requestURI.path + " " + exchange.requestBody.readAllBytes().decodeToString()
      // Sleeping here holds back the whole response. The deadline test uses this to check that the
      // client stops waiting.
      Thread.sleep(delayMillis)
      headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
      // The status and content length must be sent before any of the body is written.
      exchange.sendResponseHeaders(code, body.length.toLong())
      // Closing the body stream completes the exchange for the client.
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    // A cached pool lets one sleeping exchange sit without blocking the others. Daemon threads
    // keep leftover exchanges from holding the JVM open.
    executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    start()
  }
  /**
   * Built from the port actually bound, because port 0 only asked the OS to choose one.
   */
  val url = "http://127.0.0.1:${server.address.port}"

  /**
   * stop(0) waits for no open exchanges. A closed backend then refuses connections, which the last
   * failure case relies on.
   */
  override fun close() = server.stop(0)
}

class ModelBackendsTest {
  /**
   * JUnit makes a new instance for each test method, so every test gets a fresh models folder and
   * a fresh property value.
   */
  init {
    val folder = Files.createTempDirectory("local-models")
    // A shared model_info fragment whose llama.context_length of 32768 is the last fallback for
    // context length.
    val llama = """"model_info": {"general.architecture": "llama", "llama.context_length": 32768}"""
    // Each file stem becomes a model id. "listed" has a top-level context_length of 2048, which
    // wins over model_info.
    folder.resolve("listed.json").writeText("""{"context_length": 2048, $llama}""")
    // "running" takes its length from running_context_length (8192). It is the only model that
    // declares the tools and thinking capabilities.
    folder.resolve("running.json").writeText("""{"running_context_length": 8192, $llama, "capabilities": ["tools", "thinking"]}""")
    folder.resolve("stored.json").writeText("""{$llama}""")
    // Its architecture is not llama and it has no length of its own, so it gets the default of
    // 4096 asserted below.
    folder.resolve("unknown.json").writeText("""{"model_info": {"general.architecture": "qwen"}}""")
    System.setProperty(LOCAL_MODELS_FOLDER_PROPERTY, folder.toString())
    // Reading standIn points settings at the shared server for this test instance.
    standIn
  }

  @Test
  fun localModelsAnswerTheAgentThroughChat() = runBlocking {
    val provider = ModelProvider.enabledProviders().first { it.id == LocalModelsProvider.ID }
    val models = provider.models()
    // The ids come back in file-name order: listed, running, stored, unknown.
    assertEquals(listOf("listed", "running", "stored", "unknown"), models.map { it.id })

    // models[1] is "running", the only model allowed both to call tools and to emit thoughts.
    ActiveModelProvider.instance.select(provider, models[1])
    val steps = newProject().converse(ActiveModelProvider.instance.model.value!!, "/lookup {\"key\": \"size\"}", listOf(LookupTool()), thoughts = true)
    assertEquals("value of size", steps.filterIsInstance<ToolCallStep>().single().response?.status)
    assertEquals("running got this from `lookup`:\n\n> value of size", (steps.last() as ModelResponseStep).text)
    assertTrue(steps.any { it is ModelResponseStep && it.thought != null })
    // A model without those capabilities is asked for neither tools nor thoughts.
    val plain = newProject().converse(models[0], "/lookup {}", listOf(LookupTool()), thoughts = true)
    // Because "listed" lacks the capabilities, it echoes the raw query after its id and no tool
    // call happens.
    assertEquals("listed:\n\n/lookup {}", (plain.last() as ModelResponseStep).text)
  }

  @Test
  fun contextLengthComesFromTheListThenTheRunningModelThenModelInfo() = runBlocking {
    val api = OllamaModelsImpl(HttpClient(CIO) { expectSuccess = true; defaultRequest { url(standIn.url + "/") } })
    val lengths = api.models().associate { it.id to it.contextLength }
    // Worked order: listed 2048 from the list, running 8192 from the running model, stored 32768
    // from model_info, and unknown the default 4096.
    assertEquals(mapOf("listed" to 2048, "running" to 8192, "stored" to 32768, "unknown" to 4096), lengths)
    // An unknown id gives null rather than an exception.
    assertNull(api.model("missing"))
  }

  private fun <T> withEndpoint(url: String, block: () -> T): T {
    System.setProperty(AI_CODE_ENDPOINT_PROPERTY, url)
    try {
      return block()
    } finally {
      System.setProperty(AI_CODE_ENDPOINT_PROPERTY, standIn.url)
    }
  }

  @Test
  fun signingInMakesTheRemoteModelReadyAndItRunsTheAgentsTools() = runBlocking {
    val provider = ModelProvider.enabledProviders().first { it.id == AiCodeModelProvider.ID }
    // Before sign-in the remote provider reports Onboarding.
    assertIs<ModelProvider.State.Onboarding>(provider.getState())
    // Until then the remote model is neither active nor offered, and runs no query.
    assertNull(ActiveModelProvider().model.value)
    // Selecting the remote model while signed out is accepted, but ProviderModels still exposes no
    // active model.
    ActiveModelProvider.instance.select(provider, provider.models().single())
    assertNull(ProviderModels.activeModel)
    // With the Unconfined dispatcher, the view model's coroutines start inline on the test thread.
    val viewModel = TrajectoryViewModel(newProject(), CoroutineScope(Dispatchers.Unconfined), ProviderModels)
    // True when the picker lists a selectable model with that id.
    fun offers(id: String) = viewModel.state.value.modelPickerState.items.any { (it as? SelectableModel)?.modelId == id }
    // Waiting for the local "listed" model proves the picker has been filled before the next line
    // asserts that "aicode" is missing.
    withTimeout(5_000) { viewModel.state.first { offers("listed") } }
    assertFalse(offers("aicode"))

    System.setProperty(SIGN_IN_ACCOUNT_PROPERTY, "business")
    Authenticator.current().logIn()
    System.clearProperty(SIGN_IN_ACCOUNT_PROPERTY)
    assertIs<Authenticator.AuthState.Authorized>(Authenticator.current().authenticationState.value)
    assertIs<GeminiUserInfo.Business>(GeminiUserInfoProvider.current().userInfo.value)
    assertEquals(ModelProvider.State.Ready, provider.getState())
    // Opening the picker makes it refresh, so the newly ready remote model can appear.
    viewModel.onEvent(TrajectoryEvent.ModelPicker(ModelPickerEvent.Open))
    withTimeout(5_000) { viewModel.state.first { offers("aicode") } }

    // The remote model is selected again now that its provider is Ready.
    ActiveModelProvider.instance.select(provider, provider.models().single())
    // The first line of the query, "Find it.", comes back as the model's thought. The /lookup line
    // drives the tool call.
    val steps = newProject().converse(ActiveModelProvider.instance.model.value!!, "Find it.\n/lookup {\"key\": \"colour\"}", listOf(LookupTool()), thoughts = true)
    assertTrue(steps.any { it is ModelResponseStep && it.thought == "aicode considers: Find it." })
    assertEquals("value of colour", steps.filterIsInstance<ToolCallStep>().single().response?.status)
    assertEquals("aicode got this from `lookup`:\n\n> value of colour", (steps.last() as ModelResponseStep).text)
  }

  @Test
  fun feedbackIsSentAndItsFailuresAreOnlyLogged() {
    // reportClientEvent is called from plain blocking code here, with no coroutine around it.
    val provider = AiCodeModelProvider()
    val feedback = ChatBotEvent.UserFeedback("conversation-1", Sentiment.NEGATIVE, "wrong file")
    FakeBackend(200, "{}").use { backend ->
      withEndpoint(backend.url) {
        // Of these three events, only this negative feedback produces a request. The later
        // single() proves that the action event and the UNSPECIFIED sentiment send nothing.
        provider.reportClientEvent(feedback)
        provider.reportClientEvent(ChatBotEvent.ActionInvoked("copy"))
        provider.reportClientEvent(feedback.copy(sentiment = Sentiment.UNSPECIFIED))
      }
      val request = backend.requests.single()
      // The request goes to /v1/telemetry, and its body carries the sentiment name and the
      // comment.
      assertTrue(request.startsWith("/v1/telemetry ") && "\"NEGATIVE\"" in request && "wrong file" in request, request)
    }
    // The backend holds each answer for 10 seconds. The call must still return within
    // REPORT_EVENT_DEADLINE plus 2 seconds of slack, and without throwing.
    FakeBackend(200, "{}", delayMillis = 10_000).use { slow ->
      val took = measureTime { withEndpoint(slow.url) { provider.reportClientEvent(feedback) } }
      assertTrue(took < REPORT_EVENT_DEADLINE + 2.seconds, "took $took")
    }
  }

  @Test
  fun failedCallsRaiseTheMatchingStatus() = runBlocking {
    // The cast exposes generateContent so a single raw call can be made.
    val model = AiCodeModelProvider().model as ModelApi
    // The inner runBlocking is needed because withEndpoint's block is not suspending. The helper
    // returns the caught exception so its status can be checked.
    suspend fun failure(url: String) = withEndpoint(url) {
      assertFailsWith<StatusRuntimeException> {
        runBlocking { model.generateContent(listOf(Message(Role.USER, "hi")), emptyList(), GenerationConfig()) }
      }
    }

    // HTTP 429 with Retry-After: 7 maps to RESOURCE_EXHAUSTED with a suggested retry delay of 7
    // seconds.
    FakeBackend(429, "quota", mapOf("Retry-After" to "7")).use {
      val e = failure(it.url)
      assertEquals(Status.RESOURCE_EXHAUSTED, e.status)
      assertEquals(7.seconds, e.suggestedRetryDelay())
    }
    // When a JSON error body names a status, that status is used rather than the HTTP 500.
    FakeBackend(500, """{"error": {"status": "MALFORMED_FUNCTION_CALL", "message": "bad call"}}""").use {
      assertEquals(Status.MALFORMED_FUNCTION_CALL, failure(it.url).status)
    }
    // A backend closed before use refuses the connection, which surfaces as UNAVAILABLE.
    val closed = FakeBackend(200, "{}").apply { close() }
    assertEquals(Status.UNAVAILABLE, failure(closed.url).status)
  }
}
