// Stand-in for Android Studio's render results.
package com.android.tools.rendering

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import java.awt.image.BufferedImage

enum class ProblemSeverity { ERROR }

class RenderProblem(val severity: ProblemSeverity, val html: String, val throwable: Throwable?)

class RenderLogger {
  val messages = mutableListOf<RenderProblem>()
  val missingClasses = mutableSetOf<String>()

  fun error(html: String, throwable: Throwable?) {
    messages += RenderProblem(ProblemSeverity.ERROR, html, throwable)
  }

  fun hasErrors() = missingClasses.isNotEmpty() || messages.any { it.severity == ProblemSeverity.ERROR }
}

class RenderContext(val configuration: Configuration)

class Result(val status: Status, val errorMessage: String? = null, val exception: Throwable? = null) {
  /**
   * Layoutlib's Result.Status has more values, such as ERROR_TIMEOUT and ERROR_INFLATION; this
   * stub keeps three.
   */
  enum class Status { SUCCESS, ERROR_RENDER, ERROR_UNKNOWN }

  val isSuccess get() = status == Status.SUCCESS
}

class RenderResult(val logger: RenderLogger, val renderContext: RenderContext?, val renderResult: Result, renderedImage: BufferedImage?, val rootViews: List<ViewInfo>) {
  var renderedImage = renderedImage
    private set

  fun dispose() {
    renderedImage = null
  }
}

object RenderAsyncActionExecutor {
  enum class RenderingTopic { NOT_SPECIFIED }
}
