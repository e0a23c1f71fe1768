// Stand-in for the IntelliJ Platform's Application: application services from plugin.xml, read and
// write actions that run their block, and the EDT as Swing's event thread.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Computable
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

class Application internal constructor() : ComponentManager {
  private val services = ServiceContainer(null)
  internal val scope: CoroutineScope get() = services.scope

  override fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T? = services.ifCreated(serviceClass)

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeLater(runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: () -> Unit) =
    if (SwingUtilities.isEventDispatchThread()) runnable() else SwingUtilities.invokeAndWait(runnable)

  fun isDispatchThread(): Boolean = SwingUtilities.isEventDispatchThread()

  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()

  fun <T> runWriteAction(computable: Computable<T>): T = computable.compute()

  fun executeOnPooledThread(runnable: Runnable) = java.util.concurrent.ForkJoinPool.commonPool().submit(runnable)
}

object ApplicationManager {
  private val app by lazy { Application() }

  @JvmStatic fun getApplication(): Application = app

  internal val scope: CoroutineScope get() = app.scope
}

/** The host's UI thread dispatcher is Swing's. */
val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runWriteAction(action: () -> T): T = action()

object WriteAction {
  @JvmStatic fun <T> compute(action: () -> T): T = action()

  @JvmStatic fun run(action: () -> Unit) = action()

  @JvmStatic fun runAndWait(action: () -> Unit) = ApplicationManager.getApplication().invokeAndWait(action)

  @JvmStatic fun <T, E : Throwable> computeAndWait(action: () -> T): T {
    var result: Result<T>? = null
    ApplicationManager.getApplication().invokeAndWait { result = runCatching(action) }
    return result!!.getOrThrow()
  }
}

object ReadAction {
  @JvmStatic fun <T> compute(action: () -> T): T = action()
}
