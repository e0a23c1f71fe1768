/*
 * The provider kinds, each with the label its settings tab shows.
 */
package com.android.studio.ml.modelproviders.data

enum class ProviderType(val label: String) {
  LOCAL("Local"),
  REMOTE("Remote"),
  AI_STUDIO("AI Studio"),
}
