// Stand-in for Android Studio's SourceProviderManager.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

class SourceProviders(val manifestFiles: List<VirtualFile>, val resDirectories: List<VirtualFile>)

/** The source sets are the folders in the module's src, main first. */
class SourceProviderManager private constructor(facet: AndroidFacet) {
  private val sets = facet.module.moduleRoot.findChild("src")?.children.orEmpty().filter { it.isDirectory }.sortedBy { it.name != "main" }
  val sources = SourceProviders(sets.mapNotNull { it.findChild("AndroidManifest.xml") }, sets.mapNotNull { it.findChild("res") })

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet) = SourceProviderManager(facet)
  }
}
