// Stand-in for the Android plug-in's class loader overlays: folders of freshly compiled classes that
// a module's previews load before its built classes.
package org.jetbrains.android.uipreview

import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.module.Module
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class ModuleClassLoaderOverlays private constructor() {
  /** Newest first. */
  val overlayPaths = mutableListOf<Path>()

  @Synchronized fun pushOverlayPath(path: Path) {
    overlayPaths.remove(path)
    overlayPaths.add(0, path)
  }

  companion object {
    private val instances = ConcurrentHashMap<Module, ModuleClassLoaderOverlays>()

    @JvmStatic fun getInstance(target: BuildTargetReference): ModuleClassLoaderOverlays = instances.getOrPut(target.module) { ModuleClassLoaderOverlays() }
  }
}
