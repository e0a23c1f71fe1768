// Stand-in for Android Studio's visual lint, with one rule: a text wider than the screen.
package com.android.tools.idea.uibuilder.visual.visuallint

import com.android.tools.idea.common.model.NlComponent
import com.android.tools.idea.common.model.NlModel
import com.android.tools.rendering.RenderResult
import com.android.tools.visuallint.VisualLintBaseConfigIssues
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

class VisualLintRenderIssue(val summary: String, val description: String, val model: NlModel, val components: List<NlComponent>)

abstract class VisualLintIssueProvider(parentDisposable: Disposable) {
  abstract fun addAllIssues(issues: List<VisualLintRenderIssue>)
  abstract fun clear()
}

@Service(Service.Level.PROJECT)
class VisualLintService {
  private val providers = mutableSetOf<VisualLintIssueProvider>()

  /**
   * Only text running past the right edge of the first root component is checked, and
   * baseConfigIssues and runningInBackground are ignored, unlike Android Studio, which can run the
   * analysis in the background and compare against the base configuration's issues.
   */
  fun analyzeAfterModelUpdate(issueProvider: VisualLintIssueProvider, result: RenderResult, model: NlModel, baseConfigIssues: VisualLintBaseConfigIssues, runningInBackground: Boolean) {
    providers += issueProvider
    val root = model.components.firstOrNull() ?: return
    fun all(component: NlComponent): List<NlComponent> = listOf(component) + component.children.flatMap(::all)
    issueProvider.addAllIssues(all(root).filter { it.text != null && it.x + it.width > root.x + root.width }.map {
      VisualLintRenderIssue("Text is cut off", "The ${it.tagName} \"${it.text}\" is wider than the screen it is shown on; let it wrap or shorten it.", model, listOf(it))
    })
  }

  fun removeAllIssueProviders() {
    providers.forEach(VisualLintIssueProvider::clear)
    providers.clear()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): VisualLintService = project.service()
  }
}
