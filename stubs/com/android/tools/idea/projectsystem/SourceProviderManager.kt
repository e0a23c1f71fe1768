// Stand-in for Android Studio's SourceProviderManager: the source sets are the module's src/* folders.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

class SourceProviders(val manifestFiles: List<VirtualFile>, val resDirectories: List<VirtualFile>)

class SourceProviderManager private constructor(private val facet: AndroidFacet) {
  /** The manifests and res/ folders of every source set, main first. */
  val sources: SourceProviders
    get() {
      val sets = facet.module.moduleRoot.findChild("src")?.children.orEmpty().filter { it.isDirectory }.sortedBy { it.name != "main" }
      return SourceProviders(sets.mapNotNull { it.findChild("AndroidManifest.xml") }, sets.mapNotNull { it.findChild("res") })
    }

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet) = SourceProviderManager(facet)
  }
}
