// Stand-in for the IntelliJ Platform's GlobalSearchScope.
package com.intellij.psi.search

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * IntelliJ's class also offers scope factories, absent here.
 */
abstract class GlobalSearchScope(project: Project?) {
  abstract fun contains(file: VirtualFile): Boolean
  abstract fun isSearchInModuleContent(module: Module): Boolean
  abstract fun isSearchInLibraries(): Boolean
}
