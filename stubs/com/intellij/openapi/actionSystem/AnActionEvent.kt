// Stand-in for the IntelliJ Platform's AnActionEvent: the run of an action, in a project or none.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
