/*
 * Turns HTTP calls to model back-ends into either the response body or a StatusRuntimeException.
 * callBackend takes the status from the error body when it names one, and otherwise falls back to
 * statusOf, which maps the HTTP code.
 */
package com.android.studio.ml.backends

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Any code not listed gives UNKNOWN, including other 5xx codes such as 505. Both 408 and 504 map
 * to DEADLINE_EXCEEDED.
 */
fun statusOf(httpCode: Int): Status = when (httpCode) {
  400 -> Status.INVALID_ARGUMENT
  401 -> Status.UNAUTHENTICATED
  403 -> Status.PERMISSION_DENIED
  404 -> Status.NOT_FOUND
  408, 504 -> Status.DEADLINE_EXCEEDED
  429 -> Status.RESOURCE_EXHAUSTED
  499 -> Status.CANCELLED
  500 -> Status.INTERNAL
  501 -> Status.UNIMPLEMENTED
  502, 503 -> Status.UNAVAILABLE
  else -> Status.UNKNOWN
}

/**
 * Calls a model back-end and returns the body. A failure throws [StatusRuntimeException]: UNAVAILABLE
 * when unreachable, else the status the body names (`{"error": {"status": NAME, "message": ...}}`) or
 * the code's, with the Retry-After delay.
 */
suspend fun HttpClient.callBackend(block: HttpRequestBuilder.() -> Unit): String {
  val response = try {
    request {
      block()
      // This is set after block, so it overrides a caller's setting and also a client built with
      // expectSuccess = true. Error codes therefore reach the parsing below instead of being
      // thrown by the client.
      expectSuccess = false
    }
  } catch (e: IOException) {
    // Only I/O failures, such as a refused connection, become UNAVAILABLE. Any other exception
    // from the request passes through unchanged.
    throw StatusRuntimeException(Status.UNAVAILABLE, e.message ?: "the server cannot be reached", e)
  }
  val body = response.bodyAsText()
  if (response.status.isSuccess()) return body
  // A body that is not JSON, or is JSON but not an object, leaves error null instead of throwing.
  val error = runCatching { Json.parseToJsonElement(body).jsonObject["error"] }.getOrNull()
  val named = (error as? JsonObject)?.get("status")?.jsonPrimitive?.content
  // A 429 whose body is {"error":{"status":"UNAVAILABLE"}} gives UNAVAILABLE. The same code with a
  // plain-text body gives RESOURCE_EXHAUSTED.
  val status = Status.entries.find { it.name == named } ?: statusOf(response.status.value)
  // error may be a bare string, as in {"error":"quota"}, which then becomes the message. When no
  // message can be found, the whole body is used.
  val message = (error as? JsonObject)?.get("message")?.jsonPrimitive?.content ?: (error as? JsonPrimitive)?.content ?: body
  // Only a Retry-After given in whole seconds counts: "120" gives 120 seconds, while an HTTP-date
  // or a missing header gives zero.
  val retryDelay = response.headers["Retry-After"]?.toLongOrNull()?.seconds ?: Duration.ZERO
  throw StatusRuntimeException(status, message, retryDelay = retryDelay)
}
