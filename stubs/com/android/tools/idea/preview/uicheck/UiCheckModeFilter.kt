// Stand-in for Android Studio's UI check mode: a preview shown full screen on each reference device.
package com.android.tools.idea.preview.uicheck

import com.android.tools.configurations.Device
import com.android.tools.preview.ComposePreviewElementInstance

sealed class UiCheckModeFilter {
  object Enabled : UiCheckModeFilter() {
    /** The preview on a phone, a foldable, a tablet and a desktop screen; wear devices are not among them here. */
    fun <T> calculatePreviews(base: ComposePreviewElementInstance<T>, isWearPreview: Boolean): List<ComposePreviewElementInstance<T>> =
      listOf(Device.PHONE, Device.FOLDABLE, Device.TABLET, Device.DESKTOP).map { device ->
        base.copy(
          displaySettings = base.displaySettings.copy(name = "${base.displaySettings.name} - ${device.id}"),
          configuration = base.configuration.copy(widthDp = device.widthDp, heightDp = device.heightDp, device = null),
        )
      }
  }
}
