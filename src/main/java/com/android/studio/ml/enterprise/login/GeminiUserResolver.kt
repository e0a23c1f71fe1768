package com.android.studio.ml.enterprise.login

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo

/** Tells from a signed-in account what kind of user it is. */
object GeminiUserResolver {
  sealed interface UserInfoState {
    val authState: AuthState.Authorized

    /** A consumer or business user. */
    data class Resolved(override val authState: AuthState.Authorized, val userInfo: GeminiUserInfo) : UserInfoState

    /** A workspace account that may use either the consumer or the business edition; the user chooses. */
    data class UndecidedDasher(override val authState: AuthState.Authorized) : UserInfoState
  }

  /** Sign-in leaves a workspace account's [userInfo] unset: its user is undecided. */
  fun resolve(authState: AuthState.Authorized, userInfo: GeminiUserInfo?): UserInfoState =
    userInfo?.let { UserInfoState.Resolved(authState, it) } ?: UserInfoState.UndecidedDasher(authState)
}
