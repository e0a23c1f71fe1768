// Stand-in for the IntelliJ Platform's threading annotation (documentation only).
package com.intellij.util.concurrency.annotations

annotation class RequiresBackgroundThread
