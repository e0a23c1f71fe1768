/*
 * Builds the onboarding screens: a sign-in page, a privacy notice and a context-sharing choice,
 * all drawn by one shared scrolling page layout. Each page passes label-to-callback pairs, so a
 * caller hides a button by passing null. The sign-in page derives its text from the auth state and
 * the account type. The context-sharing page keeps the chosen option in remembered state and
 * reports it on Finish. Page order is not fixed here: callers chain pages through their back, next
 * and complete callbacks.
 */
package com.android.studio.ml.bot.ui.compose.onboarding.gemini

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Both the privacy page link and the context-sharing link open this through the caller's openUrl.
 */
const val PRIVACY_POLICY_URL = "https://policies.google.com/privacy"

/** An onboarding page; only the buttons that have an action show. */
@Composable
fun OnboardingPage(
  title: String,
  text: String,
  modifier: Modifier,
  vararg buttons: Pair<String, (() -> Unit)?>,
  content: @Composable ColumnScope.() -> Unit = {},
) {
  // Padding comes after the scroll modifier, so it scrolls with the content. Long text or many
  // links stay reachable because the column scrolls.
  Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Marked as a heading for accessibility tools.
    Text(title, Modifier.semantics { heading() }, fontSize = 18.sp, style = JewelTheme.defaultTextStyle.copy(fontWeight = FontWeight.Bold))
    Text(text)
    content()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      for ((label, onClick) in buttons) onClick?.let { DefaultButton(it) { Text(label) } }
    }
  }
}

@Composable
fun LinkText(text: String, onClick: () -> Unit) =
  Text(text, Modifier.clickable(onClick = onClick), color = JewelTheme.globalColors.text.link)

/** Once signed in, Continue goes on and accepts the terms. */
@Composable
fun GeminiLoginPage(
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  authState: AuthState,
  userInfo: GeminiUserInfo?,
  onLogIn: () -> Unit,
  onLocalSettings: () -> Unit,
  onRemoteSettings: () -> Unit,
  onAiStudioSettings: () -> Unit,
  onAuthorizedContinue: (() -> Unit)?,
  onCancel: (() -> Unit)?,
  termsAccepted: Boolean,
  modifier: Modifier = Modifier,
) {
  // Profile info exists only in the Authorized state; every other state yields null.
  val profile = (authState as? AuthState.Authorized)?.profileInfo
  val text = when {
    // Order matters here: the signing-in case must come before the generic null-profile case,
    // which would otherwise catch it.
    profile == null && authState is AuthState.SigningIn -> "Signing in…"
    profile == null -> "Sign in to use the AI coding agent in ${appNameProvider.applicationName}."
    else -> "Signed in as ${profile.email}" + when (userInfo) {
      is GeminiUserInfo.Business -> " with a business account."
      is GeminiUserInfo.Consumer -> " with a personal account."
      // Example: an authorized user with no account info and unaccepted terms reads "Signed in as
      // <email>. Continuing accepts the terms of use."
      null -> "."
    } + if (termsAccepted) "" else " Continuing accepts the terms of use."
  }
  // Log in appears only in the SignedOut state. Continue appears whenever the caller passes a
  // callback, whatever the auth state. Its label asks for acceptance until the terms are accepted.
  OnboardingPage(
    if (profile == null) "Welcome" else "Welcome, ${profile.friendlyName}",
    text,
    modifier,
    "Log in" to onLogIn.takeIf { authState == AuthState.SignedOut },
    (if (termsAccepted) "Continue" else "Accept and continue") to onAuthorizedContinue,
    "Cancel" to onCancel,
  ) {
    // Each settings link shows only when its feature flag is on. The lead-in text shows even when
    // no flag is on.
    Text("Or use other models:")
    if (studioBotFlags.isLocalModelsEnabled()) LinkText("Local models settings", onLocalSettings)
    if (studioBotFlags.isRemoteModelsEnabled()) LinkText("Remote models settings", onRemoteSettings)
    if (studioBotFlags.isBringYourOwnKeyEnabled()) LinkText("AI Studio models settings", onAiStudioSettings)
  }
}

@Composable
fun AidaPrivacyPolicyPage(
  name: String,
  appNameProvider: ApplicationNameProvider,
  openUrl: (String) -> Unit,
  onBack: () -> Unit,
  onNext: () -> Unit,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
) = OnboardingPage(
  "Your privacy, $name",
  "In ${appNameProvider.applicationName}, your prompts and their context go to the remote model and may be used to improve it.",
  modifier,
  "Back" to onBack,
  "Next" to onNext,
  "Cancel" to onCancel,
) {
  LinkText("Read the privacy policy") { openUrl(PRIVACY_POLICY_URL) }
}

/** Asks whether prompts may carry the project's files. */
@Composable
fun ContextSharingSettingsPage(
  name: String,
  openUrl: (String) -> Unit,
  onBack: () -> Unit,
  onComplete: (Boolean) -> Unit,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // The choice starts unshared, so Finish without a choice reports false. The choice survives
  // recomposition but not the page leaving composition.
  var share by remember { mutableStateOf(false) }
  OnboardingPage(
    "Project context, $name",
    "May prompts carry your project's files? The agent answers better with them.",
    modifier,
    "Back" to onBack,
    "Finish" to { onComplete(share) },
    "Cancel" to onCancel,
  ) {
    // The two rows act as a radio group: a row is selected when share equals its value, and
    // clicking the row sets share to that value.
    for ((value, label) in listOf(true to "Share the project's files", false to "Don't share the project's files")) {
      Row(Modifier.selectable(share == value) { share = value }, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(if (share == value) "◉" else "○")
        Text(label)
      }
    }
    LinkText("How your data is used") { openUrl(PRIVACY_POLICY_URL) }
  }
}
