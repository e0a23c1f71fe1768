// Stand-in for the IntelliJ Platform's GlobalSearchScope.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.LocalFileSystem

abstract class GlobalSearchScope(val project: Project?) {
  abstract fun contains(file: VirtualFile): Boolean

  abstract fun isSearchInModuleContent(module: Module): Boolean

  abstract fun isSearchInLibraries(): Boolean

  companion object {
    /** The files below the project's folder. */
    @JvmStatic fun projectScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {
      private val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }

      override fun contains(file: VirtualFile) = root != null && VfsUtil.isAncestor(root, file, false)

      override fun isSearchInModuleContent(module: Module) = true

      override fun isSearchInLibraries() = false
    }
  }
}
