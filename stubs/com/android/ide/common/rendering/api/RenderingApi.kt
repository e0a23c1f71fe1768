// Stand-in for Android's layoutlib API: resource values and rendered views.
package com.android.ide.common.rendering.api

object ResourceNamespace {
  @JvmStatic fun TODO() = this
}

open class ResourceValue(val name: String, val value: String?)

class StyleResourceValue(name: String, val parentStyleName: String?) : ResourceValue(name, null)

/** Bounds in dp; [cookie] is where the view is written, [viewObject] its text. */
class ViewInfo(
  val className: String, val cookie: Any?, val left: Int, val top: Int, val right: Int, val bottom: Int, val viewObject: Any? = null,
  val children: List<ViewInfo> = emptyList(),
)
