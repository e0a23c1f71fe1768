package com.android.studio.ml.npa.plan

import kotlinx.serialization.Serializable

enum class TaskStatus { PENDING, IN_PROGRESS, COMPLETED, BLOCKED }

/** One step of a [ProjectPlan], as the model saves it (JSON) and the plan tools track it. */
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

  fun startTask() {
    status = TaskStatus.IN_PROGRESS
    startTimeMillis = System.currentTimeMillis()
  }
}

/**
 * A new project's plan: what the user asked for, the brief the agent wrote and its steps. Stored as
 * `plan.md`, which [markdown] writes and [fromMarkdown] reads back (so the user may edit it).
 */
class ProjectPlan(var projectDescription: String, var projectBrief: String, var steps: List<PlanStep>) {
  fun isEmpty() = steps.isEmpty()

  /** The step to work on: the first one in progress, else the first pending one; null when none is left. */
  val nextStep: PlanStep?
    get() = steps.firstOrNull { it.status == TaskStatus.IN_PROGRESS } ?: steps.firstOrNull { it.isPending() }

  /** A short account of the plan, noted in the session's memory. */
  val summary: String
    get() = "Project: $projectDescription\nSteps (${steps.count { it.status == TaskStatus.COMPLETED }}/${steps.size} completed): " +
      steps.joinToString("; ") { "${it.id} ${it.description} [${it.status}]" }

  val markdown: String
    get() = buildString {
      append("# Project plan\n\n$DESCRIPTION\n$projectDescription\n\n$BRIEF\n$projectBrief\n\n$STEPS\n")
      for (step in steps) {
        append("- [${if (step.status == TaskStatus.COMPLETED) "x" else " "}] ${step.id}: ${indent(step.description)}\n")
        append("  - Status: ${step.status}\n")
        step.durationMillis?.let { append("  - Duration: $it ms\n") }
        step.startTimeMillis?.let { append("  - Started: $it\n") }
        step.detailedUpdates?.let { append("  - Updates: ${indent(it)}\n") }
      }
    }

  companion object {
    private const val DESCRIPTION = "## Project description"
    private const val BRIEF = "## Project brief"
    private const val STEPS = "## Steps"
    private val STEP = Regex("""- \[([ xX])] (.+?): (.*)""")
    private val FIELD = Regex("""  - (Status|Duration|Started|Updates): (.*)""")

    /** Continuation lines of a value are indented by four spaces. */
    private fun indent(text: String) = text.replace("\n", "\n    ")

    /** Reads a plan written by [markdown]; null when it has no steps section or a value can't be read. */
    fun fromMarkdown(markdown: String): ProjectPlan? {
      val text = markdown.replace("\r\n", "\n")
      val steps = text.lastIndexOf("\n$STEPS\n").takeIf { it >= 0 } ?: return null
      val head = text.substring(0, steps)
      fun section(name: String, end: String?) =
        head.substringAfter("$name\n", "").let { if (end != null) it.substringBefore("\n$end\n") else it }.trim()
      val plan = ProjectPlan(section(DESCRIPTION, BRIEF), section(BRIEF, null), emptyList())
      val parsed = mutableListOf<PlanStep>()
      // The field a continuation line belongs to: null for the step's description.
      var field: String? = null
      val values = mutableMapOf<String, String>()
      fun finish() {
        val id = values.remove("id") ?: return
        val done = values.remove("done") == "x"
        parsed += PlanStep(
          id,
          values.remove("description")!!,
          values["Status"]?.let { TaskStatus.valueOf(it.trim()) } ?: if (done) TaskStatus.COMPLETED else TaskStatus.PENDING,
          values["Duration"]?.removeSuffix("ms")?.trim()?.toLong(),
          values["Started"]?.trim()?.toLong(),
          values["Updates"],
        )
        values.clear()
      }
      try {
        for (line in text.substring(steps + STEPS.length + 2).lines()) {
          val step = STEP.matchEntire(line)
          val fieldMatch = FIELD.matchEntire(line)
          when {
            step != null -> {
              finish()
              values["id"] = step.groupValues[2]
              values["done"] = step.groupValues[1].lowercase()
              values["description"] = step.groupValues[3]
              field = "description"
            }
            fieldMatch != null && "id" in values -> {
              field = fieldMatch.groupValues[1]
              values[field] = fieldMatch.groupValues[2]
            }
            line.startsWith("    ") && field != null -> values[field] = values[field] + "\n" + line.substring(4)
          }
        }
        finish()
      } catch (e: IllegalArgumentException) {
        return null
      }
      plan.steps = parsed
      return plan
    }
  }
}
