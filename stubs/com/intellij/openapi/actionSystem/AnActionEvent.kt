// Stand-in for the IntelliJ Platform's AnActionEvent: the project an action is performed in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
