package com.android.studio.ml.backends.local

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.backends.converse
import com.android.studio.ml.backends.local.ollama.OllamaModelsImpl
import com.android.studio.ml.backends.standIn
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import java.nio.file.Files
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import standin.LOCAL_MODELS_FOLDER_PROPERTY

class LocalModelsProviderTest {
  init {
    val folder = Files.createTempDirectory("local-models")
    val llama = """"model_info": {"general.architecture": "llama", "llama.context_length": 32768}"""
    folder.resolve("listed.json").writeText("""{"context_length": 2048, $llama}""")
    folder.resolve("running.json").writeText("""{"running_context_length": 8192, $llama, "capabilities": ["tools"]}""")
    folder.resolve("stored.json").writeText("""{$llama}""")
    folder.resolve("unknown.json").writeText("""{"model_info": {"general.architecture": "qwen"}}""")
    System.setProperty(LOCAL_MODELS_FOLDER_PROPERTY, folder.toString())
    standIn
  }

  @Test
  fun localModelsAnswerTheAgentThroughChat() = runBlocking {
    val provider = ModelProvider.enabledProviders().first { it.id == LocalModelsProvider.ID }
    val models = provider.models()
    assertEquals(listOf("listed", "running", "stored", "unknown"), models.map { it.id })

    ActiveModelProvider.instance.select(provider, models[1])
    val steps = converse(ActiveModelProvider.instance.model.value!!, "/lookup {\"key\": \"size\"}")
    val (call, toolStep, answer) = steps.filter { it is ModelResponseStep || it is ToolCallStep }
    assertEquals("""{"key":"size"}""", (call as ModelResponseStep).functionCalls.single().args)
    assertEquals("value of size", (toolStep as ToolCallStep).response?.status)
    assertEquals("running got this from `lookup`:\n\n> value of size", (answer as ModelResponseStep).text)
    assertEquals("running:\n\n# Title", converse(models[1], "# Title").filterIsInstance<ModelResponseStep>().single().text)
  }

  @Test
  fun contextLengthComesFromTheListThenTheRunningModelThenModelInfo() = runBlocking {
    val api = OllamaModelsImpl(HttpClient(CIO) { expectSuccess = true; defaultRequest { url(standIn.url + "/") } })
    val lengths = api.models().associate { it.id to it.contextLength }
    assertEquals(mapOf("listed" to 2048, "running" to 8192, "stored" to 32768, "unknown" to 4096), lengths)
    assertNull(api.model("missing"))
  }
}
