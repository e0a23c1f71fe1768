// Stand-in for Android Studio's Compose preview panel: the project's @Preview functions in a list; the
// chosen one is rendered, with buttons for the registered AI action factory's actions on it.
package com.android.tools.idea.compose.preview

import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import java.awt.BorderLayout
import java.awt.Point
import javax.swing.*
import org.jetbrains.android.facet.AndroidFacet

fun composePreviewPanel(project: Project): JComponent {
  val previews = mutableListOf<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>>()
  ProjectFileIndex.getInstance(project).iterateContent { file ->
    if (file.extension == "kt") previews += AnnotationFilePreviewElementFinder.findPreviewElements(project, file)
    true
  }
  val factory = ComposeStudioBotActionFactory.EP_NAME.extensionList.first()
  val list = JList(previews.map { it.methodFqn }.toTypedArray())
  val image = JLabel()
  val buttons = JPanel()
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
      factory.previewAgentsDropDownAction(Point(0, 0))!!.getChildren(null).first()).forEach { action ->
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
