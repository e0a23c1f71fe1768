/*
 * Declares the sign-in service that the application supplies and that current() looks up. Callers
 * collect authenticationState, whose Authorized state carries the user's email and friendly name,
 * and call logIn to sign in.
 */
package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Signs the user in to the remote models. */
interface Authenticator {
  val authenticationState: StateFlow<AuthState>

  suspend fun logIn()

  sealed interface AuthState {
    data object SignedOut : AuthState
    data object SigningIn : AuthState
    data class Authorized(val profileInfo: ProfileInfo) : AuthState
  }

  data class ProfileInfo(val email: String, val friendlyName: String)

  companion object {
    fun current(): Authenticator = ApplicationManager.getApplication().getService(Authenticator::class.java)
  }
}
