// Stand-in for the host's Compose icon keys: plain placeholder SVGs beside this file.
package icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object StudioIconsCompose {
  object StudioBot {
    val genericAiAction = "icons/genericAiAction.svg".let { IntelliJIconKey(it, it, StudioIconsCompose::class.java) }
  }
}
