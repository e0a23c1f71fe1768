// Stand-in for the Android plug-in's class loader overlays; no classes are loaded here.
package org.jetbrains.android.uipreview

import com.android.tools.idea.rendering.BuildTargetReference
import java.nio.file.Path

class ModuleClassLoaderOverlays private constructor() {
  fun pushOverlayPath(path: Path) {}

  companion object {
    @JvmStatic fun getInstance(target: BuildTargetReference) = ModuleClassLoaderOverlays()
  }
}
