package com.android.studio.ml

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.MutableStateFlow

/** Who the signed-in user is. */
sealed interface GeminiUserInfo {
  val email: String

  data class Consumer(override val email: String) : GeminiUserInfo
  data class Business(override val email: String) : GeminiUserInfo

  companion object {
    fun isBusiness(userInfo: GeminiUserInfo?): Boolean = userInfo is Business
  }
}

/** The signed-in user's info; null while nobody is signed in, and while a workspace account has chosen no edition. */
interface GeminiUserInfoProvider {
  val userInfo: MutableStateFlow<GeminiUserInfo?>

  companion object {
    fun current(): GeminiUserInfoProvider =
      ApplicationManager.getApplication().getService(GeminiUserInfoProvider::class.java)
  }
}

class GeminiUserInfoProviderImpl : GeminiUserInfoProvider {
  override val userInfo = MutableStateFlow<GeminiUserInfo?>(null)
}
