// Stand-in for the Android plug-in's AndroidFacet.
package org.jetbrains.android.facet

import com.intellij.openapi.module.Module

/**
 * Unlike the plug-in, which returns the facet configured on the module, this stub gives one only
 * when the module root holds src/main/AndroidManifest.xml.
 */
class AndroidFacet private constructor(val module: Module) {
  companion object {
    @JvmStatic fun getInstance(module: Module) = module.takeIf { it.moduleRoot.findFileByRelativePath("src/main/AndroidManifest.xml") != null }?.let(::AndroidFacet)
  }
}
