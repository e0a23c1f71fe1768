/*
 * Wraps the shared model picker and fills in its state and its handler independently: passing only
 * one still uses the default for the other.
 */
package com.android.studio.ml.bot.ui.compose.timeline.querybox

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerItemUiState
import com.google.studiobot.ui.ModelPickerUiState

/** Without [state] and [onEvent] it offers the ready providers' models and selects the active one itself. */
@Composable
fun ModelPicker(state: ModelPickerUiState?, onEvent: ((ModelPickerEvent) -> Unit)?, compact: Boolean = false, modifier: Modifier = Modifier) {
  val active by ActiveModelProvider.instance.model.collectAsState()
  // With no keys, this loads once per composition and starts as an empty list. A provider whose
  // model list throws contributes nothing rather than failing the picker.
  val models by produceState(emptyList<Pair<ModelProvider, ModelApi>>()) {
    value = ModelProvider.readyProviders().flatMap { provider -> runCatching { provider.models() }.getOrDefault(emptyList()).map { provider to it } }
  }
  com.google.studiobot.ui.trajectory.ModelPicker(
    state ?: ModelPickerUiState(active?.id ?: "No model", models.map { (_, model) -> ModelPickerItemUiState.SelectableModel(model.id, model.id, model === active) }, true),
    onEvent ?: { event ->
      val chosen = models.find { it.second.id == (event as? ModelPickerEvent.SelectModel)?.modelId }
      if (chosen != null) ActiveModelProvider.instance.select(chosen.first, chosen.second)
    },
    if (compact) modifier.widthIn(max = 160.dp) else modifier,
  )
}
