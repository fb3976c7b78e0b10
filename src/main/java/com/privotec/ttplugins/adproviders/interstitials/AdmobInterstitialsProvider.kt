/*
 * Connects one interstitial ad manager to the plugin's reporting and to a game-side events
 * listener. The constructor gets the ads manager from the service map, creates an interstitial
 * manager with this object as its callback target, and builds an impression handler for the
 * interstitial ad type. Callers then set the key, waterfall and listener and start caching. The
 * manager's load, show, click, close and revenue callbacks come back here and are passed on to the
 * ad provider's events, the impression handler and the optional listener. Each show call first
 * stores the location and mode on the impression handler, so show-time events read them.
 */
package com.privotec.ttplugins.adproviders.interstitials

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider
import org.json.JSONObject

class AdmobInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderInternal
) : TTPInterstitialsProvider, TTPInterstitialAdListener {
    companion object {
        private const val TAG = "AdmobInterstitialsProvider"
    }

    /**
     * Stays null until setListener is called, and every forward uses a safe call, so events that
     * arrive earlier are dropped without error.
     */
    private var adEventsListener: TTPInterstitialEventsListener? = null
    private var adType: TTPAdType
    private var impressionHandler: TTPImpressionHandler
    private var interstitialVideoManager: TTPInterstitialManager
    private var adsManager: TTPAdsManager

    /**
     * Order matters: adsManager must exist before it creates the interstitial manager, and adType
     * must be set before it is given to the impression handler.
     */
    init {
        adsManager = serviceMap.getService(TTPAdsManager::class.java)
        interstitialVideoManager = adsManager.createInterstitialManager(this)
        adType = TTPAdType.INTERSTITIALS
        impressionHandler = TTPImpressionHandler(serviceMap, adType)

    }

    /**
     * Builds the event from whatever interstitial the manager reports as shown; onShown only logs
     * it.
     */
    private fun createFirebaseAdImpressionEvent(): JSONObject? {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, interstitialVideoManager.shownInterstitial)
    }

    private fun getAdShowEventParameters(): JSONObject? {
        return impressionHandler.getAdShowEventParameters(interstitialVideoManager.shownInterstitial)
    }

    override fun disable() {
        interstitialVideoManager.disable()
    }

    /**
     * Differs from disable: this informs the listener, while disable acts on the manager.
     */
    override fun disableAd() {
        adEventsListener?.disableAd()
    }

    override fun getKey(): String {
        return interstitialVideoManager.key
    }

    override fun loaded(): Boolean {
        return interstitialVideoManager.isLoaded
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.adNetwork))
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:${revenue}")
        adEventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        adEventsListener?.onAdClosed(ad.adNetwork)
    }

    /**
     * Every failed ad unit reports its load info, but the failed ready event and listener callback
     * fire only for the last unit. For example, with three units failing in turn, only the third
     * failure reaches the listener.
     */
    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, adUnitId: String?, isLastAdUnit: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, adUnitId)

        if (isLastAdUnit) {
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
            adEventsListener?.onAdFailedToLoad(ad.adNetwork, errorMessage)
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    /**
     * The two-argument overload reaches here with a null adUnitId.
     */
    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        // A revenue of 0.002 per impression sets a CPM keyword of 2.0.
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + ilrdData.revenue)
        // Per-impression revenue scaled to CPM for the next request's keyword
        adsManager.setCpmKeywordForRequest(ilrdData.revenue * 1000)
        // The handler receives the raw per-impression revenue, not the scaled CPM.
        impressionHandler.handleImpression( ad, ilrdData, adUnitId)
    }

    /**
     * The adUnitId is sent with the load info only for waterfall loads, but the ready event always
     * gets it.
     */
    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, isWaterfall: Boolean) {
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if(isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId)
        adEventsListener?.onAdLoaded(ad.adNetwork)
    }

    /**
     * The error message may be null and is forwarded as is to both the show-failed event and the
     * listener.
     */
    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        adEventsListener?.onAdFailedToShow(ad.adNetwork, errorMessage)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d("TTPInterstitialAd", "onAdShown:location=${impressionHandler.location}")
        Log.d("TTPInterstitialAd", "local log - adShow , params - ${getAdShowEventParameters()}")
        Log.d("TTPInterstitialAd", String.format("local log - %s , params - %s", "custom_ad_impression", createFirebaseAdImpressionEvent()))
        adEventsListener?.onAdShown(ad.adNetwork)
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun setKey(key: String) {
        interstitialVideoManager.key = key
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        adEventsListener = listener
    }

    override fun setWaterfall(waterfall: List<String>) {
        interstitialVideoManager.setWaterfall(waterfall)
    }

    /**
     * The impression handler gets the location and normal mode before the manager shows, so
     * impression data built during the show carries them.
     */
    override fun show(location: String) {
        impressionHandler.location = location
        impressionHandler.setInterMode(TTPInterstitialRvMode.TTP_INTER_NORMAL)
        interstitialVideoManager.show()
    }

    /**
     * Works like show(location), but the caller's mode is passed through unchanged, including
     * null.
     */
    override fun show(location: String, interRvMode: TTPInterstitialRvMode?) {
        impressionHandler.location = location
        impressionHandler.setInterMode(interRvMode)
        interstitialVideoManager.show()
    }

    /**
     * Loading begins here. Results come back through onLoaded or onFailedToLoad.
     */
    override fun startCaching() {
        interstitialVideoManager.startCaching()
    }
}
