// Stand-in for the IntelliJ Platform's Project: a project is a folder on disk, with its own services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import java.nio.file.Path

interface Project : ComponentManager, Disposable.Default {
  val basePath: String?
  val name: String
}

/** A project opened from [root]; its services come from plugin.xml's project services. */
class ProjectImpl(root: Path) : Project {
  override val basePath: String = root.toAbsolutePath().normalize().toString()
  override val name: String = root.fileName?.toString() ?: basePath
  private val services = ServiceContainer(this)

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun toString() = "Project($basePath)"
}

object ProjectManager {
  private val open = java.util.concurrent.ConcurrentHashMap<String, Project>()

  val openProjects: List<Project> get() = open.values.toList()

  /** Opens [root] as a project, once per folder. */
  fun open(root: Path): Project =
    open.computeIfAbsent(root.toAbsolutePath().normalize().toString()) { ProjectImpl(root) }
}
