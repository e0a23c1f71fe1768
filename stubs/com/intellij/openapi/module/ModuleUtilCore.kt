// Stand-in for the IntelliJ Platform's ModuleUtilCore.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

object ModuleUtilCore {
  /** Names the module of a PSI file that lies outside it. */
  @JvmField val KEY_MODULE = Key.create<Module>("KEY_MODULE")

  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? {
    val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) } ?: return null
    if (!VfsUtil.isAncestor(root, file, false)) return null
    // IntelliJ asks the project model, but this picks the nearest folder, from the file upward,
    // holding build.gradle(.kts) or src/main.
    return generateSequence(file) { it.parent.takeIf { _ -> it != root } }
      .firstOrNull { dir -> dir.isDirectory && listOf("build.gradle", "build.gradle.kts", "src/main").any { dir.findFileByRelativePath(it) != null } }
      ?.let { Module(project, if (it == root) project.name else it.name, it) }
  }
}
