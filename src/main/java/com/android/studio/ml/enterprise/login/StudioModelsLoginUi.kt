/*
 * Renders whichever onboarding page the controller currently exposes, and reads its authState and
 * currentPage flows as Compose state so any change to either redraws the UI. Each branch turns the
 * page's data into a page composable and connects that page's callbacks to the controller's
 * navigation methods, usually passing the current page along, so the controller decides every
 * step. From login, a Business user goes to GCP, a Consumer goes to the privacy policy, and an
 * undecided Dasher goes to variant selection. The privacy policy then leads to context sharing
 * settings, and every cancel handler resets the controller before calling the caller's callback.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.ApplicationNameProvider
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.AidaPrivacyPolicyPage
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.ContextSharingSettingsPage
import com.android.studio.ml.bot.ui.compose.onboarding.gemini.GeminiLoginPage
import com.android.studio.ml.modelproviders.ModelProviderConfigurable
import com.android.studio.ml.modelproviders.OpenProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project

/**
 * The caller may pass a null onCancel, and each page then gets a null cancel handler instead of a
 * wrapped one.
 */
@Composable
fun StudioModelsLoginUi(
  project: Project,
  controller: StudioModelsOnboardingController,
  studioBotFlags: StudioBotFlags,
  appNameProvider: ApplicationNameProvider,
  onCancel: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // authState is only forwarded to the login page; the other pages take their names from the page
  // objects.
  val authState by controller.authState.collectAsState()
  val currentPage by controller.currentPage.collectAsState()
  when (val page = currentPage) {
    is StudioModelsOnboardingController.Page.LoginPage -> {
      // Both an Unauthorized page and an UndecidedDasher user give a null userInfo, so the login
      // page only receives a user once it has resolved to a known kind.
      val userInfo = when (val pageState = page.pageState) {
        StudioModelsOnboardingController.Page.LoginPage.PageState.Unauthorized -> null
        is StudioModelsOnboardingController.Page.LoginPage.PageState.Authorized -> {
          when (val user = pageState.userInfoState) {
            is GeminiUserResolver.UserInfoState.Resolved -> user.userInfo
            is GeminiUserResolver.UserInfoState.UndecidedDasher -> null
          }
        }
      }

      GeminiLoginPage(
        studioBotFlags = studioBotFlags,
        appNameProvider = appNameProvider,
        authState = authState,
        userInfo = userInfo,
        onLogIn = { controller.logIn() },
        onLocalSettings = {
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithProviderType(ProviderType.LOCAL),
          )
        },
        onRemoteSettings = {
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithProviderType(ProviderType.REMOTE),
          )
        },
        onAiStudioSettings = {
          ModelProviderConfigurable.openSettings(
            project,
            OpenProviderSettings.WithProviderType(ProviderType.AI_STUDIO),
          )
        },
        onAuthorizedContinue = when (val pageState = page.pageState) {
          // An Unauthorized page gets no continue callback at all, so the login page has no
          // authorized continue action until sign-in succeeds.
          StudioModelsOnboardingController.Page.LoginPage.PageState.Unauthorized -> null
          is StudioModelsOnboardingController.Page.LoginPage.PageState.Authorized -> {
            {
              // The user state is read from the page state at click time, and the same page state
              // is handed to the controller together with the chosen user.
              when (val user = pageState.userInfoState) {
                is GeminiUserResolver.UserInfoState.Resolved -> {
                  when (val userInfo = user.userInfo) {
                    is GeminiUserInfo.Business -> controller.goToGcp(pageState, userInfo)
                    is GeminiUserInfo.Consumer ->
                      controller.goToAidaPrivacyPolicy(pageState, userInfo)
                  }
                }
                is GeminiUserResolver.UserInfoState.UndecidedDasher -> {
                  // A Dasher whose kind is still undecided picks the variant on the next page
                  // instead of being routed here.
                  controller.goToProductVariantSelection(pageState, user)
                }
              }
            }
          }
        },
        onCancel = onCancel,
        termsAccepted =
          page.pageState.let {
            // Terms count as accepted only on an Authorized page whose termsAccepted flag is set,
            // so an Unauthorized page always passes false.
            it is StudioModelsOnboardingController.Page.LoginPage.PageState.Authorized &&
              it.termsAccepted
          },
        modifier = modifier,
      )
    }
    is StudioModelsOnboardingController.Page.ProductVariantSelectionPage -> {
      // The greeting name comes from the auth profile held by the page's user, not from the
      // resolved userInfo.
      ProductVariationSelectionPage(
        name = page.user.authState.profileInfo.friendlyName,
        applicationName = appNameProvider.applicationName,
        onBack = { controller.goBackToLogin(page) },
        onAidaVariant = { controller.goToAidaPrivacyPolicy(page) },
        onGcpVariant = { controller.goToGcp(page) },
        onCancel = onCancel?.let {
          {
            // The controller is reset from this page before the caller's onCancel runs; the same
            // order is used on every page.
            controller.reset(page)
            onCancel()
          }
        },
        modifier = modifier,
        openUrl = BrowserUtil::browse,
      )
    }
    is StudioModelsOnboardingController.Page.GcpPage -> {
      GcpSelectionPage(
        project = project,
        name = page.profileInfo.friendlyName,
        onBack = {
          when (val user = page.user) {
            is StudioModelsOnboardingController.BusinessOrDasher.Business -> {
              // Back goes to wherever the user came from: a Business user returns to login, and a
              // Dasher returns to variant selection.
              controller.goBackToLogin(page, user.user)
            }
            is StudioModelsOnboardingController.BusinessOrDasher.Dasher -> {
              controller.goBackToProductVariantSelection(page, user.user)
            }
          }
        },
        onComplete = { controller.finishBusinessOnboarding(page, project) },
        onCancel = onCancel?.let {
          {
            controller.reset(page)
            onCancel()
          }
        },
        modifier = modifier,
      )
    }
    is StudioModelsOnboardingController.Page.AidaPrivacyPolicyPage -> {
      // This page is reached either by a Free user straight from login or by a Dasher through
      // variant selection, and the back handler below follows that same split.
      AidaPrivacyPolicyPage(
        name = page.user.profileInfo.friendlyName,
        appNameProvider = appNameProvider,
        openUrl = BrowserUtil::browse,
        onBack = {
          when (val user = page.user) {
            is StudioModelsOnboardingController.AidaOrDasher.Dasher -> {
              controller.goBackToProductVariantSelection(page, user.user)
            }
            is StudioModelsOnboardingController.AidaOrDasher.Free -> {
              controller.goBackToLogin(page, user.user)
            }
          }
        },
        onNext = { controller.goToContextSharingSettings(page) },
        onCancel = onCancel?.let {
          {
            controller.reset(page)
            onCancel()
          }
        },
        modifier = modifier,
      )
    }
    is StudioModelsOnboardingController.Page.ContextSharingSettingsPage -> {
      // finishAiCoreOnboarding receives the sharing mode chosen on this page along with the
      // project.
      ContextSharingSettingsPage(
        name = page.user.profileInfo.friendlyName,
        openUrl = BrowserUtil::browse,
        onBack = { controller.goBackToAidaPrivacyPolicy(page) },
        onComplete = { mode -> controller.finishAiCoreOnboarding(page, project, mode) },
        onCancel = onCancel?.let {
          {
            controller.reset(page)
            onCancel()
          }
        },
        modifier = modifier,
      )
    }
  }
}
