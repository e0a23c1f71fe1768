// Stand-in for the IDE's platform icons as Jewel keys: plain placeholder SVGs beside this file.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object AllIconsKeys {
  private fun key(name: String) = "org/jetbrains/jewel/ui/icons/$name.svg".let { IntelliJIconKey(it, it, AllIconsKeys::class.java) }

  object General {
    val Add = key("add")
    val ChevronDown = key("chevronDown")
    val ChevronUp = key("chevronUp")
  }

  object Actions {
    val Checked = key("checked")
    val Copy = key("copy")
    val ListFiles = key("listFiles")
    val Preview = key("preview")
    val RunToCursor = key("runToCursor")
  }
}
