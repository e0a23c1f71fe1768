package com.android.studio.ml.bot.ui.onboarding

/** Leads the user through what a model provider needs before it is ready. */
interface ModelOnboarder {
  /** What the user is told to do, or null when the provider asks nothing of its own. */
  val onboardingMessage: String?
}

/** An onboarder with no steps of its own: it only shows [onboardingMessage]. */
class NoOpModelOnboarder(override val onboardingMessage: String?) : ModelOnboarder
