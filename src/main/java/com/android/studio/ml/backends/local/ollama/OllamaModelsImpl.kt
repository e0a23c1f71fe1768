/*
 * Lists the models a local Ollama server has installed and loaded, and reports each one's context
 * length and capabilities through ModelsApi. models() returns availableModels(), which reads
 * api/tags and calls model() for any entry whose context length came back as 0. model() posts to
 * api/show, then reads api/ps, and getContextLength chooses the final length. All JSON is read and
 * written with gson.
 */
package com.android.studio.ml.backends.local.ollama

import com.android.studio.ml.backends.local.ModelsApi
import com.google.common.annotations.VisibleForTesting
import com.google.gson.annotations.SerializedName
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

internal class OllamaModelsImpl(val httpClient: HttpClient) : ModelsApi {

  suspend fun availableModels(): List<OllamaModelId> {
    val response = httpClient.get {
      url(path = "api/tags")
    }
    val json = response.body<String>()
    val models = ModelListResponse.fromJson(json).models
    // A context_length of 0 is filled in from the show api.
    models.forEach {
      if(it.contextLength == 0) {
        // If the show request fails, model() returns null and the entry keeps 0. Each such entry
        // costs one api/show and one api/ps request.
        model(it.id)?.apply { it.contextLength = contextLength  }
      }
    }
    return models
  }

  suspend fun runningModels(): List<OllamaModelId> {
    val response = httpClient.get {
      url(path = "api/ps")
    }
    val json = response.body<String>()
    return ModelListResponse.fromJson(json).models
  }

  override suspend fun models(): List<OllamaModelId> = availableModels()

  override suspend fun model(modelId: String): ModelsApi.ModelDetails? {
    val response = httpClient.post {
      url(path = "api/show")
      // The request body is serialized to a JSON string here, so the client's own content
      // negotiation is not used.
      setBody(gson.toJson(ModelDetailRequest(modelId)))
      contentType(ContentType.Application.Json)

      // Disable default response expectations inherited from HttpClient creation.
      expectSuccess = false
    }

    // If the request does not succeed, return null.
    if (!response.status.isSuccess()) {
      return null
    }

    val json = response.body<String>()
    val modelDetail = ModelDetailResponse.fromJson(json)

    // probe currently running models.
    val runningModel = runningModels().find { it.id == modelId }
    val contextLength = getContextLength(runningModel, modelDetail)
    return OllamaModelDetail(
          id = modelId,
          contextLength = contextLength,
          capabilities = modelDetail.capabilities,
      )
  }

  data class ModelDetailRequest(val name: String)

  /**
   * contextLength is a var so that availableModels can overwrite it in place. If the JSON has no
   * context_length, Gson leaves it at 0.
   */
  data class OllamaModelId(
      @SerializedName("name") override val id: String,
      // Todo: Need way to get context length statically.
      // it might not give us context length if model is currently not loaded.
      @SerializedName("context_length") var contextLength: Int,
  ) : ModelsApi.ModelId

  data class ModelListResponse(val models: List<OllamaModelId>) {
    companion object {
      fun fromJson(json: String): ModelListResponse = gson.fromJson(json, ModelListResponse::class.java)
    }
  }

  @VisibleForTesting
  data class ModelDetailResponse(
      val modelInfo: Map<String, String>?,
      val capabilities: List<String>
  ) {
    companion object {
      fun fromJson(json: String): ModelDetailResponse = gson.fromJson(json, ModelDetailResponse::class.java)
    }
  }

  data class OllamaModelDetail(
      override val id: String,
      override val contextLength: Int,
      override val capabilities: List<String>
  ) : ModelsApi.ModelDetails

  companion object {
    @VisibleForTesting
    internal fun getContextLength(model: OllamaModelId?, response: ModelDetailResponse): Int {
      // Example: if the architecture is "llama", the key read is "llama.context_length". A missing
      // or non-numeric value gives null.
      val architectureKey = response.modelInfo?.get("general.architecture")
      val contextLength =
        response.modelInfo?.get("$architectureKey.context_length")?.toIntOrNull()
      // A running entry's value wins even when it is 0, because ?: only skips null. Otherwise
      // model_info is used, and failing that, 4096.
      return model?.contextLength ?: contextLength ?: 4096
    }
  }
}
