// Stand-in for the host's StudioBot API: what an agent produces, and the StudioBot entry point.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project

sealed interface Content {
  data class TextContent(val text: String) : Content
}

class StudioBot private constructor() {
  fun aiExcludeService(project: Project): AiExcludeService = AiExcludeService.getInstance(project)

  companion object {
    private val instance = StudioBot()

    fun getInstance(): StudioBot = instance
  }
}
