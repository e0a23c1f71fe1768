// Stand-in for Android Studio's ConfigurationManager.
package com.android.tools.idea.configurations

import com.android.tools.configurations.Configuration
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

class ConfigurationManager private constructor(private val facet: AndroidFacet) {
  /**
   * Ignores file and builds a new Configuration on each call, with no caching.
   */
  fun getConfiguration(file: VirtualFile) = Configuration(facet)

  companion object {
    @JvmStatic fun getOrCreateInstance(module: Module) = ConfigurationManager(AndroidFacet.getInstance(module) ?: error("${module.name} is not an Android module"))
  }
}
