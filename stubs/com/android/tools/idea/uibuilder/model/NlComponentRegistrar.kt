// Stand-in for Android Studio's component registrar, which gives each new component the layout
// editor's behaviour; components here have none to be given.
package com.android.tools.idea.uibuilder.model

import com.android.tools.idea.common.model.NlComponent

object NlComponentRegistrar : (NlComponent) -> Unit {
  override fun invoke(component: NlComponent) {}
}
