package com.android.studio.ml.npa.tools

import androidx.annotation.VisibleForTesting
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.npa.plan.PlanStep
import com.android.studio.ml.npa.plan.ProjectPlan
import com.android.studio.ml.npa.plan.TaskStatus
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.google.gson.Gson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

private const val AGENT_DIR_NAME = ".agent"
private const val PLAN_FILE_NAME = "plan.md"

/**
 * A collection of tools that works with a stored [ProjectPlan].
 *
 * These are designed to be used in the context of a session to create and track a plan for a
 * project.
 */
class PlanTools(private val context: InvocationContext) {

  /** Identifies the session whose plan is shown in the UI. */
  val sessionId = context.sessionId

  /**
   * Cache of the current plan, can be retrieved after a Plan Tools is constructed without having to
   * reload from disk.
   */
  var currentPlan: ProjectPlan =
    loadPlan()
      ?: ProjectPlan("", "", emptyList()).also {
        // The fallback plan is passed explicitly because currentPlan is still unassigned here.
        // sessionId is declared above currentPlan so it is set before this initializer and
        // loadPlan read it; keep that order.
        handlePlanChange(it)
        // Display an empty plan in the UI.
        if (StudioBotFlags.instance.isNewProjectAgentUiPlanEnabled()) {
          PlanManager.addPlan(sessionId, createUIPlan(it))
        }
      }

  companion object {
    fun getTools(): List<Tool<*>> = listOf(
      GetTaskDetailsTool(),
      PickNextTaskTool(),
      ReloadPlanTool(),
      SavePlanStepsTool(),
      UpdateTaskTool(),
    )
  }

  private fun loadPlan(): ProjectPlan? {
    val agentDir = findPlanDirectory()
    val planFile = agentDir?.findChild(PLAN_FILE_NAME)
    // A missing file and a missing .agent directory both lead to a null plan, and the caller then
    // builds an empty one.
    if (planFile == null || !planFile.exists()) {
      Logger.getInstance(PlanTools::class.java).info("No plan file found.")
      return null
    }

    return try {
      val markdownContent = VfsUtil.loadText(planFile)
      // A parse failure yields null as well, so callers cannot tell it apart from a missing file
      // except through the log.
      ProjectPlan.fromMarkdown(markdownContent)?.also {
        if (StudioBotFlags.instance.isNewProjectAgentUiPlanEnabled()) {
          PlanManager.addPlan(sessionId, createUIPlan(it))
        }
      }
        ?: run {
          Logger.getInstance(PlanTools::class.java).warn("Failed to parse plan from plan.md.")
          null
        }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to read plan.md file: ${e.message}")
      null
    }
  }

  /**
   * Handle the plan change. This includes updating memory and generating an updated plan.md file.
   *
   * @param plan The updated plan. Defaults to the [currentPlan].
   */
  fun handlePlanChange(plan: ProjectPlan = currentPlan): VirtualFile? {
    // Update memory.
    MemoryTools(memoryFile = context.rootSessionStorage.root.resolve("memory.json")).noteDown(
      category = "Project plan",
      note = plan.summary,
      dedupe = true,
      author = "planner",
    )

    return updatePlanFile(plan)?.also {
      // The editor opens later on the UI thread, so this call returns without waiting, and the
      // file gets focus after each change.
      ApplicationManager.getApplication().invokeLater {
        FileEditorManager.getInstance(context.project).openFile(it, true)
      }
    }
  }

  fun isEmpty(): Boolean = currentPlan.isEmpty()

  fun saveProjectDescription(projectDescription: String) {
    currentPlan.projectDescription = projectDescription
    handlePlanChange()
  }

  fun saveProjectBrief(projectBrief: String) {
    // Response seems to add unnecessary spaces and newlines around ':' on new line markdown. This is not a
    // conventional markdown format, strip these out. Eg:
    // **Dataset Architecture**
    // :
    // should become
    // **Dataset Architecture**:
    currentPlan.projectBrief = projectBrief.replace(Regex("""\s*\n\s*(\**):"""), "$1:")
    handlePlanChange()
  }

  /**
   * Generates or updates a plan based on the given [steps].
   */
  fun savePlanSteps(steps: List<String>): Response {
    val newPlanSteps =
      try {
        // One invalid step rejects the whole list, and currentPlan stays unchanged.
        steps.map { Json.decodeFromString<PlanStep>(it) }
      } catch (e: SerializationException) {
        return Response.error(
          "Failed to parse steps from JSON: ${e.message}",
          Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      } catch(e: Exception) {
        // Non-serialization failures while decoding are also reported as a malformed tool call,
        // with the exception included.
        return Response.error(
          "Failed to parse plan steps: $e: ${e.message}",
          Response.ToolExecutionStatus.MALFORMATTED_TOOL_CALL,
        )
      }

    // Keep the tracked duration of steps that already existed.
    val oldSteps = currentPlan.steps.associateBy { it.id }
    // Only durationMillis is carried over, matched by id, and only when the incoming step has
    // none. Steps whose ids are new keep their own values.
    newPlanSteps.forEach { newStep ->
        val oldStep = oldSteps[newStep.id]
        if (oldStep != null && newStep.durationMillis == null) {
          newStep.durationMillis = oldStep.durationMillis
        }
      }
    currentPlan.steps = newPlanSteps
    val planFile = handlePlanChange()
    val responseString = StringBuilder().append("Plan saved successfully.")
    if (planFile == null) {
      Logger.getInstance(PlanTools::class.java)
        .warn("$responseString\n plan.md file was not created/updated.")
    }
    // Called after currentPlan.steps is replaced, so the first pending step of the new plan may be
    // started and written out before the UI plan is rebuilt below.
    val nextTaskResponse = getNextTask()
    responseString
      .append(
        if (nextTaskResponse.error == null)
          "\n Here is the next task ${nextTaskResponse.status}"
        else "\n Could not fetch next task - error:  ${nextTaskResponse.error}"
      )

    // Placed after getNextTask so the UI plan includes any step it just marked ONGOING.
    if (StudioBotFlags.instance.isNewProjectAgentUiPlanEnabled()) {
      PlanManager.addPlan(sessionId, createUIPlan(currentPlan))
    }
    return Response.success(responseString.toString())
  }

  private fun findPlanDirectory(): VirtualFile? {
    // Only the first content root is searched; with no roots there is no plan.
    val projectBaseDir = ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull()
    return projectBaseDir?.findChild(AGENT_DIR_NAME)
  }

  private fun getOrCreatePlanDirectory(): VirtualFile? {
    val projectBaseDir =
      ProjectRootManager.getInstance(context.project).contentRoots.firstOrNull() ?: return null
    return try {
      // The directory is reused when present and created only when missing, inside a write action
      // that blocks until it finishes.
      WriteAction.computeAndWait<VirtualFile, IOException> {
        projectBaseDir.findChild(AGENT_DIR_NAME)
          ?: projectBaseDir.createChildDirectory(this, AGENT_DIR_NAME)
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java)
        .warn("Failed to create or find $AGENT_DIR_NAME directory", e)
      null
    }
  }

  /**
   * Create or update the plan file.
   *
   * @param plan The plan to write to the file. Defaults to the [currentPlan].
   */
  @VisibleForTesting
  internal fun updatePlanFile(plan: ProjectPlan = currentPlan): VirtualFile? {
    val agentDir = getOrCreatePlanDirectory() ?: return null

    // Create or update the markdown file.
    val markdown = plan.markdown
    return try {
      WriteAction.computeAndWait<VirtualFile, IOException> {
        // The markdown is fully rewritten each time, so manual edits to plan.md are replaced
        // unless reloadPlan has run first.
        val planVirtualFile = agentDir.findOrCreateChildData(this, PLAN_FILE_NAME)
        VfsUtil.saveText(planVirtualFile, markdown)
        // Create or update .aiexclude file to exclude the plan markdown from AI.
        val aiExcludeFile = agentDir.findOrCreateChildData(this, ".aiexclude")
        // The .aiexclude content is overwritten with only the plan file name, so any other entries
        // in it are lost.
        VfsUtil.saveText(aiExcludeFile, PLAN_FILE_NAME)
        planVirtualFile
      }
    } catch (e: IOException) {
      Logger.getInstance(PlanTools::class.java).warn("Failed to write plan.md file", e)
      null
    }
  }

  /**
   * Reloads the plan from the file and re-syncs memory.json and the UI.
   *
   * If the plan.md file does not exist or is invalid, it will return an error.
   */
  fun reloadPlan(): Response {
    val loadedPlan =
      loadPlan()
        ?: return Response.error(
          "Failed to load plan, or no plan exists.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )
    // The in-memory plan is replaced only after a successful load, so a failed reload keeps the
    // previous plan.
    currentPlan = loadedPlan
    handlePlanChange()
    return Response.success("Successfully reloaded and synced the plan.")
  }

  /**
   * Returns the next task and marks it as in progress when it is still pending.
   *
   * The returned JSON has the step under `nextTask`. When an `IN_PROGRESS` step exists after the
   * first `PENDING` step, it is also reported under `alsoInProgress`. When a `BLOCKED` step exists
   * before the returned step, it is reported under `blockedBefore`.
   */
  fun getNextTask(): Response {
    if (currentPlan.isEmpty()) {
      return Response.error(
        "No plan saved. Please create and save a plan.",
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    val nextTask = currentPlan.nextStep

    // All tasks are complete.
    if (nextTask == null) {
      // With no step left, the UI plan for this session is removed rather than marked done.
      if (StudioBotFlags.instance.isNewProjectAgentUiPlanEnabled()) {
        PlanManager.clearPlan(sessionId)
      }
      return Response.success("All tasks are complete!")
    }

    // Mark as IN_PROGRESS only when it moves from pending to in progress.
    // Tasks that are already in progress are already in that state.
    if (nextTask.isPending()) {
      // Starting a step changes the plan, so it is written out again here. Steps already in
      // progress are returned without another write.
      nextTask.startTask()
      if (StudioBotFlags.instance.isNewProjectAgentUiPlanEnabled()) {
        PlanManager.updateStepState(sessionId, nextTask.id, PlanStepState.ONGOING)
      }
      handlePlanChange()
    }

    // Only BLOCKED steps ordered before the returned task are collected; steps after it are
    // ignored.
    val blockedSteps =
      currentPlan.steps.takeWhile { it != nextTask }.filter { it.status == TaskStatus.BLOCKED }
    // Example: statuses [COMPLETED, PENDING, IN_PROGRESS] give firstPendingIndex 1 and
    // firstInProgressIndex 2. Step 2 is reported unless it is the returned task.
    val firstPendingIndex = currentPlan.steps.indexOfFirst { it.status == TaskStatus.PENDING }
    val firstInProgressIndex = currentPlan.steps.indexOfFirst { it.status == TaskStatus.IN_PROGRESS }
    val alsoInProgress =
      if (
        firstPendingIndex != -1 &&
        firstInProgressIndex > firstPendingIndex &&
        currentPlan.steps[firstInProgressIndex] != nextTask
      ) {
        listOf(currentPlan.steps[firstInProgressIndex])
      } else {
        emptyList()
      }

    val result = buildMap<String, Any> {
      put("nextTask", nextTask)
      if (alsoInProgress.isNotEmpty()) put("alsoInProgress", alsoInProgress)
      if (blockedSteps.isNotEmpty()) put("blockedBefore", blockedSteps)
    }
    val stepJson = Gson().toJson(result)
    return Response.success(stepJson)
  }

  fun getTaskDetails(task_id: String): Response {
    if (currentPlan.isEmpty()) {
      return Response.error(
        "No plan saved. Please create and save a plan.",
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    val step =
      currentPlan.steps.find { it.id == task_id }
        ?: return Response.error(
          "Task with ID '$task_id' not found.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    val stepJson = Gson().toJson(step)
    return Response.success(stepJson)
  }

  /**
   * Updates the status of a single task in the plan.
   *
   * status can be one of the following: - "COMPLETED" - "IN_PROGRESS" - "PENDING" - "BLOCKED"
   *
   * When the task is completed, the response also describes the next task to execute.
   */
  fun updateTask(task_id: String, status: TaskStatus, detailed_updates: String): Response {
    if (currentPlan.isEmpty()) {
      return Response.error(
        "No plan saved. Please create and save a plan.",
        Response.ToolExecutionStatus.ERROR_OCCURRED,
      )
    }

    val task =
      currentPlan.steps.find { it.id == task_id }
        ?: return Response.error(
          "Task with ID '$task_id' not found.",
          Response.ToolExecutionStatus.ERROR_OCCURRED,
        )

    // If we are transitioning from IN_PROGRESS to COMPLETED or BLOCKED, stop the timer.
    if (
      (status == TaskStatus.COMPLETED || status == TaskStatus.BLOCKED) &&
        task.status == TaskStatus.IN_PROGRESS
    ) {
      // Time is added only when a start time exists and is then cleared, so a later stop adds
      // nothing twice. With 5000 ms recorded and a start 2000 ms ago, the duration becomes 7000
      // ms.
      task.startTimeMillis?.let {
        val elapsed = System.currentTimeMillis() - it
        task.durationMillis = (task.durationMillis ?: 0L) + elapsed
        task.startTimeMillis = null
      }
    }

    task.status = status
    if (StudioBotFlags.instance.isNewProjectAgentUiPlanEnabled()) {
      PlanManager.updateStepState(sessionId, task.id, getUiPlanStepStatus(task.status))
    }
    task.detailedUpdates = detailed_updates

    val responseString = StringBuilder().append("Task $task_id updated successfully.")
    // Start and report the next task only if the change in status was completing the current task.
    if (status == TaskStatus.COMPLETED) {
      val nextTaskResponse = getNextTask()
      responseString.append(
        if (nextTaskResponse.error == null)
          "\n Here is the next task ${nextTaskResponse.status}"
        else "\n Could not fetch next task - error:  ${nextTaskResponse.error}"
      )
    }
    // Written after the status and updates are set so the file and memory reflect this change even
    // when getNextTask did not write.
    handlePlanChange()
    return Response.success(responseString.toString())
  }

  private fun createUIPlan(memoryPlan: ProjectPlan): Plan {
    return Plan(memoryPlan.steps.map { com.google.aiplugin.agents.tools.plan.PlanStep(it.id, it.description, getUiPlanStepStatus(it.status)) })
  }

  private fun getUiPlanStepStatus(status: TaskStatus) =
    when (status) {
      TaskStatus.COMPLETED -> PlanStepState.DONE
      TaskStatus.IN_PROGRESS -> PlanStepState.ONGOING
      TaskStatus.PENDING -> PlanStepState.PLANNED
      // BLOCKED has no UI state of its own and is shown as DONE.
      TaskStatus.BLOCKED -> PlanStepState.DONE
    }
}
