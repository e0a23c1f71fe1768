// Stand-in for the IntelliJ Platform's service container: services are read from
// META-INF/plugin.xml (applicationService/projectService), and a class annotated @Service resolves
// to itself. Each service is created once per container.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}

interface ComponentManager {
  fun <T : Any> getService(serviceClass: Class<T>): T
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Creates services for a project (or, with a null project, for the application). */
@Suppress("UNCHECKED_CAST")
class ServiceContainer(private val project: Project?) {
  private val created = ConcurrentHashMap<Class<*>, Any>()
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun <T : Any> get(serviceClass: Class<T>): T = created[serviceClass] as T? ?: synchronized(this) {
    created.getOrPut(serviceClass) {
      val services = if (project == null) PluginDescriptor.applicationServices else PluginDescriptor.projectServices
      val implementation = services[serviceClass.name]?.let { Class.forName(it) }
        ?: serviceClass.takeIf { it.isAnnotationPresent(Service::class.java) }
        ?: error("No service registered for ${serviceClass.name}")
      instantiate(implementation, project, scope)
    } as T
  }

  fun <T : Any> ifCreated(serviceClass: Class<T>): T? = created[serviceClass] as T?

  companion object {
    /** Calls the constructor the host would: with the project and/or a coroutine scope, or none. */
    fun instantiate(implementation: Class<*>, project: Project?, scope: CoroutineScope): Any {
      implementation.kotlin.objectInstance?.let { return it }
      for (constructor in implementation.declaredConstructors.sortedByDescending { it.parameterCount }) {
        val args = constructor.parameterTypes.map {
          when {
            Project::class.java.isAssignableFrom(it) -> project
            CoroutineScope::class.java.isAssignableFrom(it) -> scope
            else -> null
          }
        }
        if (args.all { it != null }) return constructor.apply { isAccessible = true }.newInstance(*args.toTypedArray())
      }
      error("No usable constructor in ${implementation.name}")
    }
  }
}
