/*
 * Shows a trajectory timeline in the IDE and supplies it with a code highlighter. The highlighter
 * is built once per project and coroutine scope, then exposed through LocalCodeHighlighter so
 * Timeline and anything nested in it can read it without a parameter. State, events and modifier
 * pass straight through.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.android.studio.ml.bot.ui.compose.timeline.messages.HighlighterProvider
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.trajectory.Timeline
import com.intellij.openapi.project.Project

import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter

@Composable
fun TrajectoryTimeline(
    project: Project,
    state: TrajectoryUiState,
    onEvent: (TrajectoryEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when this composable leaves composition, so coroutines started in it
    // do not outlive the timeline.
    val scope = rememberCoroutineScope()

    // The highlighter is recreated when the project or the composition scope changes
    val codeHighlighter = remember(project, scope) {
        HighlighterProvider.getHighlighter(project, scope)
    }

    CompositionLocalProvider(LocalCodeHighlighter provides codeHighlighter) {
        Timeline(
            state = state,
            onEvent = onEvent,
            modifier = modifier
        )
    }
}
