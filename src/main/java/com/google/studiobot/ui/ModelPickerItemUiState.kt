/*
 * Sealed set of row types for a model picker list; model rows carry an id and a selection flag,
 * action rows an id.
 */
package com.google.studiobot.ui

sealed interface ModelPickerItemUiState {
  data class Header(val label: String) : ModelPickerItemUiState

  data object Divider : ModelPickerItemUiState

  data class SelectableModel(val modelId: String, val displayName: String, val isSelected: Boolean) :
    ModelPickerItemUiState

  data class ActionItem(val actionId: String, val label: String) : ModelPickerItemUiState
}
