package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.agents.AgentConfiguration
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Creates and manages the set of conversation with the agent. */
public interface ConversationManager {

  /** The list of conversation in the project. */
  public val conversations: List<Conversation>

  /**
   * Creates a new conversation.
   *
   * @param agentConfiguration the configuration for this conversation such as system prompt, tools
   *   and sub-agent's to use.
   * @return A [Conversation] object.
   */
  public fun createConversation(agentConfiguration: AgentConfiguration): Conversation

  public companion object {
    /**
     * Resolves the project-level service, so each project has a single manager.
     */
    public fun getInstance(project: Project): ConversationManager =
      project.service<ConversationManager>()
  }
}
