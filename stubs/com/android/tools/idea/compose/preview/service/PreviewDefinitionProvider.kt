// Stand-in for Android Studio's preview definitions service.
package com.android.tools.idea.compose.preview.service

import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import kotlinx.coroutines.flow.flow

class PreviewDefinition(val displayName: String, val functionPointer: SmartPsiElementPointer<PsiElement>, val annotationPointer: SmartPsiElementPointer<PsiElement>)

@Service(Service.Level.PROJECT)
class PreviewDefinitionProvider(private val project: Project) {
  val previews = flow {
    val files = buildList { ProjectFileIndex.getInstance(project).iterateContent { if (it.extension == "kt") add(it); true } }
    emit(files.associateWith { file ->
      AnnotationFilePreviewElementFinder.findPreviewElements(project, file).map { element ->
        val functionName = element.methodFqn.substringAfterLast('.')
        val name = element.displaySettings.name.takeIf { it != functionName }?.let { "$functionName - $it" } ?: functionName
        PreviewDefinition(name, element.previewBody!!, element.previewElementDefinition!!)
      }
    }.filterValues { it.isNotEmpty() })
  }
}
