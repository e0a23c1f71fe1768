// Stand-in for the IntelliJ Platform's ProjectFileIndex: a project's content is the files and folders
// below its folder, leaving out hidden folders and `build` output.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

fun interface ContentIterator {
  fun processFile(fileOrDir: VirtualFile): Boolean
}

class ProjectFileIndex private constructor(private val project: Project) {
  private val root: VirtualFile? get() = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

  private fun isExcluded(name: String) = name.startsWith(".") || name == "build"

  fun isInContent(file: VirtualFile): Boolean {
    val path = root?.let { VfsUtil.getRelativePath(file, it) } ?: return false
    return path.split('/').dropLast(1).none(::isExcluded)
  }

  /** Visits the content below the project's folder; stops, returning false, when [iterator] does. */
  fun iterateContent(iterator: ContentIterator): Boolean {
    fun visit(dir: VirtualFile): Boolean = dir.children.all { child ->
      if (child.isDirectory) isExcluded(child.name) || (iterator.processFile(child) && visit(child)) else iterator.processFile(child)
    }
    return root?.let(::visit) ?: true
  }

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
