package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.Conversation

/**
 * The snapshot the timeline renders: the shown conversation, every conversation, whether the shown
 * one's run is still going, and the model picker.
 */
data class TrajectoryUiState(
  val currentConversation: Conversation?,
  val conversationList: List<Conversation>,
  val isGenerating: Boolean,
  val modelPickerState: ModelPickerUiState,
)
