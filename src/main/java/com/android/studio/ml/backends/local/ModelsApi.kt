package com.android.studio.ml.backends.local

/** The models a local model server has. */
interface ModelsApi {
  interface ModelId {
    val id: String
  }

  interface ModelDetails {
    val id: String
    val contextLength: Int
    val capabilities: List<String>
  }

  suspend fun models(): List<ModelId>

  /** The details of [modelId], or null when the server cannot give them. */
  suspend fun model(modelId: String): ModelDetails?
}
