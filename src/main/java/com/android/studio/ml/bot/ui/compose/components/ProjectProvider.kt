/*
 * Turns file paths into project-relative display names and draws a keyed icon with no content
 * description.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.intellij.openapi.project.Project
import java.nio.file.Paths
import org.jetbrains.jewel.ui.component.Icon

class ProjectProvider(val project: Project?)

/** [filePath] relative to [project]'s folder when inside it. */
fun getDisplayFileName(filePath: String, project: Project?): String {
  val base = Paths.get(project?.basePath ?: return filePath)
  /**
   * Example: with base /p, /p/src/A.kt becomes src/A.kt, while /p itself or /q/B.kt come back
   * unchanged. A null project or base path also returns the input unchanged.
   */
  return Paths.get(filePath).takeIf { it.startsWith(base) && it != base }?.let { base.relativize(it).toString() } ?: filePath
}

@Composable
fun KnownIcon(icon: KeyedIcon) = Icon(icon.key, contentDescription = null, iconClass = KeyedIcon::class.java)
