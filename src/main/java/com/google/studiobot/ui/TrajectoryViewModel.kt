/*
 * Turns the project's conversations and the model providers into one StateFlow of
 * TrajectoryUiState and carries out the timeline's events. Each submit starts a lazy coroutine
 * that is stored in runs under its conversation's id. isGenerating is derived from whether that
 * job is still incomplete, and the job's completion triggers a new state. Provider groups are
 * fetched in the background into groups, which the picker and model selection read. Every change
 * goes through update, which rebuilds the whole state from these sources.
 */
package com.google.studiobot.ui

import androidx.compose.runtime.snapshotFlow
import com.android.studio.ml.ModelAgnosticReferenceLookupProvider
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.OpenProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.ToolsProvider
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationImpl
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * isEnabled comes from the AgentModels implementation. A group that is not enabled, or has no
 * models, is left out of the picker and never selected.
 */
class ModelGroup(val providerId: String, val displayName: String, val isEnabled: Boolean, val models: List<ModelApi>)

interface AgentModels {
  suspend fun groups(): List<ModelGroup>

  val activeModel: ModelApi?

  fun select(group: ModelGroup, model: ModelApi)
}

const val PROVIDER_SETTINGS_ACTION = "modelProviderSettings"

/** Turns the conversations and model providers into [TrajectoryUiState] and carries out each [TrajectoryEvent]. */
class TrajectoryViewModel(private val project: Project, private val scope: CoroutineScope, private val models: AgentModels) {
  private val conversations = ConversationManager.getInstance(project)
  /**
   * Holds one job per conversation id. A new submit on the same conversation replaces the stored
   * job.
   */
  private val runs = ConcurrentHashMap<String, Job>()
  /**
   * Volatile because refreshModels' coroutine writes it while other calls read it.
   */
  @Volatile private var groups = emptyList<ModelGroup>()

  /**
   * Shows the newest conversation first. groups is still empty here, so the picker holds only the
   * settings action until refreshModels finishes.
   */
  private val _state = MutableStateFlow(
    TrajectoryUiState(conversations.conversations.lastOrNull(), conversations.conversations.toList(), false, pickerState())
  )
  val state: StateFlow<TrajectoryUiState> = _state

  init {
    // Runs in the background. The state is rebuilt once the groups arrive.
    refreshModels()
    // A conversation started elsewhere, such as by an action, is shown as it starts.
    scope.launch { snapshotFlow { conversations.conversations.size }.drop(1).collect { update(conversations.conversations.last()) } }
  }

  fun onEvent(event: TrajectoryEvent) {
    when (event) {
      is TrajectoryEvent.SubmitQuery -> submit(event.query)
      // Cancels only the shown conversation's run. Its completion handler then clears
      // isGenerating.
      TrajectoryEvent.StopGeneration -> _state.value.currentConversation?.let { runs[it.id]?.cancel() }
      TrajectoryEvent.CreateNewConversation -> update(newConversation())
      is TrajectoryEvent.SelectConversation -> update(event.conversation)
      is TrajectoryEvent.ModelPicker -> when (val pickerEvent = event.event) {
        is ModelPickerEvent.SelectModel -> {
          // Picks the first enabled group holding that id. An id that no group has selects
          // nothing, but the state is still rebuilt.
          enabledGroups().firstNotNullOfOrNull { group -> group.models.find { it.id == pickerEvent.modelId }?.let { group to it } }
            ?.let { (group, model) -> models.select(group, model) }
          update()
        }
        // Reading the models again each time the picker opens lets it reflect providers that
        // became ready.
        ModelPickerEvent.Open -> refreshModels()
        is ModelPickerEvent.TriggerAction -> if (pickerEvent.actionId == PROVIDER_SETTINGS_ACTION) {
          // The settings open on the local provider type.
          ModelProviderConfigurable.openSettings(project, OpenProviderSettings.WithProviderType(ProviderType.LOCAL))
        }
      }
    }
  }

  /** Reads the providers' models again; while no model is active, the first one offered becomes active. */
  fun refreshModels() = scope.launch {
    // Replaces the previous groups wholesale.
    groups = models.groups()
    // With groups A [m1, m2] and B [m3] and no active model, A and m1 are selected. enabledGroups
    // keeps only groups with models, so first() has an element.
    if (models.activeModel == null) enabledGroups().firstOrNull()?.let { models.select(it, it.models.first()) }
    update()
  }

  private fun submit(query: String) {
    // With no active model the query is dropped without a run.
    val model = models.activeModel ?: return
    // With no conversation shown, a new one is created for this query.
    val conversation = _state.value.currentConversation ?: newConversation()
    // Only the first query names the conversation, using its first line cut to 60 characters. For
    // example, "Fix the build\nthen test" becomes "Fix the build".
    if (conversation.trajectory.timelineSteps.none { it is UserQueryStep }) {
      (conversation as? ConversationImpl)?.title = query.lineSequence().first().take(60)
    }
    // Thoughts are requested only while the flag is on.
    val generationConfig = GenerationConfig(includeThoughts = StudioBotFlags.getInstance().isShowThoughts())
    // Started only once it is recorded, so the state shows it generating (and the new title) first.
    val run = scope.launch(start = CoroutineStart.LAZY) {
      // Each reference named `@<name>` in the query sends its text along as context.
      val references = Regex("@(\\S+)").findAll(query).map { it.groupValues[1] }.toSet().flatMap { word ->
        ModelAgnosticReferenceLookupProvider.getReferences(project, word).filter { "@${it.displayName}" in query }
      }.distinctBy { it.displayName }
      // A conversation that an agent started goes through that agent's run.
      val agent = (conversation as? ConversationImpl)?.agent
      // An agent's run returns a flow, which is collected so the run proceeds. The other path
      // sends each reference's prompt string as a context step; a reference is kept only if the
      // query contains "@" followed by its display name.
      if (agent != null) agent.run(InvocationContext(project, model, generationConfig = generationConfig), PromptBuilderImpl(project).userMessage { text(query, emptyList()) }.build())?.collect()
      else conversation.submitUserQuery(query, model, RunConfig(), generationConfig, references.map { it.promptString })
    }
    // Recorded before start, so the update below finds an incomplete job and reports isGenerating
    // as true.
    runs[conversation.id] = run
    // Runs on success, failure or cancellation, and reports isGenerating as false once the job is
    // done.
    run.invokeOnCompletion { update() }
    update(conversation)
    // Started last, after the state already shows the run.
    run.start()
  }

  /**
   * A new conversation gets the default agent name and a system prompt naming the project path. It
   * gets every tool from ToolsProvider and no sub-agents.
   */
  private fun newConversation(): Conversation = conversations.createConversation(
    AgentConfiguration(
      systemPrompt = "You are an AI coding agent in the IDE, working on the project at ${project.basePath}. " +
        "Use the tools to look at and change the project's files when the task needs it, and answer in markdown.",
      tools = ToolsProvider.getTools(project).toList(),
    )
  )

  /**
   * Only groups that are enabled and have models are offered or auto-selected.
   */
  private fun enabledGroups() = groups.filter { it.isEnabled && it.models.isNotEmpty() }

  private fun pickerState(): ModelPickerUiState {
    val active = models.activeModel
    // Groups A [m1] and B [m2, m3] give Header A, m1, Divider, Header B, m2, m3. Each model's id
    // serves as both its key and its label.
    val modelItems = enabledGroups().flatMapIndexed { index, group ->
      listOfNotNull(ModelPickerItemUiState.Divider.takeIf { index > 0 }, ModelPickerItemUiState.Header(group.displayName)) +
        group.models.map { ModelPickerItemUiState.SelectableModel(it.id, it.id, it.id == active?.id) }
    }
    // A divider separates the models from the settings action. With no models, the action is the
    // only item.
    val items = modelItems + listOfNotNull(ModelPickerItemUiState.Divider.takeIf { modelItems.isNotEmpty() }) +
      ModelPickerItemUiState.ActionItem(PROVIDER_SETTINGS_ACTION, "Model provider settings…")
    // The label reads "No model" while none is active.
    return ModelPickerUiState(active?.id ?: "No model", items, StudioBotFlags.getInstance().areExternalModelsEnabled())
  }

  private fun update(current: Conversation? = null) = _state.update { state ->
    val conversation = current ?: state.currentConversation
    // isGenerating needs a stored job that is not completed. With no job, the null on the left
    // compares unequal to false.
    TrajectoryUiState(conversation, conversations.conversations.toList(), conversation?.let { runs[it.id]?.isCompleted } == false, pickerState())
  }
}
