// Stand-in for the IntelliJ Platform's AnAction: an action registered in plugin.xml that the host performs.
package com.intellij.openapi.actionSystem

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}
