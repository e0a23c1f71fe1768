// Stand-in for the IntelliJ Platform's ProgressManager: work stops when its thread is interrupted.
package com.intellij.openapi.progress

import java.util.concurrent.CancellationException

object ProgressManager {
  @JvmStatic fun checkCanceled() {
    if (Thread.currentThread().isInterrupted) throw CancellationException("Interrupted")
  }
}
