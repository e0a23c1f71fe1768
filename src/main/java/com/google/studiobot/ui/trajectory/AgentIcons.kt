/*
 * Avatar icon keys for the user and the bot; each passes one SVG path twice.
 */
package com.google.studiobot.ui.trajectory

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object AgentIcons {
  val defaultAvatar = IntelliJIconKey("icons/user-profile-active.svg", "icons/user-profile-active.svg", javaClass)
  val botAvatar = IntelliJIconKey("icons/bot-avatar.svg", "icons/bot-avatar.svg", javaClass)
}
