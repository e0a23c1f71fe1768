package com.android.studio.ml.metrics

import java.util.UUID

/** Identifies this run of the IDE in the requests and telemetry sent to back-ends. */
object SessionIdProvider {
  private val sessionId = UUID.randomUUID().toString()

  fun getSessionId(): String = sessionId
}
