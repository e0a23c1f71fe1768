/*
 * Keeps the chosen provider and model as read-only state flows. On creation it picks, among the
 * ready providers, the first whose single model is a ModelApi, which skips providers whose model
 * is null. After that, select replaces both.
 */
package com.android.studio.ml

import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The provider and model in use; starts with the first ready provider that has a single model. */
@Service
class ActiveModelProvider {
  private val _modelProvider = MutableStateFlow<ModelProvider?>(null)
  val modelProvider: StateFlow<ModelProvider?> = _modelProvider.asStateFlow()

  private val _model = MutableStateFlow<ModelApi?>(null)
  val model: StateFlow<ModelApi?> = _model.asStateFlow()

  init {
    ModelProvider.readyProviders().firstNotNullOfOrNull { provider -> (provider.model as? ModelApi)?.let { provider to it } }
      ?.let { (provider, model) -> select(provider, model) }
  }

  fun select(provider: ModelProvider, model: ModelApi) {
    // The model is set before the provider, so code that reacts to a new provider and reads
    // model.value sees the matching model.
    _model.value = model
    _modelProvider.value = provider
  }

  companion object {
    @JvmStatic
    val instance: ActiveModelProvider
      get() = service()
  }
}
