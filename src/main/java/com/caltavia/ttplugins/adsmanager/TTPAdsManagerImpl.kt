/*
 * Builds the MAX side of the ads service: a mediation provider made once at construction, a
 * consent forwarder, and the per-format managers. Banner, interstitial and rewarded managers are
 * made new on each create call with the caller's listener. The app-open ad is one shared instance.
 */
package com.caltavia.ttplugins.adsmanager

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import org.json.JSONObject

/**
 * The ads manager on AppLovin MAX: it initializes the mediation, forwards consent to MAX and makes
 * the banner, interstitial and rewarded managers.
 */
class TTPAdsManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject
) : TTPAdsManager {

    private val mediationProvider = TTPMediationProviderImpl(serviceMap)

    private val forwardConsent = object : TTPForwardConsent {
        override fun setConsent(context: Context, consentData: TTPConsentData) {
            // Only the gotConsent flag of the consent data reaches AppLovin, as its user-consent
            // setting.
            AppLovinPrivacySettings.setHasUserConsent(consentData.gotConsent(), context)
        }
    }

    /**
     * These give the platform tag and the default network name. The app-open provider falls back
     * to the default name before any ad has loaded.
     */
    override fun getAdPlatform(): String = "max"

    override fun getDefaultNetworkName(): String = "AppLovin"

    override fun getMediationProvider(): TTPMediationProvider = mediationProvider

    override fun getForwardConsent(): TTPForwardConsent = forwardConsent

    // MAX needs a connection to load, and its managers cache the next ad themselves once one is
    // closed, so nobody needs to cache on show.
    override fun canCacheWithoutInternet(): Boolean = false

    override fun shouldCacheOnShow(): Boolean = false

    override fun createBannerManager(listener: TTPBannerAdsListener): TTPBannerManager =
        TTPBannerManagerImpl(serviceMap, listener)

    override fun createInterstitialManager(listener: TTPInterstitialAdListener): TTPInterstitialManager =
        TTPInterstitialManagerImpl(serviceMap, listener)

    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        TTPRewardedVideoManagerImpl(serviceMap, listener)

    /**
     * The app-open ad is made on first use and then reused, so every getAppOpenAd caller gets the
     * same object, and a later setAdListener replaces the listener set earlier.
     */
    private val appOpenAd by lazy { TTPAppOpenAdImpl(serviceMap) }

    override fun getAppOpenAd(): TTPAppOpenAd = appOpenAd
}
