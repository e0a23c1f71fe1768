package com.google.aiplugin.agents.prompts

import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.intellij.openapi.project.Project

interface PromptProvider {
  suspend fun prompt(context: InvocationContext): Prompt
}

class SystemPrompt(private val project: Project) {
  /** A system message naming the project the agent works on, then what [build] adds. */
  fun defaultAgent(build: PromptBuilderImpl.MessageBuilder.() -> Unit): Prompt = PromptBuilderImpl(project).systemMessage {
    text("You are an AI coding agent in the IDE, working on the project at ${project.basePath}.", emptyList())
    build()
  }.build()
}
