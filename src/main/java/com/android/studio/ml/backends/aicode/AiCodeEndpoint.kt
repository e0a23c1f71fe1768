/*
 * Sends generation and telemetry requests as JSON POSTs to the code-model service, whose base URL
 * is a system property. generateContent encodes a GenerateContentRequest and decodes the reply as
 * a Message. TelemetryService posts SendTelemetryRequest bodies, optionally under a time limit,
 * and AiCodeTypeEncoder builds those bodies from user feedback. Every HTTP failure surfaces
 * through callBackend as a StatusRuntimeException.
 */
package com.android.studio.ml.backends.aicode

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.android.studio.ml.backends.callBackend
import com.android.studio.ml.metrics.SessionIdProvider
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val REPORT_EVENT_DEADLINE: Duration = 2.seconds

const val AI_CODE_ENDPOINT_PROPERTY = "studio.ml.aicode.endpoint"

/** The remote code-model service at the base URL of [AI_CODE_ENDPOINT_PROPERTY]. */
@Service
class AiCodeEndpoint {
  private val client = HttpClient(CIO)
  /**
   * Unknown keys in replies are skipped, so extra fields from the service do not break decoding of
   * a Message.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /**
   * Each read builds a new instance with no deadline; a time limit comes only from
   * withDeadlineAfter.
   */
  val telemetryService: TelemetryService get() = TelemetryService(null)

  suspend fun generateContent(request: GenerateContentRequest): Message =
    json.decodeFromString(post("v1/generateContent", json.encodeToString(request)))

  private suspend fun post(path: String, body: String): String {
    // The property is read on every request, so a change takes effect on the next call. When it is
    // unset, the call fails as UNAVAILABLE before any network access.
    val base = System.getProperty(AI_CODE_ENDPOINT_PROPERTY)
      ?: throw StatusRuntimeException(Status.UNAVAILABLE, "no endpoint is set ($AI_CODE_ENDPOINT_PROPERTY)")
    return client.callBackend {
      method = HttpMethod.Post
      // Trailing slashes on the base are dropped so that the join has exactly one slash: a base of
      // "host/api/" becomes "host/api/v1/telemetry".
      url(base.trimEnd('/') + "/" + path)
      contentType(ContentType.Application.Json)
      setBody(body)
    }
  }

  /** Sends telemetry; a call past [deadline] fails with DEADLINE_EXCEEDED. */
  inner class TelemetryService(private val deadline: Duration?) {
    /**
     * Converts the Java-style pair to a Duration: withDeadlineAfter(1500, TimeUnit.MILLISECONDS)
     * gives a 1.5-second limit. Parts below a millisecond are truncated.
     */
    fun withDeadlineAfter(duration: Long, unit: TimeUnit) = TelemetryService(unit.toMillis(duration).milliseconds)

    suspend fun sendTelemetry(request: SendTelemetryRequest) {
      val body = json.encodeToString(request)
      try {
        // withTimeout cancels the post when the limit passes. Its TimeoutCancellationException is
        // rethrown as DEADLINE_EXCEEDED, so callers see the same exception type as for other
        // back-end failures.
        if (deadline == null) post("v1/telemetry", body) else withTimeout(deadline) { post("v1/telemetry", body) }
      } catch (e: TimeoutCancellationException) {
        throw StatusRuntimeException(Status.DEADLINE_EXCEEDED, "telemetry took longer than $deadline", e)
      }
    }
  }

  companion object {
    fun getInstance(): AiCodeEndpoint = service()
  }
}

@Serializable
data class ModelConfig(val model: String, val providerName: String)

@Serializable
data class GenerateContentRequest(
  val contents: List<Message>,
  val tools: List<ToolFunction>,
  val generationConfig: GenerationConfig,
  val systemInstruction: String?,
  val sessionId: String,
  val modelConfig: ModelConfig,
)

@Serializable
data class SendTelemetryRequest(val sessionId: String, val conversationId: String, val sentiment: String, val comment: String)

object AiCodeTypeEncoder {
  /** Null for feedback without a sentiment. */
  fun sendTelemetryRequest(feedback: ChatBotEvent.UserFeedback): SendTelemetryRequest? {
    // Feedback with UNSPECIFIED sentiment sends nothing. Otherwise the enum name, such as
    // "POSITIVE", becomes the sentiment string.
    if (feedback.sentiment == ChatBotEvent.UserFeedback.Sentiment.UNSPECIFIED) return null
    return SendTelemetryRequest(SessionIdProvider.getSessionId(), feedback.conversationId, feedback.sentiment.name, feedback.comment)
  }
}
