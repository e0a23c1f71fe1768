// Stand-in for the IntelliJ Platform's actions: an action that the host performs, action groups,
// and the event that carries the project and the data (preview, image, ...) its place hands over by key.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val templateText: String? = null) {
  abstract fun actionPerformed(e: AnActionEvent)
}

/** A group of actions; performing the group itself does nothing. */
open class DefaultActionGroup(text: String?, private val actions: List<AnAction>) : AnAction(text) {
  fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()

  override fun actionPerformed(e: AnActionEvent) {}
}

class DataKey<T> private constructor(val name: String) {
  companion object {
    @JvmStatic fun <T> create(name: String) = DataKey<T>(name)
  }
}

class AnActionEvent(val project: Project?, private val data: (String) -> Any? = { null }) {
  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = data(key.name) as T?
}
