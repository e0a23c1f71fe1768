/*
 * Chooses the provider name that goes into model configs. The first-party branding gives the
 * Business Tier name only when the tier-verification flag is on and the user is a business user,
 * and otherwise gives the caller's default. The factory is an application service reached through
 * getInstance().
 */
package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

interface ProductBrandingProvider {
  /** [BUSINESS_TIER] for a business user when the tier is verified in requests, else [defaultName]. */
  fun getModelConfigProviderName(flags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String): String

  companion object {
    const val BUSINESS_TIER = "Business Tier"
  }
}

@Service
class ProductBrandingProviderFactory {
  fun forFirstParty(): ProductBrandingProvider = object : ProductBrandingProvider {
    // A Consumer user, or a null user while nobody is signed in, gets defaultName even when the
    // flag is on.
    override fun getModelConfigProviderName(flags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String) =
      if (flags.verifyUserTierInAidaRpcs() && GeminiUserInfo.isBusiness(userInfo)) ProductBrandingProvider.BUSINESS_TIER else defaultName
  }

  companion object {
    fun getInstance(): ProductBrandingProviderFactory = service()
  }
}
