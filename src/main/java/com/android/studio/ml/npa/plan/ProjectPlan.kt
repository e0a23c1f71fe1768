/*
 * Models a new project's plan as ordered steps, each with a status and timing. It round-trips the
 * plan through markdown: a description section, a brief section, then the steps as a
 * pretty-printed JSON array in a fenced block. fromMarkdown reverses markdown by locating the last
 * steps heading, so text before that heading stays out of the JSON.
 */
package com.android.studio.ml.npa.plan

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

enum class TaskStatus { PENDING, IN_PROGRESS, COMPLETED, BLOCKED }

@Serializable
class PlanStep(
  val id: String,
  val description: String,
  var status: TaskStatus = TaskStatus.PENDING,
  var durationMillis: Long? = null,
  var startTimeMillis: Long? = null,
  var detailedUpdates: String? = null,
) {
  fun isPending() = status == TaskStatus.PENDING

  /**
   * Records the wall-clock start; durationMillis is left for other code to fill.
   */
  fun startTask() {
    status = TaskStatus.IN_PROGRESS
    startTimeMillis = System.currentTimeMillis()
  }
}

/** A new project's plan, stored as `plan.md` (which the user may edit). */
class ProjectPlan(var projectDescription: String, var projectBrief: String, var steps: List<PlanStep>) {
  fun isEmpty() = steps.isEmpty()

  /** The first step in progress, else the first pending one. */
  val nextStep: PlanStep?
    get() = steps.firstOrNull { it.status == TaskStatus.IN_PROGRESS } ?: steps.firstOrNull { it.isPending() }

  /**
   * For example, two of three steps done reads "Steps (2/3 completed): " followed by each step's
   * id, description and status.
   */
  val summary: String
    get() = "Project: $projectDescription\nSteps (${steps.count { it.status == TaskStatus.COMPLETED }}/${steps.size} completed): " +
      steps.joinToString("; ") { "${it.id} ${it.description} [${it.status}]" }

  /**
   * fromMarkdown searches for these headings in this order, so changing them stops saved plans
   * from being read.
   */
  val markdown: String
    get() = "# Project plan\n\n$DESCRIPTION\n$projectDescription\n\n$BRIEF\n$projectBrief\n\n$STEPS${json.encodeToString(steps)}\n```\n"

  companion object {
    private const val DESCRIPTION = "## Project description"
    private const val BRIEF = "## Project brief"
    private const val STEPS = "## Steps\n```json\n"
    private val json = Json { prettyPrint = true }

    /** Null when it has no steps or they can't be read. */
    fun fromMarkdown(markdown: String): ProjectPlan? {
      val text = markdown.replace("\r\n", "\n")
      // Takes the last steps heading preceded by a newline, so an earlier look-alike in the
      // description or brief does not split the file.
      val at = text.lastIndexOf("\n$STEPS").takeIf { it >= 0 } ?: return null
      val head = text.substring(0, at)
      // A missing section gives an empty string; the description ends at the brief heading, and
      // the brief runs to the steps heading.
      fun section(name: String, end: String?) = head.substringAfter("$name\n", "").let { if (end != null) it.substringBefore("\n$end\n") else it }.trim()
      val steps = try {
        // Skips the heading and its leading newline and stops at the closing fence; malformed JSON
        // raises SerializationException, a subclass of IllegalArgumentException, which yields
        // null.
        json.decodeFromString<List<PlanStep>>(text.substring(at + STEPS.length + 1).substringBefore("\n```"))
      } catch (e: IllegalArgumentException) {
        return null
      }
      // An empty step array counts as no plan.
      if (steps.isEmpty()) return null
      return ProjectPlan(section(DESCRIPTION, BRIEF), section(BRIEF, null), steps)
    }
  }
}
