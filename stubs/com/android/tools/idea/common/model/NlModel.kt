// Stand-in for Android Studio's layout model.
package com.android.tools.idea.common.model

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.rendering.BuildTargetReference
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.readText
import com.intellij.psi.PsiFile

class DisplaySettings(var displayName: String = "")

class NlComponent(val tagName: String, val x: Int, val width: Int, val text: String?, val source: String?, val children: List<NlComponent>)

fun interface NlModelUpdaterInterface {
  fun update(model: NlModel, views: List<ViewInfo>)
}

class NlModel private constructor(val configuration: Configuration, val file: PsiFile, private val registrar: (NlComponent) -> Unit) : Disposable {
  val displaySettings = DisplaySettings()
  var components = emptyList<NlComponent>()
    private set
  var updater = NlModelUpdaterInterface { model, views -> model.buildComponents(views, false) }
    private set

  fun setModelUpdater(updater: NlModelUpdaterInterface) {
    this.updater = updater
  }

  /**
   * Here components come straight from the rendered ViewInfo tree, with text kept only when asked,
   * whereas Android Studio's NlModel builds its components from the file's XML tags.
   */
  fun buildComponents(views: List<ViewInfo>, withText: Boolean) {
    fun component(view: ViewInfo): NlComponent = NlComponent(view.className.substringAfterLast('.'), view.left, view.right - view.left,
      (view.viewObject as? String).takeIf { withText }, view.cookie as? String, view.children.map(::component)).also(registrar)
    components = views.map(::component)
  }

  override fun dispose() {
    components = emptyList()
  }

  class Builder(private val parentDisposable: Disposable, private val buildTarget: BuildTargetReference, private val file: VirtualFile, private val configuration: Configuration) {
    private var registrar: (NlComponent) -> Unit = {}
    private var xmlProvider: (Project, VirtualFile) -> PsiFile = ::getDefaultFile

    fun withComponentRegistrar(registrar: (NlComponent) -> Unit) = apply { this.registrar = registrar }

    fun withXmlProvider(provider: (Project, VirtualFile) -> PsiFile) = apply { xmlProvider = provider }

    fun build() = NlModel(configuration, xmlProvider(buildTarget.module.project, file), registrar).also { Disposer.register(parentDisposable, it) }
  }

  companion object {
    @JvmStatic fun getDefaultFile(project: Project, file: VirtualFile) = PsiFile(project, file, (file as? ComposeAdapterLightVirtualFile)?.content ?: file.readText())
  }
}

class AccessibilityModelUpdater : NlModelUpdaterInterface {
  override fun update(model: NlModel, views: List<ViewInfo>) = model.buildComponents(views, true)
}
