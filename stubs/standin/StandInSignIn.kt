// Stand-in for the IDE's sign-in service: signs in the account that settings name, with no key or
// licence. studio.ml.signin.email names the account; studio.ml.signin.account gives its kind:
// consumer (the default), business, or workspace (a workspace account whose kind is undecided, so
// no user info is set).
package standin

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

const val SIGN_IN_EMAIL_PROPERTY = "studio.ml.signin.email"
const val SIGN_IN_ACCOUNT_PROPERTY = "studio.ml.signin.account"

class StandInAuthenticator : Authenticator {
  private val state = MutableStateFlow<AuthState>(AuthState.SignedOut)
  override val authenticationState = state.asStateFlow()

  override suspend fun logIn() {
    state.value = AuthState.SigningIn
    val email = System.getProperty(SIGN_IN_EMAIL_PROPERTY) ?: "${System.getProperty("user.name")}@example.com"
    val userInfo = when (val kind = System.getProperty(SIGN_IN_ACCOUNT_PROPERTY, "consumer")) {
      "consumer" -> GeminiUserInfo.Consumer(email)
      "business" -> GeminiUserInfo.Business(email)
      "workspace" -> null
      else -> {
        state.value = AuthState.SignedOut
        throw IllegalArgumentException("$SIGN_IN_ACCOUNT_PROPERTY is $kind, not consumer, business or workspace")
      }
    }
    GeminiUserInfoProvider.current().userInfo.value = userInfo
    state.value = AuthState.Authorized(Authenticator.ProfileInfo(email, email.substringBefore('@')))
  }
}
