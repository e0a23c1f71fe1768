/*
 * Keeps one plan per session id in a Compose snapshot map and draws it as a checklist. Each change
 * stores a fresh immutable Plan, so PlanView, which reads the map, recomposes. PlanView draws
 * nothing for a missing or empty plan.
 */
package com.google.aiplugin.agents.tools.plan

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.Text

enum class PlanStepState { PLANNED, ONGOING, DONE }

data class PlanStep(val id: String, val description: String, val state: PlanStepState)

data class Plan(val steps: List<PlanStep>)

/** The sessions' plans, as Compose state. */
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
    // Steps are immutable, so the matching step is copied and a new Plan is stored. An unknown
    // stepId stores an unchanged copy, and an unknown session is ignored.
    plans[sessionId] = Plan(plan.steps.map { if (it.id == stepId) it.copy(state = state) else it })
  }
}

@Composable
fun PlanView(sessionId: String, modifier: Modifier = Modifier) {
  val plan = PlanManager.getPlan(sessionId)?.takeIf { it.steps.isNotEmpty() } ?: return
  Column(modifier.padding(8.dp)) {
    for (step in plan.steps) {
      val mark = when (step.state) { PlanStepState.PLANNED -> "○"; PlanStepState.ONGOING -> "▶"; PlanStepState.DONE -> "✓" }
      Text("$mark ${step.id}. ${step.description}")
    }
  }
}
