package com.android.studio.ml.enterprise.login

import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo

object GeminiUserResolver {
  sealed interface UserInfoState {
    val authState: AuthState.Authorized

    data class Resolved(override val authState: AuthState.Authorized, val userInfo: GeminiUserInfo) : UserInfoState

    /** A workspace account; the user chooses the consumer or the business edition. */
    data class UndecidedDasher(override val authState: AuthState.Authorized) : UserInfoState
  }

  /** Sign-in leaves a workspace account's [userInfo] unset. */
  fun resolve(authState: AuthState.Authorized, userInfo: GeminiUserInfo?): UserInfoState =
    userInfo?.let { UserInfoState.Resolved(authState, it) } ?: UserInfoState.UndecidedDasher(authState)
}
