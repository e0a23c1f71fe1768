/*
 * Loads prompt texts from classpath resources through one shared instance and wraps them as system
 * prompts.
 */
package com.android.studio.ml.designer.compose.preview.agents.prompts

import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.prompts.PromptProvider
import com.google.aiplugin.agents.prompts.SystemPrompt

/** The prompt texts, resources `prompts/<name>.md`. */
class PromptManager private constructor() {
  fun getPrompt(name: String): String =
    PromptManager::class.java.getResource("/prompts/$name.md")?.readText()?.trim() ?: throw IllegalArgumentException("No prompt named $name")

  companion object {
    private val instance = PromptManager()

    fun getInstance(): PromptManager = instance
  }
}

/**
 * The resource is read on each prompt call, so a wrong name fails when the agent asks for its
 * prompt, not when the provider is created.
 */
internal fun systemPrompt(name: String) = object : PromptProvider {
  override suspend fun prompt(context: InvocationContext) =
    SystemPrompt(context.project).defaultAgent { text(PromptManager.getInstance().getPrompt(name), emptyList()) }
}
