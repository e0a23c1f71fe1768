// Stand-in for the IntelliJ Platform's Logger: writes to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  private fun log(level: String, message: String?, t: Throwable?) {
    System.err.println("[$level] $category: ${message ?: ""}")
    t?.let { System.err.println("  $it") }
  }

  fun debug(message: String?) {
    if (System.getProperty("idea.log.debug") != null) log("DEBUG", message, null)
  }

  fun info(message: String?) = log("INFO", message, null)

  fun warn(message: String?, t: Throwable? = null) = log("WARN", message, t)

  fun warn(t: Throwable) = log("WARN", t.message, t)

  fun error(message: String?, t: Throwable? = null) = log("ERROR", message, t)

  companion object {
    @JvmStatic fun getInstance(cls: Class<*>) = Logger(cls.name)

    @JvmStatic fun getInstance(category: String) = Logger(category)
  }
}

/** Marks exceptions that steer control flow and are never logged. */
interface ControlFlowException
