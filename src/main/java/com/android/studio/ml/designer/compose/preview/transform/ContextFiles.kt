/*
 * Finds the Kotlin files a preview function's calls reach. It first indexes every named function
 * in project content, then walks call names breadth-first from the preview function, matching
 * callees by simple name only. The preview's own file is kept apart from the other files reached.
 */
package com.android.studio.ml.designer.compose.preview.transform

import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * supportingFiles never contains primaryFile and lists each file once.
 */
class ContextFiles(val primaryFile: PsiFile, val supportingFiles: List<PsiFile>)

/** The preview's file, and the project's Kotlin files declaring functions its calls reach. */
fun collectContextFiles(previewFunction: KtNamedFunction): ContextFiles = runReadAction {
  val primary = previewFunction.containingFile
  val functions = mutableListOf<KtNamedFunction>()
  /**
   * Visits every file in project content, and returning true keeps the iteration going. The
   * primary file's PsiFile is reused as it is; any other file is looked up only when its extension
   * is kt.
   */
  ProjectFileIndex.getInstance(primary.project).iterateContent { file ->
    val psi = if (file == primary.virtualFile) primary else if (file.extension == "kt") PsiManager.getInstance(primary.project).findFile(file) else null
    psi?.let { functions += SyntaxTraverser.psiTraverser(it).filter(KtNamedFunction::class.java) }
    true
  }
  /**
   * Overloads and same-named functions in different files share one key, so a single call name
   * reaches all of them.
   */
  val byName = functions.groupBy { it.name }
  /**
   * Adding to a linked set returns false for a function already reached. That queues each function
   * once and ends the walk on recursive calls.
   */
  val reached = linkedSetOf(previewFunction)
  val queue = ArrayDeque(reached)
  while (queue.isNotEmpty()) {
    val function = queue.removeFirst()
    val body = function.bodyRange ?: continue
    // Any word followed by ( or { in the body's slice of the text counts as a call: both "Row {"
    // and "Text(" match. A word that names no indexed function adds nothing.
    Regex("""\b(\w+)\s*[({]""").findAll((function.containingFile as KtFile).maskedText.substring(body.first, body.last + 1))
      .flatMap { byName[it.groupValues[1]].orEmpty() }.filter(reached::add).forEach(queue::addLast)
  }
  /**
   * Files reached several times appear once, and the preview's own file appears only as primary.
   */
  ContextFiles(primary, reached.map { it.containingFile }.distinct() - primary)
}
