// Stand-in for the IntelliJ Platform's ProjectRootManager: a project's one content root is its folder.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

class ProjectRootManager private constructor(private val project: Project) {
  val contentRoots: Array<VirtualFile>
    get() = listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectRootManager(project)
  }
}
