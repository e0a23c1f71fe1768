package com.google.aiplugin.agents.tools.plan

import androidx.compose.runtime.mutableStateMapOf

enum class PlanStepState { PLANNED, ONGOING, DONE }

data class PlanStep(val id: String, val description: String, val state: PlanStepState)

/** A plan as the agent tool window shows it. */
data class Plan(val steps: List<PlanStep>)

/** The plans shown for the sessions; the plan view observes them (Compose state). */
object PlanManager {
  private val plans = mutableStateMapOf<String, Plan>()

  fun getPlan(sessionId: String): Plan? = plans[sessionId]

  fun addPlan(sessionId: String, plan: Plan) {
    plans[sessionId] = plan
  }

  fun clearPlan(sessionId: String) {
    plans.remove(sessionId)
  }

  fun updateStepState(sessionId: String, stepId: String, state: PlanStepState) {
    val plan = plans[sessionId] ?: return
    plans[sessionId] = Plan(plan.steps.map { if (it.id == stepId) it.copy(state = state) else it })
  }
}
