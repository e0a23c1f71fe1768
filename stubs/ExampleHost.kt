// Stand-in for the host IDE's start: opens a folder as a project, reads plugin.xml and shows the tool
// windows it registers, and the Compose previews with their AI actions, in one window, with File > New Project. It starts the stand-in server and points the settings at it. Run with the project folder as the argument.
@file:JvmName("ExampleHost")

import com.intellij.openapi.extensions.PluginDescriptor
import com.android.tools.idea.npw.project.NewProjectWizard
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowImpl
import java.nio.file.Paths
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

fun main(args: Array<String>) {
  System.getProperty("studio.ml.standin.models") ?: System.setProperty("studio.ml.standin.models", "stubs/standin/local-models")
  System.getProperty("studio.ml.standin.symbols") ?: System.setProperty("studio.ml.standin.symbols", "stubs/standin/material-symbols")
  standin.StandInServer.start().pointSettingsAtIt()
  val project = ProjectManager.open(Paths.get(args.firstOrNull() ?: "."))
  SwingUtilities.invokeLater { showProject(project) }
}

/** One window for [project]: its tool windows, the Compose previews, and File > New Project. */
private fun showProject(project: Project) {
  val toolWindows = JTabbedPane()
  for (entry in PluginDescriptor.extensions["com.intellij.toolWindow"].orEmpty()) {
    val toolWindow = ToolWindowImpl(entry["id"]!!)
    val factory = Class.forName(entry["factoryClass"]).getDeclaredConstructor().newInstance() as ToolWindowFactory
    factory.createToolWindowContent(project, toolWindow)
    toolWindows.addTab(toolWindow.id, toolWindow.component)
  }
  toolWindows.addTab("Compose previews", com.android.tools.idea.compose.preview.composePreviewPanel(project))
  val newProject = JMenuItem("New Project…").apply {
    addActionListener { NewProjectWizard.show(Paths.get(project.basePath)) { showProject(it) } }
  }
  JFrame("${project.name} — Example host").apply {
    defaultCloseOperation = JFrame.EXIT_ON_CLOSE
    jMenuBar = JMenuBar().apply { add(JMenu("File").apply { add(newProject) }) }
    contentPane.add(toolWindows)
    setSize(560, 760)
    isVisible = true
  }
}
