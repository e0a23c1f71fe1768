// Stand-in for Android Studio's Compose preview: finder, light layout file, AI action extension, panel.
package com.android.tools.idea.compose.preview

import com.android.tools.adtui.actions.DropDownAction
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.PreviewConfiguration
import com.android.tools.preview.PreviewDisplaySettings
import com.android.tools.preview.applyTo
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.util.PsiTreeUtil
import java.awt.BorderLayout
import java.awt.GridLayout
import java.awt.Point
import java.awt.image.BufferedImage
import javax.swing.*
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

object AnnotationFilePreviewElementFinder {
  /** One element per preview annotation, in the file's order. */
  fun findPreviewElements(project: Project, file: VirtualFile): List<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>> {
    val ktFile = file.toPsiFile(project) as? KtFile ?: return emptyList()
    val facade = JvmFileClassUtil.getFileClassInfoNoResolve(ktFile).facadeClassFqName
    return SyntaxTraverser.psiTraverser(ktFile).filter(KtNamedFunction::class.java).flatMap { function ->
      val owner = PsiTreeUtil.getParentOfType(function, KtClassOrObject::class.java)?.fqName ?: facade
      // Preview annotations are picked by their short name, and multipreview annotation classes
      // are not followed, unlike Studio's finder, which resolves them.
      function.annotationEntries.filter { it.name.startsWith("Preview") && it.name != "PreviewParameter" }.map { annotation ->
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

/** Held in memory, named beside [originFile], which it was made from. */
class ComposeAdapterLightVirtualFile(name: String, val content: String, val originFile: VirtualFile) : VirtualFile(originFile.toNioPath().resolveSibling(name))

interface ComposeStudioBotActionFactory {
  fun createPreviewGenerator(): AnAction?
  fun changeUIAction(): AnAction?
  fun changeSubComponentAction(point: Point): AnAction?
  fun fixVisualLintIssuesAction(methodFqn: String): AnAction?
  fun fixComposeRenderIssueAction(): AnAction?
  fun previewAgentsDropDownAction(point: Point): DropDownAction?
  fun previewAgentsActionGroup(): DefaultActionGroup?
  fun screenshotToCodeAction(): AnAction?
  fun previewAgentsToolbarAction(): DropDownAction?

  companion object {
    val EP_NAME = ExtensionPointName<ComposeStudioBotActionFactory>("com.android.tools.idea.compose.preview.composeStudioBotActionFactory")
  }
}

object ComposePreviewDataKeys {
  val PREVIEW_ELEMENT = DataKey.create<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>>("compose.preview.element")
  val RENDERED_IMAGE = DataKey.create<BufferedImage>("compose.preview.image")
}

fun composePreviewPanel(project: Project): JComponent {
  val previews = buildList { ProjectFileIndex.getInstance(project).iterateContent { if (it.extension == "kt") addAll(AnnotationFilePreviewElementFinder.findPreviewElements(project, it)); true } }
  val factory = ComposeStudioBotActionFactory.EP_NAME.extensionList.first()
  val list = JList(previews.map { it.methodFqn }.toTypedArray())
  val image = JLabel()
  val buttons = JPanel(GridLayout(0, 2))
  list.addListSelectionListener {
    val element = previews[list.selectedIndex]
    val file = element.previewBody?.element?.containingFile?.virtualFile!!
    val rendered = ModuleUtilCore.findModuleForFile(file, project)?.let(AndroidFacet::getInstance)?.let {
      createRenderResultFuture(it, ComposeAdapterLightVirtualFile("preview.xml", element.toPreviewXml().buildString(), file), contextConfig = element::applyTo).get()
    }?.renderedImage
    image.icon = rendered?.let(::ImageIcon)
    val data = mapOf(ComposePreviewDataKeys.PREVIEW_ELEMENT.name to element, ComposePreviewDataKeys.RENDERED_IMAGE.name to rendered)
    buttons.removeAll()
    (factory.previewAgentsActionGroup()!!.getChildren(null) + factory.fixVisualLintIssuesAction(element.methodFqn)!! +
      factory.previewAgentsDropDownAction(Point())!!.getChildren(null).first()).forEach { action ->
      buttons.add(JButton(action.templateText).apply { addActionListener { action.actionPerformed(AnActionEvent(project) { data[it] }) } })
    }
    buttons.revalidate()
  }
  return JPanel(BorderLayout()).apply {
    add(JScrollPane(list), BorderLayout.WEST)
    add(image, BorderLayout.CENTER)
    add(buttons, BorderLayout.SOUTH)
  }
}
