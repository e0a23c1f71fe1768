// Stand-in for the IntelliJ Platform's PSI: a file's text as a tree of elements.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import org.jetbrains.kotlin.psi.KtFile

open class PsiElement(val startOffset: Int, val endOffset: Int) : UserDataHolderBase() {
  var parent: PsiElement? = null
    private set
  val children = mutableListOf<PsiElement>()

  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project: Project get() = containingFile.project
  open val text: String get() = containingFile.text.substring(startOffset, endOffset)
  val textRange get() = TextRange(startOffset, endOffset)
  open val name: String? get() = null

  fun addChild(child: PsiElement) {
    child.parent = this
    children += child
  }
}

/**
 * Its parent stays null here, where IntelliJ gives the PsiDirectory of the containing folder.
 */
open class PsiFile(override val project: Project, val virtualFile: VirtualFile, override val text: String) : PsiElement(0, text.length) {
  override val containingFile get() = this
  override val name get() = virtualFile.name
}

class PsiManager private constructor(private val project: Project) {
  /**
   * Builds a new file object on each call, where IntelliJ returns the same cached PSI file until
   * the file changes.
   */
  fun findFile(file: VirtualFile) = when {
    !file.isValid || file.isDirectory -> null
    file.extension in listOf("kt", "kts") -> KtFile(project, file, file.readText())
    else -> PsiFile(project, file, file.readText())
  }

  companion object {
    @JvmStatic fun getInstance(project: Project) = PsiManager(project)
  }
}

/** After a change, finds the element again by its kind, name and rank. */
class SmartPsiElementPointer<E : PsiElement> internal constructor(private var current: E) {
  private fun same(root: PsiElement) = SyntaxTraverser.psiTraverser(root).filter(current.javaClass).filter { it.name == current.name }
  private val rank = same(current.containingFile).indexOf(current)

  val element: E?
    get() {
      val file = current.containingFile
      if (!file.virtualFile.isValid) return null
      if (file.virtualFile.readText() != file.text) {
        current = same(PsiManager.getInstance(file.project).findFile(file.virtualFile) ?: return null).getOrNull(rank) ?: return null
      }
      return current
    }
}

object SmartPointerManager {
  @JvmStatic fun <E : PsiElement> createPointer(element: E) = SmartPsiElementPointer(element)
}

/** Parents before children. */
class SyntaxTraverser private constructor(private val root: PsiElement) {
  private fun all(element: PsiElement): List<PsiElement> = listOf(element) + element.children.flatMap(::all)

  fun <T : PsiElement> filter(type: Class<T>): List<T> = all(root).filterIsInstance(type)

  companion object {
    @JvmStatic fun psiTraverser(root: PsiElement) = SyntaxTraverser(root)
  }
}
