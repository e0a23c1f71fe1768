package com.google.studiobot.ui

import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.ProjectImpl
import java.nio.file.Files

/** A model that answers each call with [reply] and records the system instructions it was given. */
class ScriptedModel(override val id: String, private val reply: suspend (List<Message>) -> Message) : ModelApi {
  val systemInstructions = mutableListOf<String?>()

  override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message {
    systemInstructions += systemInstruction
    return reply(contents)
  }
}

fun group(name: String, vararg models: ModelApi, isEnabled: Boolean = true) = ModelGroup(name, name, isEnabled, models.toList())

class TestModels(private val groups: List<ModelGroup>) : AgentModels {
  override suspend fun groups() = groups

  override var activeModel: ModelApi? = groups.first().models.first()

  override fun select(group: ModelGroup, model: ModelApi) {
    activeModel = model
  }
}

fun newProject() = ProjectImpl(Files.createTempDirectory("agent-project"))
