// Stand-in for the IntelliJ Platform's Messages: Swing dialogs; without a display an input dialog is
// answered by [Messages.testInput] (none: cancelled) and an error is logged.
package com.intellij.openapi.ui

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment.isHeadless
import javax.swing.Icon
import javax.swing.JOptionPane

object Messages {
  @Volatile var testInput: ((message: String) -> String?)? = null

  @JvmStatic fun showInputDialog(project: Project?, message: String, title: String?, icon: Icon?): String? =
    if (isHeadless()) testInput?.invoke(message) else JOptionPane.showInputDialog(message)

  @JvmStatic fun showErrorDialog(project: Project?, message: String, title: String) =
    if (isHeadless()) Logger.getInstance(title).warn(message) else JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE)
}
