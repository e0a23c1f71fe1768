// Stand-in for Android Studio's rendering helpers: build targets and the render cache.
package com.android.tools.idea.rendering

import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderResult
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

val RenderResult.isSuccess: Boolean get() = renderResult.isSuccess

/** What is built for [file]: its module. */
open class BuildTargetReference(val module: Module, file: VirtualFile) {
  companion object {
    @JvmStatic fun from(module: Module, file: VirtualFile) = BuildTargetReference(module, file)
  }
}

class AndroidBuildTargetReference(facet: AndroidFacet, file: VirtualFile) : BuildTargetReference(facet.module, file) {
  companion object {
    @JvmStatic fun from(facet: AndroidFacet, file: VirtualFile) = AndroidBuildTargetReference(facet, file)
  }
}

object RenderUtils {
  /** Each render here starts afresh, so there is no cache to clear. */
  @JvmStatic fun clearCache(configurations: List<Configuration>) {}
}
