// Stand-in for Android Studio's view hierarchy readers: a render's root views into a model's components.
package com.android.tools.idea.uibuilder.scene

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.common.model.NlModel
import com.android.tools.rendering.RenderResult

/** Reads the root view's tree as accessibility nodes: each view with its text as the node's. */
fun getAccessibilityBasedHierarchyParser(): (Any) -> List<ViewInfo?>? = { root -> listOf(withSemantics(root as ViewInfo)) }

private fun withSemantics(view: ViewInfo): ViewInfo =
  ViewInfo(view.className, view.cookie, view.left, view.top, view.right, view.bottom, view.viewObject, view.viewObject as? String, view.children.map(::withSemantics))

object NlModelHierarchyUpdater {
  @JvmStatic fun updateHierarchy(result: RenderResult, model: NlModel) = model.updater.update(model, result.rootViews)
}
