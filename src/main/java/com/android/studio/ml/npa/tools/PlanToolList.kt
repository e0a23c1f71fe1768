/*
 * Exposes plan operations to the agent as tools, each a thin adapter that passes its parsed
 * arguments to one PlanTools method. Every handler looks up, or creates on first use, the
 * PlanTools of its session in a process-wide map keyed by session id. All calls in a session,
 * including those from sub-agent contexts that copy the id, therefore share one plan state.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.npa.plan.TaskStatus
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolArgument
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.NoArgs
import java.util.concurrent.ConcurrentHashMap

/** One [PlanTools] a session. */
private val planTools = ConcurrentHashMap<String, PlanTools>()

/**
 * run is an extension lambda on PlanTools, so each subclass only names a method and maps its
 * arguments onto it.
 */
abstract class PlanTool<T : Any>(override val name: String, private val run: PlanTools.(T) -> Response) : Tool<T> {
  override fun createHandler(context: ToolContext, args: T): ToolHandler = object : ToolHandler {
    // computeIfAbsent builds one PlanTools per session even when calls race.
    override suspend fun handle() = context.invocationContext.let { planTools.computeIfAbsent(it.sessionId) { _ -> PlanTools(it) } }.run(args)
  }
}

@ToolDescription(
  summary = "Saves the plan's steps, and the project's description and brief",
  instructions = "Each step is a JSON object: {\"id\": \"1\", \"description\": \"...\"}. Returns the next task.",
)
class SavePlanStepsTool : PlanTool<SavePlanStepsTool.Args>("save_plan_steps", {
  /**
   * The description and brief are saved only when given, and before the steps, whose save produces
   * the response.
   */
  it.project_description?.let { text -> saveProjectDescription(text) }
  it.project_brief?.let { text -> saveProjectBrief(text) }
  savePlanSteps(it.steps)
}) {
  data class Args(
    @ToolArgument("The steps in order, each a JSON object.") val steps: List<String>,
    @ToolArgument("What the user asked for.", optional = true) val project_description: String? = null,
    @ToolArgument("The project's brief, in markdown.", optional = true) val project_brief: String? = null,
  )
}

/**
 * Takes no arguments; the next task comes from the session's stored plan.
 */
@ToolDescription(summary = "Returns the plan's next task, marked in progress, with steps also in progress or blocked before it")
class PickNextTaskTool : PlanTool<NoArgs>("pick_next_task", { getNextTask() })

@ToolDescription(summary = "Returns a task of the plan by its id")
class GetTaskDetailsTool : PlanTool<GetTaskDetailsTool.Args>("get_task_details", { getTaskDetails(it.task_id) }) {
  data class Args(@ToolArgument("The task's id.") val task_id: String)
}

@ToolDescription(summary = "Sets a task's status: PENDING, IN_PROGRESS, COMPLETED (returns the next task) or BLOCKED")
class UpdateTaskTool : PlanTool<UpdateTaskTool.Args>("update_task", {
  /**
   * The status is upper-cased before valueOf, so "completed" works; a name outside the four
   * statuses throws IllegalArgumentException.
   */
  updateTask(it.task_id, TaskStatus.valueOf(it.status.uppercase()), it.detailed_updates)
}) {
  data class Args(
    @ToolArgument("The task's id.") val task_id: String,
    @ToolArgument("PENDING, IN_PROGRESS, COMPLETED or BLOCKED.") val status: String,
    @ToolArgument("What was done, or what blocks the task.") val detailed_updates: String,
  )
}

/**
 * Lets the agent pick up a plan the user edited by hand.
 */
@ToolDescription(summary = "Reloads the plan from .agent/plan.md after the user edited it")
class ReloadPlanTool : PlanTool<NoArgs>("reload_plan", { reloadPlan() })
