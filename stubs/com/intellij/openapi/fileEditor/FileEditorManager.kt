// Stand-in for the IntelliJ Platform's FileEditorManager: opening a file records it as open, last
// opened last; no editor is drawn.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class FileEditorManager {
  private val open = CopyOnWriteArrayList<VirtualFile>()

  val openFiles: Array<VirtualFile> get() = open.toTypedArray()

  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    open.remove(file)
    open.add(file)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.service()
  }
}
