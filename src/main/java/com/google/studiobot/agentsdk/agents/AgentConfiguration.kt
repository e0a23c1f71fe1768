package com.google.studiobot.agentsdk.agents

import com.google.studiobot.agentsdk.tools.Tool

/** An agent; each of [subAgents] is offered to it as a tool of the sub-agent's [name]. */
data class AgentConfiguration(
  val name: String = "agent",
  val description: String = "",
  val systemPrompt: String? = null,
  val tools: List<Tool<*>> = emptyList(),
  val subAgents: List<AgentConfiguration> = emptyList(),
  val includeSkills: Boolean = false,
)
