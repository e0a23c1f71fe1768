/*
 * Keeps visual lint issues in separate lists keyed by the current UI-check instance id, and turns
 * one issue into a numbered line of text. Set the id before issues arrive: addAllIssues files them
 * under whichever id is current, and issues reads back only that id's list.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintIssueProvider
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.project.Project

/** Collects visual lint issues by UI-check instance. */
class VisualLintToolProvider(project: Project) : VisualLintIssueProvider(project) {
  /**
   * Null is a valid key, so issues added before any id is set are stored under null.
   */
  private val issuesByInstance = mutableMapOf<String?, MutableList<VisualLintRenderIssue>>()
  private var instanceId: String? = null

  /**
   * Returns a copy, so later additions do not change a list already handed out; an unknown id
   * gives an empty list.
   */
  val issues: List<VisualLintRenderIssue> get() = issuesByInstance[instanceId].orEmpty().toList()

  fun setUiCheckInstanceId(id: String) {
    instanceId = id
  }

  override fun addAllIssues(issues: List<VisualLintRenderIssue>) {
    issuesByInstance.getOrPut(instanceId) { mutableListOf() } += issues
  }

  /**
   * Clears the issues of every instance, not just the current one, and leaves the current id as it
   * was.
   */
  override fun clear() = issuesByInstance.clear()
}

/** Issue [index] (from 0) as the model reads it. */
fun formatString(issue: VisualLintRenderIssue, project: Project, index: Int): String {
  // Sources are made relative to the project base: with base /p, /p/app/A.kt becomes app/A.kt.
  // Paths outside the base stay whole, and with no base path nothing is removed.
  val base = project.basePath?.let { "$it/" }.orEmpty()
  // Components without a source are skipped.
  val sources = issue.components.mapNotNull { it.source?.removePrefix(base) }
  // Index 0 prints as "1.", and the sources part is left off when no component has a source.
  return "${index + 1}. ${issue.summary} in ${issue.model.displaySettings.displayName}: ${issue.description}" +
    if (sources.isEmpty()) "" else " (${sources.joinToString()})"
}
