// Stand-in for the IntelliJ Platform's AnAction: an action registered in plugin.xml that the host performs.
package com.intellij.openapi.actionSystem

abstract class AnAction(val templateText: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)
}

/** A group of actions; performing the group itself does nothing. */
open class DefaultActionGroup(text: String?, actions: List<AnAction>) : AnAction(text) {
  private val children = actions.toMutableList()

  fun add(action: AnAction) {
    children += action
  }

  fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()

  override fun actionPerformed(e: AnActionEvent) {}
}
