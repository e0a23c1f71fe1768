// Stand-in for Android Studio's preview model.
package com.android.tools.preview

import com.android.tools.configurations.Configuration
import com.android.tools.configurations.Device

data class PreviewDisplaySettings(val name: String, val showDecoration: Boolean = false, val showBackground: Boolean = false)

/** Sizes in dp; null fits the content. */
data class PreviewConfiguration(val widthDp: Int? = null, val heightDp: Int? = null, val device: String? = null, val locale: String = "", val fontScale: Float = 1f)

/** [previewElementDefinition] points at the annotation, [previewBody] at the function. */
data class ComposePreviewElementInstance<T>(
  val methodFqn: String,
  val displaySettings: PreviewDisplaySettings,
  val previewElementDefinition: T?,
  val previewBody: T?,
  val configuration: PreviewConfiguration = PreviewConfiguration(),
) {
  /** Preview parameters are not read here. */
  fun resolve() = sequenceOf(this)

  fun toPreviewXml() = PreviewXmlBuilder(this)
}

class PreviewXmlBuilder(private val element: ComposePreviewElementInstance<*>) {
  fun buildString(): String {
    fun size(set: Boolean) = if (set || element.displaySettings.showDecoration) "match_parent" else "wrap_content"
    return """<androidx.compose.ui.tooling.ComposeViewAdapter xmlns:android="http://schemas.android.com/apk/res/android"
  xmlns:tools="http://schemas.android.com/tools"
  android:layout_width="${size(element.configuration.widthDp != null)}"
  android:layout_height="${size(element.configuration.heightDp != null)}"
  tools:composableName="${element.methodFqn}"
  tools:paramShowBackground="${element.displaySettings.showBackground}" />"""
  }
}

/**
 * Only device size, locale and font scale are applied here; Android Studio's applyTo also sets the
 * API level and UI mode.
 */
fun ComposePreviewElementInstance<*>.applyTo(configuration: Configuration) {
  val device = Device.parse(this.configuration.device)
  configuration.device = device.copy(widthDp = this.configuration.widthDp ?: device.widthDp, heightDp = this.configuration.heightDp ?: device.heightDp)
  if (this.configuration.locale.isNotEmpty()) configuration.setLocale(this.configuration.locale)
  configuration.fontScale = this.configuration.fontScale
}
