// Stand-in for the IntelliJ Platform's PsiTreeUtil: walks up the element tree.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

object PsiTreeUtil {
  /** The nearest parent of [element] (not itself) of class [type]. */
  @JvmStatic fun <T : PsiElement> getParentOfType(element: PsiElement?, type: Class<T>): T? =
    generateSequence(element?.parent) { it.parent }.firstOrNull(type::isInstance)?.let(type::cast)
}
