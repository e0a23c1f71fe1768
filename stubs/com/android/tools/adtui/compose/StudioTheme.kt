// Stand-in for the host IDE's Compose theme (Android Studio's StudioTheme): provides the Jewel theme
// values and paints the panel background; and its markdown processor extensions.
package com.android.tools.adtui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.LocalThemeDefinition
import org.jetbrains.jewel.foundation.theme.ThemeDefinition
import org.jetbrains.jewel.markdown.extensions.MarkdownProcessorExtension

@Composable
fun StudioTheme(content: @Composable () -> Unit) {
  val theme = ThemeDefinition.light()
  CompositionLocalProvider(LocalThemeDefinition provides theme) {
    Box(Modifier.background(theme.globalColors.panelBackground)) { content() }
  }
}

/** The host adds no syntax to plain CommonMark. */
val defaultMarkdownProcessors: List<MarkdownProcessorExtension> = emptyList()
