package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal val newConversationText = @Composable { Text("New Conversation") }

/**
 * The button state is ignored, so the icon looks the same when hovered or pressed. The description
 * matches the label text.
 */
internal val newConversationIcon: @Composable BoxScope.(IconButtonState) -> Unit = {
  Icon(
    key = AllIconsKeys.General.Add,
    contentDescription = "New Conversation"
  )
}

internal val recentConversationsText = @Composable { Text("Recent Conversations") }

/**
 * Same shape as newConversationIcon, so either can fill the same icon-button slot.
 */
internal val recentConversationsIcon: @Composable BoxScope.(IconButtonState) -> Unit = {
  Icon(
    key = AllIconsKeys.Actions.ListFiles,
    contentDescription = "Recent Conversations"
  )
}
