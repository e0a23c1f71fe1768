package com.android.studio.ml

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** Names the product gives its parts, as shown to the user and sent to back-ends. */
interface ProductBrandingProvider {
  /**
   * The provider name a model config carries: when the user's tier is verified in requests, a
   * business user's is [BUSINESS_TIER]; otherwise [defaultName].
   */
  fun getModelConfigProviderName(flags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String): String

  companion object {
    const val BUSINESS_TIER = "Business Tier"
  }
}

@Service
class ProductBrandingProviderFactory {
  /** The branding of the product's own (first-party) models. */
  fun forFirstParty(): ProductBrandingProvider = object : ProductBrandingProvider {
    override fun getModelConfigProviderName(flags: StudioBotFlags, userInfo: GeminiUserInfo?, defaultName: String) =
      if (flags.verifyUserTierInAidaRpcs() && GeminiUserInfo.isBusiness(userInfo)) ProductBrandingProvider.BUSINESS_TIER else defaultName
  }

  companion object {
    fun getInstance(): ProductBrandingProviderFactory = service()
  }
}
