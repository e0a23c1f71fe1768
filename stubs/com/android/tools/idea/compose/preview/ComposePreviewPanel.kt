// Stand-in for Android Studio's Compose preview panel: the project's @Preview functions in a list; the
// chosen one is rendered, and the registered AI action factory's actions run on it (buttons; a click
// on the image opens the factory's drop-down for that point).
package com.android.tools.idea.compose.preview

import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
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
  val panel = JPanel(BorderLayout()).apply {
    add(JScrollPane(list), BorderLayout.WEST)
    add(image, BorderLayout.CENTER)
    add(buttons, BorderLayout.SOUTH)
  }
  var event: AnActionEvent? = null
  fun button(action: AnAction) = JButton(action.templateText).apply { addActionListener { action.actionPerformed(event!!) } }
  list.addListSelectionListener {
    val element = previews.getOrNull(list.selectedIndex) ?: return@addListSelectionListener
    val file = element.previewBody?.element?.containingFile?.virtualFile ?: return@addListSelectionListener
    val facet = ModuleUtilCore.findModuleForFile(file, project)?.let(AndroidFacet::getInstance)
    val rendered = facet?.let {
      createRenderResultFuture(it, ComposeAdapterLightVirtualFile("preview.xml", element.toPreviewXml().buildString(), file), contextConfig = element::applyTo).get()
    }?.renderedImage
    image.icon = rendered?.let(::ImageIcon)
    val data = mapOf(ComposePreviewDataKeys.PREVIEW_ELEMENT.name to element, ComposePreviewDataKeys.RENDERED_IMAGE.name to rendered)
    event = AnActionEvent(project) { data[it] }
    buttons.removeAll()
    (factory.previewAgentsActionGroup()!!.getChildren(null) + factory.fixVisualLintIssuesAction(element.methodFqn)!!).forEach { buttons.add(button(it)) }
    panel.revalidate()
    panel.repaint()
  }
  image.addMouseListener(object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
      val menu = JPopupMenu()
      factory.previewAgentsDropDownAction(e.point)?.getChildren(null)?.forEach { action -> menu.add(action.templateText).addActionListener { action.actionPerformed(event ?: return@addActionListener) } }
      menu.show(image, e.x, e.y)
    }
  })
  return panel
}
