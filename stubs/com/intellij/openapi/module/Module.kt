// Stand-in for the IntelliJ Platform's Module: a named folder of a project.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class Module(val project: Project, val name: String, val moduleRoot: VirtualFile) {
  override fun equals(other: Any?) = other is Module && other.moduleRoot == moduleRoot

  override fun hashCode() = moduleRoot.hashCode()

  override fun toString() = "Module($name)"
}
