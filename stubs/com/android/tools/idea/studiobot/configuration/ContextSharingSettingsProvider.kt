// Stand-in for the host's context-sharing setting: whether prompts may carry the project's files.
// Kept per project in its settings; off until the user turns it on.
package com.android.tools.idea.studiobot.configuration

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project

object ContextSharingSettingsProvider {
  private const val KEY = "studiobot.context.sharing.allowed"

  fun isContextSharingAllowed(project: Project): Boolean = PropertiesComponent.getInstance(project).getBoolean(KEY)

  fun setContextSharingAllowed(project: Project, allowed: Boolean) = PropertiesComponent.getInstance(project).setValue(KEY, allowed)
}
