// Stand-in for Jewel's IDE bridge: puts Compose content into a tool window through a ComposePanel.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import com.intellij.openapi.wm.ToolWindow

fun ToolWindow.addComposeTab(content: @Composable () -> Unit) {
  component.add(ComposePanel().apply { setContent(content) })
}
