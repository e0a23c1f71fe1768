// Stand-in for Android's layoutlib API: resource namespaces and values, and the rendered view tree.
package com.android.ide.common.rendering.api

class ResourceNamespace private constructor() {
  companion object {
    val RES_AUTO = ResourceNamespace()

    /** The app's own namespace, where code has not yet said which one it means. */
    @JvmStatic fun TODO() = RES_AUTO
  }
}

open class ResourceValue(val name: String, val value: String?)

/** A style; [parentStyleName] is its `parent` attribute as written, if any. */
class StyleResourceValue(name: String, val parentStyleName: String?) : ResourceValue(name, null)

/** One rendered view: its class, bounds in dp within the root, source [cookie] and [children]. */
class ViewInfo(
  val className: String,
  val cookie: Any?,
  val left: Int,
  val top: Int,
  val right: Int,
  val bottom: Int,
  val viewObject: Any? = null,
  val accessibilityObject: Any? = null,
  val children: List<ViewInfo> = emptyList(),
)
