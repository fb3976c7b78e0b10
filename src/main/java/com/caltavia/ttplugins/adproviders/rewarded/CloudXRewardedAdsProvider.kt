/*
 * Adapts a CloudX rewarded video manager to the plugin's rewarded-ads provider interface. The
 * provider passes itself to cloudXAdsManager as the callback target when the manager is built, so
 * load, show, click, close and revenue callbacks land here. From here they go to whichever events
 * listener setListener installed last, or are dropped while none is set. Ready and request events
 * go to the shared TTPAdProviderImpl, and an ImpressionHandler builds ILRD parameters and tracks
 * paid impressions. show stores the placement on that handler first, so the later shown, closed
 * and show-failed callbacks report it, and it sends earned rewards to the reward listener.
 */
package com.caltavia.ttplugins.adproviders.rewarded

import android.util.Log

import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

class CloudXRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    cloudXAdsManager: TTPCloudXAdsManager
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {

    private val TAG = "CloudXRewardedAdsProvider"

    /**
     * Built during construction with this provider as the callback target; property initializers
     * run in declaration order, so a callback arriving during this call would find
     * impressionHandler not yet assigned.
     */
    internal val rewardedVideoManager: TTPRewardedVideoManager =
        cloudXAdsManager.createRewardedVideoManager(this)

    /**
     * Set by setListener; each forwarded load, show, click and revenue event goes through it and
     * is skipped while it is null.
     */
    internal var eventsListener: TTPRewardedVideoEventsListener? = null
    /**
     * The reward callback passed in show reads this field when the reward arrives, not when show
     * is called, so a listener replaced in between is the one notified.
     */
    internal var rewardListener: TTPEarnedRewardListener? = null

    private val adType = TTPAdType.REWARDED_ADS

    /**
     * Shared mutable state: show writes placement, and onShown, onClosed and onShowFailed read it
     * back for their events.
     */
    private val impressionHandler: ImpressionHandler = ImpressionHandler(
        serviceMap = serviceMap,
        adType = adType,
        mediationType = TTPMediationType.CLOUDX,
        platformOverride = cloudXAdsManager.getAdPlatform(),
        defaultNetwork = cloudXAdsManager.getDefaultNetworkName()
    )

    override fun disableAd() {
        Log.d(TAG, "disableAd")
        eventsListener?.disableAd()
    }

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? = rewardedVideoManager.getLoadedAdInfo()
    override fun loaded(): Boolean = rewardedVideoManager.isLoaded()

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        Log.d(TAG, "onAdIsNotReady: error=$error network=$adNetworkName")
        // The listener takes the network first and the error second, the reverse of this
        // callback's parameter order.
        eventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        Log.d(TAG, "onAdIsReady: network=$adNetworkName")
        eventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Because the safe call skips its argument as well, the ILRD params are only built when a
        // listener is set.
        eventsListener?.onILRD(
            impressionHandler.buildIlrdParams(ilrdData, ad.getAdNetwork())
        )
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:$revenue")
        eventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        eventsListener?.onAdClicked(ad.getAdNetwork())
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        eventsListener?.onAdClosed(ad.getAdNetwork(), impressionHandler.placement)
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>
    ) {
        // The fixed "REWARDED_VIDEO" label marks debug show events as coming from this provider.
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "REWARDED_VIDEO")
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        adUnitId: String?,
        isFromCache: Boolean,
        isBackgroundLoad: Boolean
    ) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Failures of loads not served from cache stop after logging; only cache failures send a
        // not-ready event, and that event carries a null adUnitId even when one was given.
        if (!isFromCache) return
        adProvider.sendAdReadyEvent(
            isReady = false,
            adNetwork = ad.getAdNetwork(),
            adType = adType,
            ad = ad,
            adRevenue = null,
            cacheErrorMessage = errorMessage,
            adUnitId = null
        )
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // The two-argument form delegates to the three-argument overload with a null adUnitId, so
        // paid-impression tracking stays in one place.
        onILRDDataReceived(ad, ilrdData, null)
    }
    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        adUnitId: String?,
        isBackgroundLoad: Boolean
    ) {
        Log.d(TAG, "onLoaded: network=${ad.getAdNetwork()} revenue=$revenue adUnitId=$adUnitId")
        // Every successful load reports ready with its revenue and ad unit, whatever
        // isBackgroundLoad says.
        adProvider.sendAdReadyEvent(
            isReady = true,
            adNetwork = ad.getAdNetwork(),
            adType = adType,
            ad = ad,
            adRevenue = revenue,
            cacheErrorMessage = null,
            adUnitId = adUnitId,
        )
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        // The show failure is logged through the impression handler even when no events listener
        // is set.
        impressionHandler.logAdShowFailed(adType, errorMessage, adUnitId)
        eventsListener?.onAdFailedToShow(ad.getAdNetwork(), errorMessage, impressionHandler.placement)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        // These three lines only write to the log; the show and impression params built here are
        // not sent anywhere from this method.
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${impressionHandler.placement}")
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${impressionHandler.buildAdShowParams(rewardedVideoManager.getShownRewardedAd())}")
        Log.d("TTPRewardedVideoAd", String.format("local log - %s , params - %s", "custom_ad_impression", impressionHandler.buildFirebaseImpressionParams(rewardedVideoManager.getShownRewardedAd(), null)))
        eventsListener?.onAdShown(ad.getAdNetwork(), impressionHandler.placement)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        // This older overload sends null floor and ceiling.
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, null, null)
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        eventsListener = listener
    }

    override fun setRewardListener(rewardListener: TTPEarnedRewardListener?) {
        this.rewardListener = rewardListener
    }

    override fun show(location: String) {
        Log.d(TAG, "show: location=$location")
        // The placement must be set before the manager shows the ad, because the show callbacks
        // read it from the handler; interstitialRvMode is reset on each show, so no mode from an
        // earlier call stays on the shared handler.
        impressionHandler.placement = location
        impressionHandler.interstitialRvMode = null

        rewardedVideoManager.show { amount, type, network ->
            Log.d(
                TAG,
                "onUserEarnedReward: amount=$amount type=$type network=$network hasListener=${rewardListener != null}"
            )
            // Rewards are dropped silently when no reward listener is set at the time the reward
            // arrives.
            rewardListener?.onUserEarnedReward(amount, type, network)
        }
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching")
        rewardedVideoManager.startCaching()
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d(TAG, "onILRDDataReceived::adValue=${ilrdData.getRevenue()}")
        impressionHandler.trackPaidImpression(ad, ilrdData, adUnitId)
    }

    override fun sendAdRequest(
        adUnitId: String?,
        adRequestId: String,
        floor: Double?,
        ceiling: Double?
    ) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId, floor, ceiling)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?, floor: Double?, ceiling: Double?) {
        Log.d(TAG, "onILRDDataReceived::adValue=${ilrdData.getRevenue()}")
        // Same tracking as the three-argument overload, with floor and ceiling passed along.
        impressionHandler.trackPaidImpression(ad, ilrdData, adUnitId, floor, ceiling)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isBackgroundLoad: Boolean, floor: Double?, ceiling: Double?) {
        Log.d(TAG, "onLoaded: network=${ad.getAdNetwork()} revenue=$revenue adUnitId=$adUnitId")
        // floor is reported as calculatedCPM and ceiling as adUnitCPM.
        adProvider.sendAdReadyEvent(
            isReady = true, adNetwork = ad.getAdNetwork(), adType = adType,
            ad = ad, adRevenue = revenue, cacheErrorMessage = null, adUnitId = adUnitId,
            calculatedCPM = floor, adUnitCPM = ceiling
        )
    }
    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isFromCache: Boolean, isBackgroundLoad: Boolean, floor: Double?, ceiling: Double?) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Same cache-only rule as the five-argument overload: non-cache failures are only logged.
        if (!isFromCache) return
        adProvider.sendAdReadyEvent(
            isReady = false, adNetwork = ad.getAdNetwork(), adType = adType,
            ad = ad, adRevenue = null, cacheErrorMessage = errorMessage, adUnitId = null,
            calculatedCPM = floor, adUnitCPM = ceiling
        )
    }
}
