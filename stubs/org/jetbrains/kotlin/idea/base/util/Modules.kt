// Stand-in for the Kotlin IDE plug-in's module look-ups for PSI.
package org.jetbrains.kotlin.idea.base.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElement

/** The file's [ModuleUtilCore.KEY_MODULE], else the module holding it. */
val PsiElement.module: Module?
  get() = containingFile.getUserData(ModuleUtilCore.KEY_MODULE) ?: ModuleUtilCore.findModuleForFile(containingFile.virtualFile, project)

object GenericPsiUtils {
  @JvmStatic fun getModule(element: PsiElement) = element.module
}
