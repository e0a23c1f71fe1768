// Stand-in for Android Studio's render Configuration and devices.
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

    /** `spec:width=..dp,height=..dp`, or a name that says which kind. */
    fun parse(text: String?): Device {
      val value = text?.lowercase() ?: return PHONE
      fun dp(name: String) = Regex("""$name=(\d+)""").find(value)?.groupValues?.get(1)?.toInt()
      val width = dp("width")
      val height = dp("height")
      if (width != null && height != null) return Device("spec", width, height)
      return listOf("fold" to FOLDABLE, "tablet" to TABLET, "desktop" to DESKTOP).firstOrNull { it.first in value }?.second ?: PHONE
    }
  }
}

class Configuration(val facet: AndroidFacet) {
  var theme = facet.module.moduleRoot.findFileByRelativePath("src/main/AndroidManifest.xml")
    ?.let { Regex("""<application[^>]*android:theme="([^"]+)"""").find(it.readText())?.groupValues?.get(1) }
    ?: "@android:style/Theme.Material.Light"
  var device = Device.PHONE
  var fontScale = 1f
  var locale = ""
    private set

  fun setLocale(locale: String) {
    this.locale = locale
  }

  /** A module's own style wins over a dependency's. */
  fun getResourceResolver(): ResourceResolver {
    // Only the style resources of the module and its dependencies are gathered, with no framework
    // styles, unlike Android Studio's resolver, which also serves other resource types and the
    // framework's resources.
    val styles = (listOf(facet) + AndroidDependenciesCache.getAllAndroidDependencies(facet.module, false))
      .flatMap { StudioResourceRepositoryManager.getModuleResources(it).getResources(ResourceNamespace.TODO(), ResourceType.STYLE).values() }
      .mapNotNull { it.resourceValue as? StyleResourceValue }
    val byName = buildMap { styles.forEach { putIfAbsent(it.name, it) } }
    return ResourceResolver(byName::get)
  }
}
