/*
 * Adapts the code-model endpoint to ModelApi. Each generateContent call resolves the endpoint,
 * session id and model config through the supplied functions, then sends them with the
 * conversation in one request.
 */
package com.android.studio.ml.backends.aicode

import com.android.tools.idea.studiobot.Model
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ToolFunction

/** The remote code model; each call sends the session id and [modelConfig] of that moment. */
class AiCodeModel(
  private val endpoint: () -> AiCodeEndpoint,
  private val sessionIdProvider: () -> String,
  private val modelConfig: () -> ModelConfig,
) : ModelApi, Model {
  /**
   * The id is always the default config's model name, even when modelConfig() returns another
   * config.
   */
  override val id: String = DEFAULT_MODEL_CONFIG.model

  override suspend fun generateContent(
    contents: List<Message>,
    tools: List<ToolFunction>,
    config: GenerationConfig,
    systemInstruction: String?,
  ): Message =
    endpoint().generateContent(GenerateContentRequest(contents, tools, config, systemInstruction, sessionIdProvider(), modelConfig()))

  companion object {
    val DEFAULT_MODEL_CONFIG = ModelConfig(model = "aicode", providerName = "")
  }
}
