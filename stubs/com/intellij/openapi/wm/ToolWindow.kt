// Stand-in for the IntelliJ Platform's tool windows: a tool window is a Swing panel that the factory
// registered in plugin.xml (`toolWindow` with `id` and `factoryClass`) fills.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JPanel

class ToolWindow(val id: String) {
  val component = JPanel(BorderLayout())
}

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
