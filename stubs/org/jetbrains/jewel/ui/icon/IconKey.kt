// Stand-in for Jewel's icon keys: an icon is an SVG resource found through a class's loader.
package org.jetbrains.jewel.ui.icon

interface IconKey {
  val iconClass: Class<*>

  fun path(): String
}

class IntelliJIconKey(val oldUiPath: String, val newUiPath: String, override val iconClass: Class<*>) : IconKey {
  override fun path(): String = newUiPath
}
