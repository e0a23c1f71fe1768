package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelApi

/**
 * Represents an ongoing interaction between a user and an AI, driven by an underlying agent.
 *
 * A [Conversation] is a stateful object ([Trajectory]) that keeps track of the
 * dialogue ([Step] objects) between the user and an AI, including the agent's
 * responses and any tools used. It provides a public API to submit new user queries and get
 * updates on the conversation's state, such as whether the agent is currently processing a
 * request.
 */
public interface Conversation {
  /** The [Trajectory] that represent the state of the conversation. */
  public val trajectory: Trajectory

  /** An identifier for the conversation. */
  public val id: String

  /** The title of the conversation to be presented to the user. */
  public val title: String

  /** Indicates if the conversation is running. */
  public val isRunning: Boolean

  /** Submits the user query to the agent to handle. */
  public suspend fun submitUserQuery(
    text: String,
    model: ModelApi,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
    contextSteps: List<String> = emptyList(),
    blobs: List<Blob> = emptyList(),
  )
}
