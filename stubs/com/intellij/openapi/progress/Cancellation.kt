// Stand-in for the IntelliJ Platform's Cancellation: throws when the running job was cancelled.
package com.intellij.openapi.progress

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object Cancellation {
  suspend fun checkCancelled() = currentCoroutineContext().ensureActive()
}
