/*
 * Lists a model server's models by id and fetches one model's details, or null.
 */
package com.android.studio.ml.backends.local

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

  suspend fun model(modelId: String): ModelDetails?
}
