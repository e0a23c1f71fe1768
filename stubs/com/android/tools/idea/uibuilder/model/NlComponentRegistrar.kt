// Stand-in for Android Studio's component registrar; components here get no editor behaviour.
package com.android.tools.idea.uibuilder.model

import com.android.tools.idea.common.model.NlComponent

object NlComponentRegistrar : (NlComponent) -> Unit {
  override fun invoke(component: NlComponent) {}
}
