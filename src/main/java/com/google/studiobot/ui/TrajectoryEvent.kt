/*
 * Sealed set of user actions on queries, generation and conversations; ModelPicker wraps a
 * ModelPickerEvent so picker actions share this one event type.
 */
package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.Conversation

sealed interface TrajectoryEvent {
  data class SubmitQuery(val query: String) : TrajectoryEvent

  data object StopGeneration : TrajectoryEvent

  data object CreateNewConversation : TrajectoryEvent

  data class SelectConversation(val conversation: Conversation) : TrajectoryEvent

  data class ModelPicker(val event: ModelPickerEvent) : TrajectoryEvent
}
