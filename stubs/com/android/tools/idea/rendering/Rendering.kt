// Stand-in for Android Studio's rendering helpers.
package com.android.tools.idea.rendering

import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

val RenderResult.isSuccess get() = renderResult.isSuccess

class BuildTargetReference(val module: Module) {
  companion object {
    @JvmStatic fun from(module: Module, file: VirtualFile) = BuildTargetReference(module)
  }
}

object AndroidBuildTargetReference {
  @JvmStatic fun from(facet: AndroidFacet, file: VirtualFile) = BuildTargetReference(facet.module)
}

/**
 * clearCache does nothing here, unlike Android Studio's, which drops the cached render data for
 * these configurations.
 */
object RenderUtils {
  /** Each render here starts afresh. */
  @JvmStatic fun clearCache(configurations: List<Configuration>) {}
}
