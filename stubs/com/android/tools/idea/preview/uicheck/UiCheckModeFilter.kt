// Stand-in for Android Studio's UI check mode.
package com.android.tools.idea.preview.uicheck

import com.android.tools.configurations.Device
import com.android.tools.preview.ComposePreviewElementInstance

object UiCheckModeFilter {
  object Enabled {
    /** Phone, foldable, tablet and desktop; no wear. */
    fun <T> calculatePreviews(base: ComposePreviewElementInstance<T>, isWearPreview: Boolean) =
      listOf(Device.PHONE, Device.FOLDABLE, Device.TABLET, Device.DESKTOP).map { device ->
        base.copy(
          displaySettings = base.displaySettings.copy(name = "${base.displaySettings.name} - ${device.id}"),
          configuration = base.configuration.copy(widthDp = device.widthDp, heightDp = device.heightDp, device = null),
        )
      }
  }
}
