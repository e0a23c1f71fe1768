// Stand-in for Android Studio's preview definitions service: the @Preview functions of the project's
// Kotlin files, read afresh each time the flow is collected.
package com.android.tools.idea.compose.preview.service

import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class PreviewDefinition(
  val displayName: String,
  val functionPointer: SmartPsiElementPointer<PsiElement>,
  val annotationPointer: SmartPsiElementPointer<PsiElement>,
)

@Service(Service.Level.PROJECT)
class PreviewDefinitionProvider(private val project: Project) {
  /** The previews by file; hidden and build folders are skipped. */
  val previews: Flow<Map<VirtualFile, List<PreviewDefinition>>> = flow {
    val root = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    emit(root?.let(::kotlinFiles).orEmpty().associateWith { file ->
      AnnotationFilePreviewElementFinder.findPreviewElements(project, file).map { element ->
        val functionName = element.methodFqn.substringAfterLast('.')
        val name = element.displaySettings.name.takeIf { it != functionName }?.let { " - $it" } ?: ""
        PreviewDefinition("$functionName$name", element.previewBody!!, element.previewElementDefinition!!)
      }
    }.filterValues { it.isNotEmpty() })
  }

  private fun kotlinFiles(dir: VirtualFile): List<VirtualFile> = dir.children.flatMap {
    when {
      it.isDirectory -> if (it.name.startsWith(".") || it.name == "build") emptyList() else kotlinFiles(it)
      it.extension == "kt" -> listOf(it)
      else -> emptyList()
    }
  }
}
