package com.google.studiobot.ui

/**
 * Choosing a model and triggering a picker action are separate events, each carrying its own id.
 */
sealed interface ModelPickerEvent {
  data class SelectModel(val modelId: String) : ModelPickerEvent

  data class TriggerAction(val actionId: String) : ModelPickerEvent

  /** The menu opened: the models it offers are read again. */
  data object Open : ModelPickerEvent
}
