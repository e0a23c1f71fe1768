// Stand-in for Android's resource items and resolver.
package com.android.ide.common.resources

import com.android.ide.common.rendering.api.ResourceValue
import com.android.ide.common.rendering.api.StyleResourceValue
import com.android.resources.ResourceType
import com.intellij.openapi.vfs.VirtualFile

class ResourceItem(val name: String, val type: ResourceType, val source: VirtualFile, val resourceValue: ResourceValue?, val libraryName: String? = null)

class ResourceResolver(private val styles: (String) -> StyleResourceValue?) {
  /** The first parent (by `parent`, else the name before the last dot) outside [styles] decides. */
  fun isTheme(style: StyleResourceValue, cache: MutableMap<ResourceValue, Boolean>?): Boolean {
    val seen = mutableSetOf<String>()
    var current = style
    while (seen.add(current.name)) {
      // `@android:style/Theme.X` and `android:Theme.X` are `Theme.X`.
      val parent = current.parentStyleName?.removePrefix("@")?.removePrefix("*")?.substringAfter("style/")?.substringAfterLast(':')
        ?: current.name.substringBeforeLast('.', "")
      if (parent.isEmpty()) return false
      current = styles(parent) ?: return parent == "Theme" || parent.startsWith("Theme.")
    }
    return false
  }
}
