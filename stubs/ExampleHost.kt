// Stand-in for the host IDE's start: starts the stand-in server and points the settings at it, opens
// the folder given as argument as a project, and shows in one window the tool windows plugin.xml
// registers, a menu of its actions, the Compose previews with their AI actions, and File > New Project.
@file:JvmName("ExampleHost")

import com.android.tools.idea.npw.project.NewProjectWizard
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import java.nio.file.Paths
import javax.swing.*
import standin.LOCAL_MODELS_FOLDER_PROPERTY
import standin.SYMBOLS_FOLDER_PROPERTY
import standin.StandInServer

fun main(args: Array<String>) {
  System.getProperty(LOCAL_MODELS_FOLDER_PROPERTY) ?: System.setProperty(LOCAL_MODELS_FOLDER_PROPERTY, "stubs/standin/local-models")
  System.getProperty(SYMBOLS_FOLDER_PROPERTY) ?: System.setProperty(SYMBOLS_FOLDER_PROPERTY, "stubs/standin/material-symbols")
  StandInServer.start().pointSettingsAtIt()
  val project = ProjectManager.open(Paths.get(args.firstOrNull() ?: "."))
  SwingUtilities.invokeLater { showProject(project) }
}

/** One window for [project]: its tool windows, the Compose previews, File > New Project and the actions. */
private fun showProject(project: Project) {
  val toolWindows = JTabbedPane()
  for (entry in PluginDescriptor.extensions["com.intellij.toolWindow"].orEmpty()) {
    val toolWindow = ToolWindow(entry["id"]!!)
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
    jMenuBar = JMenuBar().apply {
      add(JMenu("File").apply { add(newProject) })
      add(JMenu("Actions").apply {
        for (action in PluginDescriptor.actions) add(JMenuItem(action["text"]).apply {
          addActionListener { (Class.forName(action["class"]).getDeclaredConstructor().newInstance() as AnAction).actionPerformed(AnActionEvent(project)) }
        })
      })
    }
    contentPane.add(toolWindows)
    setSize(560, 760)
    isVisible = true
  }
}
