/*
 * Runs the Studio models onboarding flow as Compose UI tests, plus one test that drives the
 * controller directly. Each test sets the two sign-in system properties and then builds a
 * StudioModelsOnboardingController on an unconfined scope, so the coroutines it launches start at
 * once on the calling thread. The properties are cleared after every test. The UI tests click
 * through pages by their visible labels and check the single heading. The last test reads pages
 * from currentPage and passes them back to the controller, checking that a page no longer shown
 * cannot move the flow.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.backends.aicode.AiCodeModelProvider
import com.android.studio.ml.backends.standIn
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page.LoginPage.PageState
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.google.studiobot.datamodel.models.ModelApi
import com.google.studiobot.ui.AgentModels
import com.google.studiobot.ui.AgentToolWindowContent
import com.google.studiobot.ui.TestModels
import com.google.studiobot.ui.TrajectoryViewModel
import com.google.studiobot.ui.ask
import com.google.studiobot.ui.group
import com.google.studiobot.ui.newProject
import com.google.studiobot.ui.waitForText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing
import standin.SIGN_IN_ACCOUNT_PROPERTY
import standin.SIGN_IN_EMAIL_PROPERTY
import standin.StandInAuthenticator

@OptIn(ExperimentalTestApi::class)
class StudioModelsLoginUiTest {
  /**
   * A new project per test instance, so the context sharing setting checked by two tests starts
   * unset.
   */
  private val project = newProject()

  /**
   * Clears both sign-in properties so that the account kind set by one test does not leak into the
   * next.
   */
  @AfterTest
  fun forgetAccount() = listOf(SIGN_IN_ACCOUNT_PROPERTY, SIGN_IN_EMAIL_PROPERTY).forEach(System::clearProperty)

  /** Signs in ada@example.com with an account of kind [account]. */
  private fun controller(account: String): StudioModelsOnboardingController {
    // The account kind chooses the page after the terms: consumer goes to the privacy page,
    // business to the business edition page, and workspace to the edition chooser.
    System.setProperty(SIGN_IN_ACCOUNT_PROPERTY, account)
    System.setProperty(SIGN_IN_EMAIL_PROPERTY, "ada@example.com")
    return StudioModelsOnboardingController(CoroutineScope(Dispatchers.Unconfined), StandInAuthenticator())
  }

  /**
   * Shows the login UI alone, without the tool window; onCancel does nothing unless a test counts
   * cancels.
   */
  private fun ComposeUiTest.showLoginUi(controller: StudioModelsOnboardingController, onCancel: () -> Unit = {}) =
    setContent { StudioModelsLoginUi(project, controller, StudioBotFlags.getInstance(), ApplicationNameProvider(), onCancel) }

  /**
   * Clicks the labels in the given order; a label that matches no node or several nodes fails at
   * that click.
   */
  private fun ComposeUiTest.click(vararg labels: String) = labels.forEach { onNodeWithText(it).performClick() }

  /**
   * The title is read from the single heading node, so a page with two headings fails here too.
   */
  private fun ComposeUiTest.assertTitle(title: String) = onNode(isHeading()).assertTextEquals(title)

  @Test
  fun `a consumer accepts the privacy policy, shares context, and then the remote model answers in the timeline`() = runComposeUiTest {
    standIn
    val controller = controller("consumer")
    val remote = AiCodeModelProvider().model as ModelApi
    // Offered once signed in, and read again as the timeline shows.
    val models = object : AgentModels by TestModels(emptyList()) {
      // isEnabled is evaluated on each groups() call, so the group is disabled before login and
      // enabled once authState is Authorized.
      override suspend fun groups() = listOf(group("AiCode", remote, isEnabled = controller.authState.value is Authenticator.AuthState.Authorized))
    }
    val viewModel = TrajectoryViewModel(project, CoroutineScope(SupervisorJob() + Dispatchers.Swing), models)
    // needsOnboarding opens the tool window on the login page, whose title has no name until the
    // user signs in.
    setContent { AgentToolWindowContent(project, viewModel, controller, needsOnboarding = true) }
    assertTitle("Welcome")
    click("Log in")
    click("Accept and continue")
    assertTitle("Your privacy, ada")
    // Choosing to share the project's files is what allows context sharing for this project.
    click("Next", "Share the project's files", "Finish")
    assertTrue(ContextSharingSettingsProvider.isContextSharingAllowed(project))
    ask("Hello")
    // The reply prefix shows that the question reached the AiCode model, which is enabled only
    // after login.
    waitForText("aicode:")
  }

  @Test
  fun `a business user finishes on the Cloud project page, and back returns to login with the terms accepted`() = runComposeUiTest {
    val controller = controller("business")
    showLoginUi(controller)
    click("Log in", "Accept and continue")
    assertTitle("Business edition, ada")
    // Back returns to the login page with the terms kept, so it offers Continue in place of Log in
    // and Accept.
    click("Back")
    assertTitle("Welcome, ada")
    click("Continue", "Finish")
    assertTrue(controller.onboarded.value)
  }

  @Test
  fun `an undecided workspace user chooses an edition, back returns where each page came from, cancel starts over`() = runComposeUiTest {
    var cancels = 0
    val controller = controller("workspace")
    showLoginUi(controller) { cancels++ }
    click("Log in", "Accept and continue")
    assertTitle("Choose an edition, ada")
    // No-cost edition and Next go two pages deep, and two Backs return through the same pages to
    // the chooser.
    click("No-cost edition", "Next", "Back", "Back")
    assertTitle("Choose an edition, ada")
    // The business page is one step from the chooser, so the second Back reaches the login page.
    click("Business edition", "Back", "Back")
    assertTitle("Welcome, ada")
    // Cancel calls onCancel once and clears the accepted terms: the next pass must accept them
    // again, but it does not need to log in.
    click("Continue", "Business edition", "Cancel")
    assertEquals(1, cancels)
    click("Accept and continue", "No-cost edition", "Next", "Finish")
    assertTrue(controller.onboarded.value)
    // Finishing without the share choice leaves context sharing off.
    assertFalse(ContextSharingSettingsProvider.isContextSharingAllowed(project))
  }

  @Test
  fun `a workspace user's business edition is recorded`() = runComposeUiTest {
    showLoginUi(controller("workspace"))
    // Finish on the business page records a Business user info, read back through the global
    // provider.
    click("Log in", "Accept and continue", "Business edition", "Finish")
    assertEquals(GeminiUserInfo.Business("ada@example.com"), GeminiUserInfoProvider.current().userInfo.value)
  }

  @Test
  fun `pages keep their state, terms count only once signed in, cancel starts over, a page no longer shown moves nothing`() {
    val controller = controller("consumer")
    fun page() = controller.currentPage.value
    assertEquals(Page.LoginPage(PageState.Unauthorized), page())
    // The next read expects the authorized page right away, which works because the scope is
    // unconfined.
    controller.logIn()
    val signedIn = page() as Page.LoginPage
    val authorized = signedIn.pageState as PageState.Authorized
    // The user is signed in but the terms are not accepted yet; they count only after moving on
    // from the login page.
    assertFalse(authorized.termsAccepted)
    val user = authorized.userInfoState as UserInfoState.Resolved
    controller.goToAidaPrivacyPolicy(authorized, user.userInfo as GeminiUserInfo.Consumer)
    val privacy = page() as Page.AidaPrivacyPolicyPage
    controller.goToContextSharingSettings(privacy)
    val sharing = page() as Page.ContextSharingSettingsPage
    // The privacy page is no longer current, so a second move from it returns false and changes
    // nothing.
    assertFalse(controller.goToContextSharingSettings(privacy))
    controller.goBackToLogin(sharing, user)
    // The sharing page was left by going back, so finishing with it neither onboards nor moves off
    // login, where the terms remain accepted.
    controller.finishAiCoreOnboarding(sharing, project, shareContext = true)
    assertFalse(controller.onboarded.value)
    assertEquals(Page.LoginPage(PageState.Authorized(user, termsAccepted = true)), page())
    // Reset returns to the signed-in login page with the terms not accepted, equal to the page
    // seen right after logIn.
    controller.reset(page())
    assertEquals(signedIn, page())
  }
}
