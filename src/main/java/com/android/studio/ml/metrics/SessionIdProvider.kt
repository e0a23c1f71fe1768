/*
 * Hands out one random UUID, created once when the object first loads.
 */
package com.android.studio.ml.metrics

import java.util.UUID

object SessionIdProvider {
  private val sessionId = UUID.randomUUID().toString()

  fun getSessionId(): String = sessionId
}
