// Stand-in for the IntelliJ Platform's Application: application services from plugin.xml, read and
// write actions that run their block, and the EDT as Swing's event thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application internal constructor() : ComponentManager {
  private val services = ServiceContainer(null)
  internal val scope get() = services.scope

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services.ifCreated(serviceClass)

  fun invokeLater(runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
  private val app by lazy { Application() }

  @JvmStatic fun getApplication(): Application = app
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/**
 * Read and write actions here just run the block on the calling thread, while IntelliJ's take its
 * read or write lock first.
 */
suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()

object WriteAction {
  @JvmStatic fun <T, E : Throwable> computeAndWait(action: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return action()
    var result: Result<T>? = null
    SwingUtilities.invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }
}
