// Stand-ins for the IntelliJ Platform's threading annotations (documentation only).
package com.intellij.util.concurrency.annotations

annotation class RequiresBackgroundThread

annotation class RequiresEdt

annotation class RequiresReadLock

annotation class RequiresWriteLock
