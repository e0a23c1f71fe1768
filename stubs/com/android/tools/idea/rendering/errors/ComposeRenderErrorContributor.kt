// Stand-in for Android Studio's Compose render error reports.
package com.android.tools.idea.rendering.errors

import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderLogger

class RenderErrorIssue(val summary: String, val htmlContent: String, val throwable: Throwable?)

object ComposeRenderErrorContributor {
  @JvmStatic fun reportComposeErrors(logger: RenderLogger) = logger.messages.filter { it.severity == ProblemSeverity.ERROR && it.throwable != null }
    .map { RenderErrorIssue("${it.throwable!!.javaClass.simpleName} while composing the preview", it.html, it.throwable) }

  @JvmStatic fun getHint(throwable: Throwable) = if (throwable is NotImplementedError) "The preview reaches a TODO(); give it content that does not." else null
}
