// Stand-in for Android Studio's Compose preview finder: the preview annotations (`@Preview`,
// `@PreviewLightDark`, ...) written on a Kotlin file's functions; and the light file that holds a
// preview's generated layout.
package com.android.tools.idea.compose.preview

import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.PreviewConfiguration
import com.android.tools.preview.PreviewDisplaySettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

object AnnotationFilePreviewElementFinder {
  fun isPreviewAnnotation(annotation: KtAnnotationEntry) = annotation.shortName.startsWith("Preview") && annotation.shortName != "PreviewParameter"

  /** One element per preview annotation of each function of [file], in the file's order. */
  fun findPreviewElements(project: Project, file: VirtualFile): List<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>> {
    val ktFile = file.toPsiFile(project) as? KtFile ?: return emptyList()
    val facade = JvmFileClassUtil.getFileClassInfoNoResolve(ktFile).facadeClassFqName
    return SyntaxTraverser.psiTraverser(ktFile).filter(KtNamedFunction::class.java).flatMap { function ->
      val owner = PsiTreeUtil.getParentOfType(function, KtClassOrObject::class.java)?.fqName ?: facade
      function.annotationEntries.filter(::isPreviewAnnotation).map { annotation ->
        val arguments = annotation.arguments.mapValues { it.value.removeSurrounding("\"").trimEnd('f', 'F', 'L') }
        ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>(
          "${owner.asString()}.${function.name}",
          PreviewDisplaySettings(arguments["name"] ?: function.name, arguments["showSystemUi"] == "true", arguments["showBackground"] == "true"),
          SmartPointerManager.createPointer(annotation),
          SmartPointerManager.createPointer(function),
          PreviewConfiguration(arguments["widthDp"]?.toIntOrNull(), arguments["heightDp"]?.toIntOrNull(), arguments["device"], arguments["locale"] ?: "",
            arguments["fontScale"]?.toFloatOrNull() ?: 1f),
        )
      }
    }
  }
}

/** A file held in memory, named beside [originFile], which it was made from. */
class ComposeAdapterLightVirtualFile(name: String, val content: String, val originFile: VirtualFile) : VirtualFile(originFile.toNioPath().resolveSibling(name))
