package com.android.studio.ml.modelproviders.data

/** The kinds of model providers, as the model provider settings group them. */
enum class ProviderType(val label: String) {
  LOCAL("Local"),
  REMOTE("Remote"),
  AI_STUDIO("AI Studio"),
}
