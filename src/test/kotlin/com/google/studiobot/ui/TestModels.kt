/*
 * Test helpers that run the agent against scripted models and drive its tool window under Compose
 * UI tests. A ScriptedModel logs every request and answers through its reply function: scripted
 * plays a fixed queue of replies and then "done", while calling makes one round of tool calls and
 * says "done" once tool results come back. converse runs one query in a fresh conversation and
 * returns the trajectory's timeline steps, and toolCalls keeps only the tool-call steps.
 * showToolWindow puts a TrajectoryViewModel over TestModels on screen, ask types and submits a
 * query, and waitForText blocks until some text appears.
 */
package com.google.studiobot.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.android.studio.ml.bot.ui.compose.components.TrajectoryTimeline
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.FunctionCall
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.Message
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.datamodel.models.Role
import com.google.studiobot.datamodel.models.ToolFunction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing

/** A model that answers each call with [reply] and records the requests it was given. */
class ScriptedModel(override val id: String = "scripted", private val reply: suspend (List<Message>) -> Message) : ModelApi {
  /**
   * Only tool names and the system instruction are kept; the GenerationConfig is not recorded.
   */
  class Request(val contents: List<Message>, val tools: List<String>, val system: String?)
  /**
   * A copy-on-write list lets a test iterate the requests while further calls append to it.
   */
  val requests = CopyOnWriteArrayList<Request>()

  override suspend fun generateContent(contents: List<Message>, tools: List<ToolFunction>, config: GenerationConfig, systemInstruction: String?): Message {
    /**
     * The request is logged before reply runs, so it stays recorded even when reply throws.
     */
    requests += Request(contents, tools.map { it.name }, systemInstruction)
    return reply(contents)
  }
}

fun say(text: String) = Message(Role.MODEL, text = text)

/**
 * Each argument becomes its own call in one message, tagged with the tool name plus its index;
 * call("read", "a", "b") gives read0 and read1, and no arguments gives a message with no calls.
 */
fun call(tool: String, vararg args: String) = Message(Role.MODEL, functionCalls = args.mapIndexed { i, it -> FunctionCall(tool, it, "$tool$i") })

/** A model that answers with [replies] in turn, then "done". */
fun scripted(vararg replies: Message) = ConcurrentLinkedQueue(replies.toList()).let { ScriptedModel { _ -> it.poll() ?: say("done") } }

/** A model that calls [tool] once with each of [args], and answers "done" to the results. */
fun calling(tool: String, vararg args: String) = ScriptedModel { if (it.last().role == Role.TOOL) say("done") else call(tool, *args) }

/** The steps of [query] on [model] in a new conversation of this project with [tools]. */
suspend fun Project.converse(model: ModelApi, query: String = "q", tools: List<Tool<*>> = ToolsProvider.getTools(this).toList(), thoughts: Boolean = false): List<Step> {
  // The agent is configured with nothing but the given tools, which default to everything the
  // project's ToolsProvider returns.
  val conversation = ConversationManager.getInstance(this).createConversation(AgentConfiguration(tools = tools))
  // thoughts only sets includeThoughts; RunConfig stays at its defaults.
  conversation.submitUserQuery(query, model, RunConfig(), GenerationConfig(includeThoughts = thoughts))
  // The steps are read after submitUserQuery returns.
  return conversation.trajectory.timelineSteps
}

/**
 * Uses converse's defaults: query "q", the project's tools and no thoughts.
 */
suspend fun Project.toolCalls(model: ModelApi) = converse(model).filterIsInstance<ToolCallStep>()

/**
 * name fills both of the first two ModelGroup arguments.
 */
fun group(name: String, vararg models: ModelApi, isEnabled: Boolean = true) = ModelGroup(name, name, isEnabled, models.toList())

class TestModels(private val groups: List<ModelGroup>) : AgentModels {
  override suspend fun groups() = groups

  // Starts at the first model of the first group, or null when there are no groups; a first group
  // with no models throws NoSuchElementException from first().
  override var activeModel: ModelApi? = groups.firstOrNull()?.models?.first()

  override fun select(group: ModelGroup, model: ModelApi) {
    // group is ignored, and only the model is stored.
    activeModel = model
  }
}

/**
 * Every call makes a new temporary directory, which this code never deletes.
 */
fun newProject() = ProjectImpl(Files.createTempDirectory("agent-project"))

/**
 * Parent folders are created first, so nested paths like "app/src/Main.kt" work; an existing file
 * is overwritten.
 */
fun File.write(path: String, text: String) = resolve(path).apply { parentFile.mkdirs() }.writeText(text)

/** Shows the agent tool window of [project] with a real view model over [groups]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showToolWindow(project: Project, groups: List<ModelGroup>) =
  TrajectoryViewModel(project, CoroutineScope(SupervisorJob() + Dispatchers.Swing), TestModels(groups)).also { viewModel ->
    setContent { TrajectoryTimeline(project, viewModel.state.collectAsState().value, viewModel::onEvent) }
  }

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.ask(query: String, withEnter: Boolean = false) = with(LayoutTags.Timeline.Content.QueryBox) {
  onNodeWithTag(textField).performTextInput(query)
  // Enter is pressed on the text field itself, while the default path clicks the submit button.
  if (withEnter) onNodeWithTag(textField).performKeyInput { pressKey(Key.Enter) } else onNodeWithTag(submitButton).performClick()
}

/**
 * waitUntil throws if no node with the text shows up within 5 seconds.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
