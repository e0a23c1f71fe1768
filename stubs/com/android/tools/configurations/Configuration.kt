// Stand-in for Android Studio's render Configuration: the theme from the module's manifest, a
// device (screen size in dp), locale, font scale, and a resource resolver over the module's and its
// dependencies' resources.
package com.android.tools.configurations

import com.android.ide.common.rendering.api.ResourceNamespace
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.ide.common.resources.ResourceResolver
import com.android.resources.ResourceType
import com.android.tools.idea.res.AndroidDependenciesCache
import com.android.tools.idea.res.StudioResourceRepositoryManager
import com.intellij.openapi.vfs.readText
import org.jetbrains.android.facet.AndroidFacet

data class Device(val id: String, val widthDp: Int, val heightDp: Int) {
  companion object {
    val PHONE = Device("Medium Phone", 411, 891)
    val FOLDABLE = Device("Unfolded Foldable", 673, 841)
    val TABLET = Device("Medium Tablet", 1280, 800)
    val DESKTOP = Device("Desktop", 1920, 1080)

    /** A device from a preview's `device` text: `spec:width=..dp,height=..dp`, or a name that says which kind. */
    fun parse(text: String?): Device {
      val value = text?.lowercase() ?: return PHONE
      val width = Regex("""width=(\d+)""").find(value)?.groupValues?.get(1)?.toInt()
      val height = Regex("""height=(\d+)""").find(value)?.groupValues?.get(1)?.toInt()
      if (width != null && height != null) return Device("spec", width, height)
      return listOf("fold" to FOLDABLE, "tablet" to TABLET, "desktop" to DESKTOP).firstOrNull { it.first in value }?.second ?: PHONE
    }
  }
}

class Configuration(val facet: AndroidFacet) {
  var theme: String = facet.module.moduleRoot.findFileByRelativePath("src/main/AndroidManifest.xml")
    ?.let { Regex("""<application[^>]*android:theme="([^"]+)"""").find(it.readText())?.groupValues?.get(1) }
    ?: "@android:style/Theme.Material.Light"
  var device: Device = Device.PHONE
  var fontScale: Float = 1f
  private var localeTag = ""
  val locale: String get() = localeTag

  fun setLocale(locale: String) {
    localeTag = locale
  }

  fun getResourceResolver(): ResourceResolver {
    val repositories = listOf(StudioResourceRepositoryManager.getModuleResources(facet)) +
      AndroidDependenciesCache.getAllAndroidDependencies(facet.module, false).map(StudioResourceRepositoryManager::getModuleResources)
    val styles = repositories.flatMap { it.getResources(ResourceNamespace.TODO(), ResourceType.STYLE).values() }
      .mapNotNull { it.resourceValue as? StyleResourceValue }
    // The module's own style wins over a dependency's of the same name.
    val byName = buildMap { styles.forEach { putIfAbsent(it.name, it) } }
    return ResourceResolver(byName::get)
  }
}
