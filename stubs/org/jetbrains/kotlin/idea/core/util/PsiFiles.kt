// Stand-in for the Kotlin IDE plug-in's VirtualFile.toPsiFile.
package org.jetbrains.kotlin.idea.core.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager

fun VirtualFile.toPsiFile(project: Project) = PsiManager.getInstance(project).findFile(this)
