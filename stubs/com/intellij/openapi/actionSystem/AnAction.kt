// Stand-in for the IntelliJ Platform's AnAction: something the user runs from a menu.
package com.intellij.openapi.actionSystem

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}
