// Stand-in for the IntelliJ Platform's ProjectFileIndex and ProjectRootManager: a project's one
// content root is its folder; its content is the files and folders below it, leaving out hidden
// folders and `build` output.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

private fun Project.root() = basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

class ProjectFileIndex private constructor(private val project: Project) {
  private fun isExcluded(name: String) = name.startsWith(".") || name == "build"

  fun isInContent(file: VirtualFile): Boolean {
    val path = project.root()?.let { VfsUtil.getRelativePath(file, it) } ?: return false
    return path.split('/').dropLast(1).none(::isExcluded)
  }

  /** Visits the content below the project's folder; stops, returning false, when [iterator] does. */
  fun iterateContent(iterator: (VirtualFile) -> Boolean): Boolean {
    fun visit(dir: VirtualFile): Boolean = dir.children.all { child ->
      if (child.isDirectory) isExcluded(child.name) || (iterator(child) && visit(child)) else iterator(child)
    }
    return project.root()?.let(::visit) ?: true
  }

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}

class ProjectRootManager private constructor(private val project: Project) {
  val contentRoots: Array<VirtualFile> get() = listOfNotNull(project.root()).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectRootManager(project)
  }
}
