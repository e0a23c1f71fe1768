package com.google.studiobot.ui

import com.google.studiobot.agentsdk.conversations.Conversation

/** What the agent tool window shows: the conversation on screen, the recent ones, the run and the picker. */
data class TrajectoryUiState(
  val currentConversation: Conversation?,
  val conversationList: List<Conversation>,
  val isGenerating: Boolean,
  val modelPickerState: ModelPickerUiState,
)
