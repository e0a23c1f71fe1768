package com.google.studiobot.agentsdk.conversations

import androidx.compose.runtime.mutableStateListOf
import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

/** Creates and manages the set of conversation with the agent. */
@Service(Service.Level.PROJECT)
public class ConversationManagerImpl(private val project: Project) : ConversationManager {

  /**
   * Kept in creation order; nothing here removes entries. Compose state, so the tool window sees
   * conversations that an action starts.
   */
  private val _conversations: MutableList<ConversationImpl> = mutableStateListOf<ConversationImpl>()

  /** The list of conversation in the project. */
  public override val conversations: List<Conversation>
    get() = _conversations

  /**
   * Creates a new conversation.
   *
   * @param agentConfiguration the configuration for this conversation such as system prompt, tools
   *   and sub-agent's to use.
   * @return A [Conversation] object.
   */
  public override fun createConversation(agentConfiguration: AgentConfiguration): Conversation {
    // Created as a top-level conversation, since isSubAgent takes its default of false.
    val conversation = ConversationImpl(agentConfiguration, project)
    _conversations.add(conversation)
    return conversation
  }
}
