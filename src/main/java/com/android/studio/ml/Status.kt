package com.android.studio.ml

import kotlin.time.Duration

/** The outcome of a call to a model back-end. */
enum class Status {
  OK,
  CANCELLED,
  UNKNOWN,
  INVALID_ARGUMENT,
  DEADLINE_EXCEEDED,
  NOT_FOUND,
  PERMISSION_DENIED,
  RESOURCE_EXHAUSTED,
  UNIMPLEMENTED,
  INTERNAL,
  UNAVAILABLE,
  UNAUTHENTICATED,
  MALFORMED_FUNCTION_CALL,
}

/** A failed call, and the delay the server suggests before a retry. */
class StatusRuntimeException(
  val status: Status,
  message: String? = null,
  cause: Throwable? = null,
  private val retryDelay: Duration = Duration.ZERO,
) : RuntimeException("$status${message?.let { ": $it" } ?: ""}", cause) {
  fun suggestedRetryDelay(): Duration = retryDelay
}
