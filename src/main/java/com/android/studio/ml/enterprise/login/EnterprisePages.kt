/*
 * Builds two onboarding screens on OnboardingPage, each from a title, body text and
 * label-to-callback button pairs in display order. The edition screen offers back, two edition
 * callbacks and cancel, plus a privacy link opened through the caller's openUrl. The business
 * screen offers back, finish and cancel.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.LinkText
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.OnboardingPage
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.PRIVACY_POLICY_URL
import com.intellij.openapi.project.Project

/**
 * A null onCancel is passed to OnboardingPage unchanged, in the Cancel pair.
 */
@Composable
fun ProductVariationSelectionPage(
  name: String,
  applicationName: String,
  onBack: () -> Unit,
  onAidaVariant: () -> Unit,
  onGcpVariant: () -> Unit,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
  openUrl: (String) -> Unit,
) = OnboardingPage(
  "Choose an edition, $name",
  "Your workspace account can use the agent in $applicationName with the no-cost or the business edition.",
  modifier,
  "Back" to onBack,
  "No-cost edition" to onAidaVariant,
  "Business edition" to onGcpVariant,
  "Cancel" to onCancel,
) {
  // The link calls openUrl with the policy URL instead of opening it here.
  LinkText("How your data is used") { openUrl(PRIVACY_POLICY_URL) }
}

/**
 * project is used only for its name in the body text.
 */
@Composable
fun GcpSelectionPage(
  project: Project,
  name: String,
  onBack: () -> Unit,
  onComplete: () -> Unit,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
) = OnboardingPage(
  "Business edition, $name",
  "In ${project.name}, the agent uses the models of your organization's Cloud project.",
  modifier,
  "Back" to onBack,
  "Finish" to onComplete,
  "Cancel" to onCancel,
)
