/*
 * Tracks the onboarding flow's current page in a StateFlow and changes it only by compare-and-set
 * against an expected page. Login resolves the user from the authenticator's state and the
 * user-info provider. A resolved business user goes to the Cloud page. A no-cost user goes through
 * the privacy policy to context sharing. A workspace account first picks an edition and then joins
 * one of those paths. Each finish method sets onboarded only while its page is still current.
 */
package com.android.studio.ml.enterprise.login

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.enterprise.login.GeminiUserResolver.UserInfoState
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page.LoginPage
import com.android.studio.ml.enterprise.login.StudioModelsOnboardingController.Page.LoginPage.PageState
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Leads a user from sign-in to a ready remote model. A navigation call names the page it leaves and
 * does nothing when that page is no longer shown; leaving the login page forward accepts the terms.
 */
class StudioModelsOnboardingController(
  private val scope: CoroutineScope,
  private val authenticator: Authenticator = Authenticator.current(),
  private val userInfoProvider: GeminiUserInfoProvider = GeminiUserInfoProvider.current(),
) {
  val authState: StateFlow<Authenticator.AuthState> = authenticator.authenticationState

  /**
   * The first page is built at construction from the authenticator's current state. A user who is
   * already signed in therefore starts on an authorized login page with terms not accepted.
   */
  private val _currentPage = MutableStateFlow<Page>(loginPage(termsAccepted = false))
  val currentPage: StateFlow<Page> = _currentPage.asStateFlow()

  /**
   * Only the two finish methods write this flag, and only ever to true.
   */
  private val _onboarded = MutableStateFlow(false)
  val onboarded: StateFlow<Boolean> = _onboarded.asStateFlow()

  /**
   * Pages are data classes, so go compares them by value: a LoginPage rebuilt from the same
   * pageState equals the one being shown.
   */
  sealed interface Page {
    data class LoginPage(val pageState: PageState) : Page {
      sealed interface PageState {
        data object Unauthorized : PageState

        data class Authorized(val userInfoState: UserInfoState, val termsAccepted: Boolean) : PageState
      }
    }

    // Shown only to workspace accounts, which have no user info yet.
    data class ProductVariantSelectionPage(val user: UserInfoState.UndecidedDasher) : Page

    data class GcpPage(val user: BusinessOrDasher) : Page {
      /**
       * The profile comes from the auth state of whichever user variant the page holds.
       */
      val profileInfo: Authenticator.ProfileInfo get() = user.user.authState.profileInfo
    }

    data class AidaPrivacyPolicyPage(val user: AidaOrDasher) : Page

    data class ContextSharingSettingsPage(val user: AidaOrDasher) : Page
  }

  /**
   * The Cloud page is reached two ways: by a resolved business user from login, or by a workspace
   * account that chose the business edition.
   */
  sealed interface BusinessOrDasher {
    val user: UserInfoState

    data class Business(override val user: UserInfoState.Resolved) : BusinessOrDasher

    data class Dasher(override val user: UserInfoState.UndecidedDasher) : BusinessOrDasher
  }

  /**
   * The same split for the no-cost path: a resolved consumer, or a workspace account that chose
   * the no-cost edition.
   */
  sealed interface AidaOrDasher {
    val user: UserInfoState
    val profileInfo: Authenticator.ProfileInfo get() = user.authState.profileInfo

    data class Free(override val user: UserInfoState.Resolved) : AidaOrDasher

    data class Dasher(override val user: UserInfoState.UndecidedDasher) : AidaOrDasher
  }

  /**
   * Reads auth and user info once, at call time. Any state other than Authorized maps to
   * Unauthorized, and missing user info resolves to an undecided workspace user.
   */
  private fun loginPage(termsAccepted: Boolean) = LoginPage(
    when (val auth = authenticator.authenticationState.value) {
      is Authenticator.AuthState.Authorized ->
        PageState.Authorized(GeminiUserResolver.resolve(auth, userInfoProvider.userInfo.value), termsAccepted)
      else -> PageState.Unauthorized
    }
  )

  /**
   * Returns true only when the current page equalled from and was replaced by to.
   */
  private fun go(from: Page, to: Page) = _currentPage.compareAndSet(from, to)

  fun logIn() {
    scope.launch {
      authenticator.logIn()
      // After sign-in, only an Unauthorized login page is replaced, with a page rebuilt from the
      // new auth state; if the page changed meanwhile, it stays as it is.
      go(LoginPage(PageState.Unauthorized), loginPage(termsAccepted = false))
    }
  }

  /**
   * The business user keeps the auth state from pageState but takes the userInfo passed in.
   */
  fun goToGcp(pageState: PageState.Authorized, userInfo: GeminiUserInfo.Business) =
    go(LoginPage(pageState), Page.GcpPage(BusinessOrDasher.Business(UserInfoState.Resolved(pageState.userInfoState.authState, userInfo))))

  fun goToGcp(page: Page.ProductVariantSelectionPage) = go(page, Page.GcpPage(BusinessOrDasher.Dasher(page.user)))

  fun goToAidaPrivacyPolicy(pageState: PageState.Authorized, userInfo: GeminiUserInfo.Consumer) =
    go(LoginPage(pageState), Page.AidaPrivacyPolicyPage(AidaOrDasher.Free(UserInfoState.Resolved(pageState.userInfoState.authState, userInfo))))

  fun goToAidaPrivacyPolicy(page: Page.ProductVariantSelectionPage) = go(page, Page.AidaPrivacyPolicyPage(AidaOrDasher.Dasher(page.user)))

  fun goToProductVariantSelection(pageState: PageState.Authorized, user: UserInfoState.UndecidedDasher) =
    go(LoginPage(pageState), Page.ProductVariantSelectionPage(user))

  fun goToContextSharingSettings(page: Page.AidaPrivacyPolicyPage) = go(page, Page.ContextSharingSettingsPage(page.user))

  fun goBackToLogin(page: Page.ProductVariantSelectionPage) = goBackToLogin(page, page.user)

  /**
   * Returning to login marks the terms as accepted. reset, by contrast, clears them and reads the
   * auth state again.
   */
  fun goBackToLogin(page: Page, user: UserInfoState) = go(page, LoginPage(PageState.Authorized(user, termsAccepted = true)))

  /**
   * Any page is accepted as the one being left, for example a workspace user's Cloud or privacy
   * page.
   */
  fun goBackToProductVariantSelection(page: Page, user: UserInfoState.UndecidedDasher) = go(page, Page.ProductVariantSelectionPage(user))

  fun goBackToAidaPrivacyPolicy(page: Page.ContextSharingSettingsPage) = go(page, Page.AidaPrivacyPolicyPage(page.user))

  fun reset(page: Page) = go(page, loginPage(termsAccepted = false))

  fun finishBusinessOnboarding(page: Page.GcpPage, project: Project) {
    // Nothing happens unless this exact page is still shown.
    if (currentPage.value != page) return
    // A workspace account's chosen edition is recorded as sign-in records the other accounts'.
    userInfoProvider.userInfo.value = GeminiUserInfo.Business(page.profileInfo.email)
    // Setting onboarded leaves currentPage unchanged.
    _onboarded.value = true
  }

  fun finishAiCoreOnboarding(page: Page.ContextSharingSettingsPage, project: Project, shareContext: Boolean) {
    if (currentPage.value != page) return
    // The context-sharing choice is stored for this project before onboarding is marked done.
    ContextSharingSettingsProvider.setContextSharingAllowed(project, shareContext)
    _onboarded.value = true
  }
}
