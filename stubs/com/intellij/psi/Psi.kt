// Stand-in for the IntelliJ Platform's PSI: a file's text as a tree of elements, each a range of that
// text; files parsed on request (Kotlin files by the Kotlin PSI stand-in), smart pointers and a traverser.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.xml.XmlFile
import org.jetbrains.kotlin.psi.KtFile

/** The text from [startOffset] to [endOffset] of its file, with the elements inside it as children. */
open class PsiElement(val startOffset: Int, val endOffset: Int) : UserDataHolderBase() {
  var parent: PsiElement? = null
    private set
  private val childList = mutableListOf<PsiElement>()
  val children: List<PsiElement> get() = childList

  open val containingFile: PsiFile get() = parent!!.containingFile
  open val project: Project get() = containingFile.project
  open val text: String get() = containingFile.text.substring(startOffset, endOffset)
  val textRange: TextRange get() = TextRange(startOffset, endOffset)

  /** The element's name, for elements that have one. */
  open val name: String? get() = null

  fun addChild(child: PsiElement) {
    child.parent = this
    childList += child
  }
}

/** A file's whole text. */
open class PsiFile(override val project: Project, val virtualFile: VirtualFile, override val text: String) : PsiElement(0, text.length) {
  override val containingFile: PsiFile get() = this
  override val name: String get() = virtualFile.name
}

class PsiManager private constructor(private val project: Project) {
  /** Parses [file] as it is on disk: Kotlin and XML files by their kind, others as plain text; null for folders. */
  fun findFile(file: VirtualFile): PsiFile? {
    if (!file.isValid || file.isDirectory) return null
    val text = file.readText()
    return when (file.extension) {
      "kt", "kts" -> KtFile(project, file, text)
      "xml" -> XmlFile(project, file, text)
      else -> PsiFile(project, file, text)
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project) = PsiManager(project)
  }
}

/** Points at an element across re-parses of its file: the same kind of element with the same name and rank. */
class SmartPsiElementPointer<E : PsiElement> internal constructor(private var current: E) {
  private val rank = SyntaxTraverser.psiTraverser(current.containingFile).filter(current.javaClass)
    .filter { it.name == current.name }.indexOf(current)

  /** The element in the file as it is now, or null when the file or the element is gone. */
  val element: E?
    get() {
      val file = current.containingFile
      if (!file.virtualFile.isValid) return null
      if (file.virtualFile.readText() != file.text) {
        val fresh = PsiManager.getInstance(file.project).findFile(file.virtualFile) ?: return null
        current = SyntaxTraverser.psiTraverser(fresh).filter(current.javaClass).filter { it.name == current.name }.getOrNull(rank) ?: return null
      }
      return current
    }
}

object SmartPointerManager {
  @JvmStatic fun <E : PsiElement> createPointer(element: E): SmartPsiElementPointer<E> = SmartPsiElementPointer(element)
}

/** Walks an element and everything below it, parents before children. */
class SyntaxTraverser private constructor(private val root: PsiElement) {
  private fun all(): Sequence<PsiElement> = sequence {
    val stack = ArrayDeque(listOf(root))
    while (stack.isNotEmpty()) {
      val element = stack.removeFirst()
      yield(element)
      element.children.asReversed().forEach(stack::addFirst)
    }
  }

  fun <T : PsiElement> filter(type: Class<T>): List<T> = all().filter(type::isInstance).map(type::cast).toList()

  companion object {
    @JvmStatic fun psiTraverser(root: PsiElement) = SyntaxTraverser(root)
  }
}
