/*
 * Icon keys for send, stop and two avatar-style glyphs, each repeating one SVG path resolved
 * through Icons' class.
 */
package com.google.studiobot.ui.trajectory

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object Icons {
  val Submit = IntelliJIconKey("icons/send-prompt.svg", "icons/send-prompt.svg", Icons::class.java)
  val Stop = IntelliJIconKey("icons/stop-query.svg", "icons/stop-query.svg", Icons::class.java)
  val Gemini = IntelliJIconKey("icons/gemini.svg", "icons/gemini.svg", Icons::class.java)
  val User = IntelliJIconKey("icons/user.svg", "icons/user.svg", Icons::class.java)
}
