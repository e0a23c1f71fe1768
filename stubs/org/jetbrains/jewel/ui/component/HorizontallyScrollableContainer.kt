// Stand-in for Jewel's HorizontallyScrollableContainer: content that scrolls sideways.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun HorizontallyScrollableContainer(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  Box(modifier.horizontalScroll(rememberScrollState())) { content() }
}
