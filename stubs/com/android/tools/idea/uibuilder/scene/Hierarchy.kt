// Stand-in for Android Studio's view hierarchy readers.
package com.android.tools.idea.uibuilder.scene

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.common.model.NlModel
import com.android.tools.rendering.RenderResult

/** The stand-in's views already carry their text. */
fun getAccessibilityBasedHierarchyParser(): (Any) -> List<ViewInfo?>? = { root -> listOf(root as ViewInfo) }

object NlModelHierarchyUpdater {
  @JvmStatic fun updateHierarchy(result: RenderResult, model: NlModel) = model.updater.update(model, result.rootViews)
}
