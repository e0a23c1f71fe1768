// Stand-in for the Android plug-in's AndroidFacet: a module with src/main/AndroidManifest.xml is an Android module.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module

class AndroidFacet private constructor(val module: Module) {
  override fun equals(other: Any?) = other is AndroidFacet && other.module == module

  override fun hashCode() = module.hashCode()

  companion object {
    @JvmStatic fun getInstance(module: Module): AndroidFacet? =
      if (module.moduleRoot.findFileByRelativePath("src/main/AndroidManifest.xml") != null) AndroidFacet(module) else null
  }
}
