/*
 * Holds the picker's current model name, its rows and its visibility.
 */
package com.google.studiobot.ui

data class ModelPickerUiState(
  val currentModelName: String,
  val items: List<ModelPickerItemUiState>,
  val isVisible: Boolean,
)
