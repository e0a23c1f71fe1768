package com.google.studiobot.datamodel.agents

import com.android.studio.ml.Status
import com.android.studio.ml.StatusRuntimeException
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.delay
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Default retry configurations for agent calls. */
val DefaultRetryConfig = mapOf(
  Status.MALFORMED_FUNCTION_CALL to RetryConfig(maxRetries = 2, initialDelaySeconds = 0.0),
  Status.RESOURCE_EXHAUSTED to RetryConfig(maxRetries = 3),
  Status.UNAVAILABLE to RetryConfig(maxRetries = 3, initialDelaySeconds = 1.0, retryExponentialBackoffFactor = 1.5),
  Status.UNKNOWN to RetryConfig(maxRetries = 3),
)

/**
 * Returns whether a failed generate-content call should be retried, waiting the backoff delay
 * (or the server-suggested delay, if longer) before returning true.
 */
suspend fun RunConfig.shouldRetryGenerateContent(cause : Throwable, attempt : Long) : Boolean {
  // Attempt is zero-based, so with maxRetries = 3, attempts 0–2 retry and attempt 3 gives up.
  val retryConfig = when(cause) {
    is StatusRuntimeException -> retryConfigs[cause.status]?.takeIf { attempt < it.maxRetries }
    else -> null
  }
  if (retryConfig != null) {
    // For UNAVAILABLE on attempt 2, this is 1.0 × 1.5² = 2.25 seconds. MALFORMED_FUNCTION_CALL
    // starts at 0.0, so only the suggested delay applies.
    val delayDuration =
      (retryConfig.initialDelaySeconds * retryConfig.retryExponentialBackoffFactor.pow(attempt.toDouble()))
        .toDuration(DurationUnit.SECONDS)
    // Only a StatusRuntimeException can yield a non-null retryConfig, so this cast cannot fail.
    val suggestedRetryDelay = (cause as StatusRuntimeException).suggestedRetryDelay()
    delay(maxOf(delayDuration, suggestedRetryDelay))
  }
  val willRetry = retryConfig != null
  if (willRetry) {
    val message = "model.generateContent failed on attempt ${attempt + 1}, retrying..."
    Logger.getInstance(RunConfig::class.java).warn(message, cause)
  }
  return willRetry
}

/** How an agent run calls its model. */
data class RunConfig(
  val retryConfigs: Map<Status, RetryConfig> = DefaultRetryConfig,
)

/** Retries of a failed model call with one status: the delay grows by the factor each attempt. */
data class RetryConfig(
  val maxRetries: Int,
  val initialDelaySeconds: Double = 1.0,
  val retryExponentialBackoffFactor: Double = 2.0,
)
