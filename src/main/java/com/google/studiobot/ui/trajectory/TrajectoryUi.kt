/*
 * Builds the trajectory timeline screen as a full-height column with a top bar, a content area
 * that renders Markdown, and a query box at the bottom. Data flows down from TrajectoryUiState,
 * and actions from the top bar and query box go back up as TrajectoryEvent values through onEvent.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.android.tools.adtui.compose.StudioTheme
import com.android.tools.adtui.compose.defaultMarkdownProcessors
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState

import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor

@Composable
internal fun Timeline(state: TrajectoryUiState, onEvent: (TrajectoryEvent) -> Unit, modifier: Modifier = Modifier,) {
  StudioTheme {
    Column(modifier.fillMaxSize().testTag(LayoutTags.timelineRoot)) {
      TopBar(state, onEvent)

      // Use the JetBrains MarkdownProcessor with the default processors.
      val markdownProcessor = remember { MarkdownProcessor(defaultMarkdownProcessors) }
      // Only Content can read this processor through the composition local, because TopBar and
      // QueryBox sit outside the provider.
      CompositionLocalProvider(LocalMarkdownProcessor provides markdownProcessor) {
        // weight(1f) gives Content whatever height is left after TopBar and QueryBox, which keeps
        // the query box at the bottom.
        Content(state = state, modifier = Modifier.weight(1f))
      }

      // Each QueryBox callback wraps its argument in the matching TrajectoryEvent before
      // forwarding it to onEvent.
      QueryBox(
        isGenerating = state.isGenerating,
        modelPickerState = state.modelPickerState,
        onQuerySubmitted = { onEvent(TrajectoryEvent.SubmitQuery(it)) },
        onAbortGeneration = { onEvent(TrajectoryEvent.StopGeneration) },
        onModelPickerEvent = { onEvent(TrajectoryEvent.ModelPicker(it)) },
        modifier = Modifier.fillMaxWidth().testTag(LayoutTags.Timeline.Content.QueryBox.root),
      )
    }
  }
}
