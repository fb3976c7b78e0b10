/*
 * Connects a rewarded-video manager to the plugin's rewarded-ads interface. The class is both the
 * provider that callers drive (show, startCaching, setConfiguration) and the listener the manager
 * reports back to, because it passes itself to createRewardedVideoManager. Load, load-failure and
 * request callbacks go to the ad provider's reporting methods, while show, click, close, failure
 * and revenue callbacks go to the events listener set through setListener. The ImpressionHandler
 * keeps the placement that show sets, and later callbacks read it. The first revenue seen becomes
 * an eCPM that is stored locally and sent once as a user property, and ecpmSent stops it from
 * being sent again.
 */
package com.caltavia.ttplugins.adproviders.rewarded

import android.util.Log
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import kotlin.math.roundToInt

class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    private val revenueCallback: ((TTPAd, TTPILRDData) -> Unit)?
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {

    /**
     * The manager is built during construction with this object as its listener, so any callback
     * that comes in before setListener finds eventsListener null, and the safe calls drop it.
     */
    internal val rewardedVideoManager: TTPRewardedVideoManager = serviceMap.getService<TTPAdsManager>(TTPAdsManager::class.java)
        .createRewardedVideoManager(this)

    private val localStorage = serviceMap.getService<TTPLocalStorage>(TTPLocalStorage::class.java)
    private val analytics: Analytics? = serviceMap.getService<Analytics>(Analytics::class.java)
    private val adType: TTPAdType = TTPAdType.REWARDED_ADS
    /**
     * Holds the placement and interstitialRvMode that show writes and that onShown, onClosed and
     * onShowFailed read later, so those callbacks report the location of the most recent show
     * call.
     */
    private val adHelper = ImpressionHandler(serviceMap, adType, null, null, null)

    internal var eventsListener: TTPRewardedVideoEventsListener? = null
    internal var rewardListener: TTPEarnedRewardListener? = null

    /**
     * Becomes true once this instance has sent the adECPM property, either restored from storage
     * in init or computed from the first revenue, so the property is sent at most once per
     * instance.
     */
    private var ecpmSent = false

    init {
        // A stored value of -1 means no first-ad eCPM has been recorded yet
        val storedEcpm = localStorage.getFloat("ttpFirstAdECPM", -1.0f)
        // -1 is the sentinel default, so a stored eCPM of exactly -1 would be treated as never
        // recorded.
        val firstAdEcpm: Float? = if (storedEcpm == -1.0f) null else storedEcpm
        if (firstAdEcpm != null) {
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$firstAdEcpm")
            // The property is sent as a rounded integer string, so a stored 12.6 goes out as "13".
            analytics?.setUserProperties(hashMapOf("adECPM" to firstAdEcpm.roundToInt().toString()))
            ecpmSent = true
        }
    }

    override fun disableAd() {
        eventsListener?.disableAd()
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        eventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        eventsListener?.onAdLoaded(adNetworkName)
    }

    /**
     * The ILRD event always goes to the events listener, but the raw ad and data reach
     * revenueCallback only when one was given; the null check smart-casts it because the property
     * is a val.
     */
    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        eventsListener?.onILRD(adHelper.buildIlrdParams(ilrdData, ad.adNetwork))
        if (revenueCallback != null) {
            Log.d(
                "AdmobRewardedAdsProvider",
                "onAdRevenuePaid: forwarding paid event to CloudX revenue=${ilrdData.revenue} adUnitId=${ilrdData.adUnitID}"
            )
            revenueCallback.invoke(ad, ilrdData)
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d("AdmobRewardedAdsProvider", "onAdRevenueReceived:$revenue")
        eventsListener?.onAdRevenueReceived(revenue)

        // Revenue goes to the events listener on every call, but the eCPM below is written only
        // the first time, while ecpmSent is still false.
        val adValue = revenue.toFloat()
        if (!ecpmSent) {
            // Revenue is scaled per thousand to give an eCPM; for example, 0.0042 becomes 4.2,
            // which is stored as 4.2 and sent as "4".
            val adEcpm = adValue * 1000
            localStorage.setFloat("ttpFirstAdECPM", adEcpm)
            ecpmSent = true
            Log.d("AdmobRewardedAdsProvider", "setUserPropertyECPM::adECPM=$adEcpm")
            analytics?.setUserProperties(hashMapOf("adECPM" to adEcpm.roundToInt().toString()))
        }
    }

    override fun onClick(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdClicked")
        eventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdDismissedFullScreenContent")
        eventsListener?.onAdClosed(ad.adNetwork, adHelper.placement)
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>
    ) {
        adProvider.sendDebugCurrentAdShowEvent(
            adUnitIds,
            adProviders,
            revenues,
            "REWARDED_VIDEO"
        )
    }

    /**
     * logError decides whether errorDetails reach sendAdLoadedInfo, and sendAdloadEvent decides
     * whether a failed ready event (success false, with no CPM) is sent at all.
     */
    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorDetails: String?,
        sendAdloadEvent: Boolean,
        logError: Boolean
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(
            adType,
            ad.adapterResponseInfo,
            if (logError) errorDetails else null
        )
        if (sendAdloadEvent) {
            adProvider.sendAdReadyEvent(
                false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                null
            )
        }
    }

    /**
     * Delegates to the overload that takes an ad-unit ID, passing null for it.
     */
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    /**
     * The loaded info gets adFormat only when shouldLogLoadedAd is true, but the success ready
     * event is always sent, carrying maxCPM and adFormat.
     */
    override fun onLoaded(ad: TTPAd, maxCPM: Double?, adFormat: String?, shouldLogLoadedAd: Boolean) {
        adProvider.sendAdLoadedInfo(
            adType,
            ad.adapterResponseInfo,
            if (shouldLogLoadedAd) adFormat else null
        )
        adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            maxCPM,
            null,
            adFormat
        )
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, errorDetails: String?) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToShowFullScreenContent: $errorMessage")
        adHelper.logAdShowFailed(adType, errorMessage, errorDetails)
        eventsListener?.onAdFailedToShow(
            ad.adNetwork,
            errorMessage,
            adHelper.placement
        )
    }

    /**
     * Both parameter maps built from the manager's shown ad are only logged here; the one outward
     * notification is onAdShown with the stored placement.
     */
    override fun onShown(ad: TTPAd) {
        Log.d("AdmobRewardedAdsProvider", "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=" + adHelper.placement)
        val trackParams = adHelper.buildAdShowParams(rewardedVideoManager.shownRewardedAd)
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - $trackParams")
        Log.d(
            "TTPRewardedVideoAd",
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                adHelper.buildFirebaseImpressionParams(rewardedVideoManager.shownRewardedAd, null)
            )
        )
        eventsListener?.onAdShown(ad.adNetwork, adHelper.placement)
    }

    override fun sendAdRequest(adNetwork: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adNetwork, adRequestId, null, null)
    }

    override fun setConfiguration(mode: TTPRvMode) {
        rewardedVideoManager.setConfiguration(mode)
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        eventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        rewardListener = listener
    }

    /**
     * The placement has to be set before the manager shows the ad, because the shown, closed and
     * failed callbacks read it from adHelper. The reward lambda reads rewardListener only when the
     * reward fires, so it reaches whichever listener is set at that moment.
     */
    override fun show(location: String) {
        adHelper.placement = location
        adHelper.interstitialRvMode = null
        rewardedVideoManager.show { amount, type, name ->
            rewardListener?.onUserEarnedReward(amount, type, name)
        }
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adNetworkAdUnitId: String?) {
        Log.d(
            "AdmobRewardedAdsProvider",
            "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}"
        )
        adHelper.trackPaidImpression(ad, ilrdData, adNetworkAdUnitId)
    }

    /**
     * Same as the two-argument overload, but it also passes the price floor and bidding price to
     * the request event.
     */
    override fun sendAdRequest(adNetwork: String?, adRequestId: String, pricefloor: Double?, biddingPrice: Double?) {
        adProvider.sendAdRequestEvent(adType, adNetwork, adRequestId, pricefloor, biddingPrice)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adNetworkAdUnitId: String?,
        pricefloor: Double?,
        biddingPrice: Double?
    ) {
        Log.d(
            "AdmobRewardedAdsProvider",
            "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}"
        )
        adHelper.trackPaidImpression(
            ad,
            ilrdData,
            adNetworkAdUnitId,
            pricefloor,
            biddingPrice
        )
    }

    /**
     * In this overload the ad-unit ID fills the slot that the shorter onLoaded fills with
     * adFormat, both in the loaded info and in the ready event, and the floor and bid prices are
     * passed along.
     */
    override fun onLoaded(
        ad: TTPAd,
        maxCPM: Double?,
        adNetworkAdUnitId: String?,
        shouldLogLoadedAd: Boolean,
        pricefloor: Double?,
        biddingPrice: Double?
    ) {
        adProvider.sendAdLoadedInfo(
            adType,
            ad.adapterResponseInfo,
            if (shouldLogLoadedAd) adNetworkAdUnitId else null
        )
        adProvider.sendAdReadyEvent(
            true,
            ad.adNetwork,
            adType,
            ad,
            maxCPM,
            null,
            adNetworkAdUnitId,
            pricefloor,
            biddingPrice
        )
    }

    /**
     * Unlike the shorter overload, this one always passes null details to sendAdLoadedInfo and
     * does not read logError. errorDetails go into the failed ready event instead, together with
     * the floor and bid prices.
     */
    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorDetails: String?,
        sendAdloadEvent: Boolean,
        logError: Boolean,
        pricefloor: Double?,
        biddingPrice: Double?
    ) {
        Log.d("AdmobRewardedAdsProvider", "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
        if (sendAdloadEvent) {
            adProvider.sendAdReadyEvent(
                false,
                ad.adNetwork,
                adType,
                ad,
                null,
                errorMessage,
                errorDetails,
                pricefloor,
                biddingPrice
            )
        }
    }

    /**
     * Returns the manager's own loaded-ad info unchanged; it may be null.
     */
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        return rewardedVideoManager.loadedAdInfo
    }

    /**
     * Reports the manager's isLoaded state directly, with no caching in this class.
     */
    override fun loaded(): Boolean {
        return rewardedVideoManager.isLoaded
    }
}
