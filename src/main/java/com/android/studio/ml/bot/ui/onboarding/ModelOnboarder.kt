/*
 * Supplies an optional onboarding message; the no-op version returns the one it was given.
 */
package com.android.studio.ml.bot.ui.onboarding

interface ModelOnboarder {
  val onboardingMessage: String?
}

class NoOpModelOnboarder(override val onboardingMessage: String?) : ModelOnboarder
