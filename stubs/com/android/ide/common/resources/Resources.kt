// Stand-in for Android's resource items and resolver: a theme is a style whose parent chain reaches a
// framework or library Theme.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.resources.ResourceType
import com.intellij.openapi.vfs.VirtualFile

/** A resource defined in [source]; [libraryName] is the AAR it comes from, null for a module's own. */
class ResourceItem(val name: String, val type: ResourceType, val source: VirtualFile, val resourceValue: ResourceValue?, val libraryName: String? = null)

class ResourceResolver(private val styles: (String) -> StyleResourceValue?) {
  /**
   * Follows the parent chain ([StyleResourceValue.parentStyleName], else the name before the last dot);
   * a parent that is not among the known styles is a theme when it is `Theme` or `Theme.*`.
   */
  fun isTheme(style: StyleResourceValue, cache: MutableMap<ResourceValue, Boolean>?): Boolean {
    cache?.get(style)?.let { return it }
    val seen = mutableSetOf<String>()
    var current: StyleResourceValue? = style
    var result = false
    while (current != null && seen.add(current.name)) {
      val explicit = current.parentStyleName
      val parent = if (explicit != null) plainName(explicit) else current.name.substringBeforeLast('.', "")
      current = if (parent.isEmpty()) null else styles(parent)
      if (current == null) result = parent == "Theme" || parent.startsWith("Theme.")
    }
    cache?.put(style, result)
    return result
  }

  /** `@android:style/Theme.X` or `android:Theme.X` gives `Theme.X`. */
  private fun plainName(reference: String) = reference.removePrefix("@").removePrefix("*").substringAfter("style/").substringAfterLast(':')
}
