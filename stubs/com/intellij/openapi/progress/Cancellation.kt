// Stand-in for the IntelliJ Platform's cancellation checks: of the running coroutine's job, and of
// an interrupted thread.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

object Cancellation {
  suspend fun checkCancelled() = currentCoroutineContext().ensureActive()
}

object ProgressManager {
  @JvmStatic fun checkCanceled() {
    if (Thread.currentThread().isInterrupted) throw CancellationException("Interrupted")
  }
}
