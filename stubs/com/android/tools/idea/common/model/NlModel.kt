// Stand-in for Android Studio's layout model: the components built from a render's views, through
// an updater (the plain one, or the accessibility one that also reads each view's text).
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
import com.intellij.psi.xml.XmlFile

class DisplaySettings {
  var displayName: String = ""
}

/** A view of the model: its tag (the composable's name), bounds in dp, text, and where it is written. */
class NlComponent(val tagName: String, val x: Int, val y: Int, val width: Int, val height: Int, val text: String?, val source: String?) {
  var children: List<NlComponent> = emptyList()
}

fun interface NlModelUpdaterInterface {
  fun update(model: NlModel, views: List<ViewInfo>)
}

/** The model of [file], the preview's layout, rendered in [configuration]. */
class NlModel private constructor(val configuration: Configuration, val file: XmlFile, private val registrar: (NlComponent) -> Unit) : Disposable {
  val displaySettings = DisplaySettings()
  var components: List<NlComponent> = emptyList()
    private set
  var updater: NlModelUpdaterInterface = NlModelUpdaterInterface { model, views -> model.buildComponents(views, false) }
    private set

  fun setModelUpdater(updater: NlModelUpdaterInterface) {
    this.updater = updater
  }

  /** Makes the components from [views], with each view's text when [withText]. */
  fun buildComponents(views: List<ViewInfo>, withText: Boolean) {
    fun component(view: ViewInfo): NlComponent =
      NlComponent(view.className.substringAfterLast('.'), view.left, view.top, view.right - view.left, view.bottom - view.top,
        (view.accessibilityObject as? String).takeIf { withText }, view.cookie as? String)
        .also { it.children = view.children.map(::component) }
        .also(registrar)
    components = views.map(::component)
  }

  override fun dispose() {
    components = emptyList()
  }

  class Builder(private val parentDisposable: Disposable, private val buildTarget: BuildTargetReference, private val file: VirtualFile, private val configuration: Configuration) {
    private var registrar: (NlComponent) -> Unit = {}
    private var xmlProvider: (Project, VirtualFile) -> XmlFile = ::getDefaultFile

    fun withComponentRegistrar(registrar: (NlComponent) -> Unit) = apply { this.registrar = registrar }

    fun withXmlProvider(provider: (Project, VirtualFile) -> XmlFile) = apply { xmlProvider = provider }

    fun build(): NlModel {
      val project = buildTarget.module.project
      return NlModel(configuration, xmlProvider(project, file), registrar).also { Disposer.register(parentDisposable, it) }
    }
  }

  companion object {
    @JvmStatic fun getDefaultFile(project: Project, file: VirtualFile): XmlFile =
      XmlFile(project, file, (file as? ComposeAdapterLightVirtualFile)?.content ?: file.readText())
  }
}

/** Builds the components with the text that each view's accessibility node reports. */
class AccessibilityModelUpdater : NlModelUpdaterInterface {
  override fun update(model: NlModel, views: List<ViewInfo>) = model.buildComponents(views, true)
}
