package com.google.aiplugin.agents.tools

import com.google.aiplugin.agents.InvocationContext
import com.google.studiobot.agentsdk.permissions.Permissions
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase

/** What a tool's handler runs with; [customContext] holds data its starter put there. */
class ToolContext(
  val invocationContext: InvocationContext,
  val customContext: UserDataHolder = UserDataHolderBase(),
) {
  val project: Project get() = invocationContext.project
  val permissions: Permissions get() = Permissions.getInstance(project)
}
