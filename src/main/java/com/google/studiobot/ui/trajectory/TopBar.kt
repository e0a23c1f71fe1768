/*
 * Draws a header row for the open conversation: its title, a button that asks for a new
 * conversation, and a button that opens a popup of recent conversations. User actions leave only
 * as TrajectoryEvent values sent to onEvent, so the state is never changed here. Whether the popup
 * is open is local remembered state, set by the history button and cleared on dismiss or after a
 * pick. Ready-made label and icon lambdas for the same two actions are also declared.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal val newConversationText = @Composable { Text("New Conversation") }

internal val newConversationIcon: @Composable BoxScope.(IconButtonState) -> Unit = {
  Icon(
    key = AllIconsKeys.General.Add,
    contentDescription = "New Conversation"
  )
}

internal val recentConversationsText = @Composable { Text("Recent Conversations") }

internal val recentConversationsIcon: @Composable BoxScope.(IconButtonState) -> Unit = {
  Icon(
    key = AllIconsKeys.Actions.ListFiles,
    contentDescription = "Recent Conversations"
  )
}

@Composable
internal fun TopBar(
  state: TrajectoryUiState,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // With no current conversation the function returns before drawing anything, so the whole bar is
  // absent.
  val currentConversation = state.currentConversation ?: return
  Row(
    modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the title all width left after the buttons, and maxLines = 1 stops long
    // titles from growing the bar.
    Text(
      text = currentConversation.title,
      modifier = Modifier.weight(1f).padding(start = 4.dp),
      maxLines = 1,
    )
    Tooltip({ Text("New conversation") }) {
      IconButton(onClick = { onEvent(TrajectoryEvent.CreateNewConversation) }) {
        Icon("icons/add.svg", contentDescription = null)
      }
    }
    // Remembered so the flag survives recomposition; the Box anchors the popup to the history
    // button.
    var showRecentPopup by remember { mutableStateOf(false) }
    Box {
      Tooltip({ Text("Recent conversations") }) {
        IconButton(onClick = { showRecentPopup = true }) {
          Icon("icons/conversationHistory.svg", contentDescription = null)
        }
      }
      if (showRecentPopup) {
        // Returning true from onDismissRequest marks the dismissal as handled after the flag is
        // cleared.
        PopupMenu(
          onDismissRequest = {
            showRecentPopup = false
            true
          },
          horizontalAlignment = Alignment.Start,
        ) {
          // The current item is found by id, not by object, and picking one also closes the popup.
          state.conversationList.forEach { conversation ->
            selectableItem(
              selected = conversation.id == currentConversation.id,
              onClick = {
                onEvent(TrajectoryEvent.SelectConversation(conversation))
                showRecentPopup = false
              },
            ) {
              Text(conversation.title)
            }
          }
        }
      }
    }
  }
}
