// Stand-in for the IntelliJ Platform's PsiTreeUtil.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** The nearest of [type] above [element]. */
  @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.filterIsInstance(type).firstOrNull()
}
