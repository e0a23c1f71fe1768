package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Signs the user in to the remote models; registered in plugin.xml as an application service. */
interface Authenticator {
  val authenticationState: StateFlow<AuthState>

  /** Signs the user in; once it returns, the state is [AuthState.Authorized] or back to signed out. */
  suspend fun logIn()

  sealed interface AuthState {
    data object SignedOut : AuthState

    data object SigningIn : AuthState

    data class Authorized(val profileInfo: ProfileInfo) : AuthState
  }

  /** The signed-in account. */
  data class ProfileInfo(val email: String, val friendlyName: String)

  companion object {
    fun current(): Authenticator = ApplicationManager.getApplication().getService(Authenticator::class.java)
  }
}
