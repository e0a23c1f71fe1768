package com.android.studio.ml.backends.aicode

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ChatBotEvent.UserFeedback.Sentiment
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.FakeBackend
import com.android.studio.ml.backends.converse
import com.android.studio.ml.backends.standIn
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTime
import kotlinx.coroutines.runBlocking
import standin.SIGN_IN_ACCOUNT_PROPERTY

class AiCodeModelProviderTest {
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
    standIn
    val provider = ModelProvider.enabledProviders().first { it.id == AiCodeModelProvider.ID }
    assertIs<ModelProvider.State.Onboarding>(provider.getState())

    System.setProperty(SIGN_IN_ACCOUNT_PROPERTY, "business")
    Authenticator.current().logIn()
    System.clearProperty(SIGN_IN_ACCOUNT_PROPERTY)
    assertIs<Authenticator.AuthState.Authorized>(Authenticator.current().authenticationState.value)
    assertIs<GeminiUserInfo.Business>(GeminiUserInfoProvider.current().userInfo.value)
    assertEquals(ModelProvider.State.Ready, provider.getState())

    ActiveModelProvider.instance.select(provider, provider.models().single())
    val steps = converse(ActiveModelProvider.instance.model.value!!, "Find it.\n/lookup {\"key\": \"colour\"}", thoughts = true)
    val (call, toolStep, answer) = steps.filter { it is ModelResponseStep && (it.text ?: it.functionCalls.firstOrNull()) != null || it is ToolCallStep }
    assertEquals("lookup", (call as ModelResponseStep).functionCalls.single().name)
    assertEquals("aicode considers: Find it.", call.thought)
    assertEquals("value of colour", (toolStep as ToolCallStep).response?.status)
    assertEquals("aicode got this from `lookup`:\n\n> value of colour", (answer as ModelResponseStep).text)
  }

  @Test
  fun feedbackIsSentAndItsFailuresAreOnlyLogged() {
    val provider = AiCodeModelProvider()
    val feedback = ChatBotEvent.UserFeedback("conversation-1", Sentiment.NEGATIVE, "wrong file")
    FakeBackend(200, "{}").use { backend ->
      withEndpoint(backend.url) {
        provider.reportClientEvent(feedback)
        provider.reportClientEvent(ChatBotEvent.ActionInvoked("copy"))
        provider.reportClientEvent(feedback.copy(sentiment = Sentiment.UNSPECIFIED))
      }
      val request = backend.requests.single()
      assertTrue(request.startsWith("/v1/telemetry ") && "\"NEGATIVE\"" in request && "wrong file" in request, request)
    }
    FakeBackend(500, "{}").use { withEndpoint(it.url) { provider.reportClientEvent(feedback) } }
    FakeBackend(200, "{}", delayMillis = 10_000).use { slow ->
      val took = measureTime { withEndpoint(slow.url) { provider.reportClientEvent(feedback) } }
      assertTrue(took < REPORT_EVENT_DEADLINE + 2.seconds, "took $took")
    }
  }

  @Test
  fun failedCallsRaiseTheMatchingStatus() = runBlocking {
    val model = AiCodeModelProvider().model as ModelApi
    suspend fun failure(url: String) = withEndpoint(url) {
      assertFailsWith<StatusRuntimeException> {
        runBlocking { model.generateContent(listOf(Message(Role.USER, "hi")), emptyList(), GenerationConfig()) }
      }
    }

    FakeBackend(429, "quota", mapOf("Retry-After" to "7")).use {
      val e = failure(it.url)
      assertEquals(Status.RESOURCE_EXHAUSTED, e.status)
      assertEquals(7.seconds, e.suggestedRetryDelay())
    }
    FakeBackend(500, """{"error": {"status": "MALFORMED_FUNCTION_CALL", "message": "bad call"}}""").use {
      assertEquals(Status.MALFORMED_FUNCTION_CALL, failure(it.url).status)
    }
    val closed = FakeBackend(200, "{}").apply { close() }
    assertEquals(Status.UNAVAILABLE, failure(closed.url).status)
  }
}
