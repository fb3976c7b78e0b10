/*
 * Connects an interstitial manager, created by the ads manager with this object as its listener,
 * to the plugin's interstitial events listener and analytics. Show and caching calls go down to
 * the manager. The manager's callbacks come back as listener events, analytics events sent through
 * the ad provider, and impression tracking through an ImpressionHandler. show stores the placement
 * and inter/RV mode on that handler, and the later onShown callback reads them to build ad-show
 * and impression parameters. Load, failure, request and paid-data callbacks come in overloads with
 * and without price floor and bid, and each passes its extra values to the matching ad provider or
 * handler call. Paid revenue reaches the listener as ILRD params and, when given, an external
 * forwarder function.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

class InterstitialAdProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    private val revenueForwarder: ((TTPAd, TTPILRDData) -> Unit)?
) : TTPInterstitialsProvider, TTPInterstitialAdListener {

    internal val interstitialManager: TTPInterstitialManager
    private val adType: TTPAdType
    private var listener: TTPInterstitialEventsListener? = null
    private val eventHelper: ImpressionHandler

    init {
        // Passing this makes the provider the manager's callback target for the
        // TTPInterstitialAdListener overrides below.
        interstitialManager = serviceMap.getService<TTPAdsManager>(TTPAdsManager::class.java)
            .createInterstitialManager(this)
        adType = TTPAdType.INTERSTITIALS
        eventHelper = ImpressionHandler(serviceMap, adType, null, null, null)
    }


    override fun disableAd() {
        // Only relays to the listener; the manager is not touched.
        listener?.disableAd()
    }

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? = interstitialManager.loadedAdInfo


    override fun loaded(): Boolean = interstitialManager.isLoaded

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        // The listener takes the network first and the error second, the reverse of this
        // callback's parameter order.
        listener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        listener?.onAdLoaded(adNetworkName)
    }

    override fun onAdRevenuePaid(ad: TTPAd, adInfo: TTPILRDData) {
        listener?.onILRD(
            eventHelper.buildIlrdParams(adInfo, ad.adNetwork)
        )

        // Forward the raw paid-event payload to the optional revenue forwarder (CloudX).
        if (revenueForwarder != null) {
            Log.d(
                "AdmobInterstitialsProvider",
                "onAdRevenuePaid: forwarding paid event to CloudX revenue=${adInfo.revenue} adUnitId=${adInfo.adUnitID}"
            )
            // revenueForwarder is a constructor val, so the null check above smart-casts it and
            // invoke needs no safe call.
            revenueForwarder.invoke(ad, adInfo)
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:" + revenue)
        listener?.onAdRevenueReceived(revenue)
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        listener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        listener?.onAdClosed(ad.adNetwork)
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>
    ) {
        adProvider.sendDebugCurrentAdShowEvent(adUnitIds, adProviders, revenues, "INTERSTITIAL")
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        adUnitId: String?,
        debugEvents: Boolean
    ) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Loaded info is always sent with the given adUnitId; the not-ready event follows only
        // when the manager reports debugEvents as true.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, adUnitId)
        if (debugEvents) {
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, errorMessage, null)
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, adValue: TTPILRDData) {
        // Delegates to the three-argument overload with a null adUnitId.
        onILRDDataReceived(ad, adValue, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, adValue: TTPILRDData, adUnitId: String?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.revenue)
        eventHelper.trackPaidImpression(ad, adValue, adUnitId)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        adValue: TTPILRDData,
        adUnitId: String?,
        priceFloor: Double?,
        bid: Double?
    ) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=" + adValue.revenue)
        // Unlike the shorter overloads, this passes the price floor and bid on to impression
        // tracking.
        eventHelper.trackPaidImpression(ad, adValue, adUnitId, priceFloor, bid)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, adUnitId: String?, debugEvents: Boolean) {
        // The adUnitId goes into loaded info only in debug mode, but the ready event is always
        // sent with it. For example, with debugEvents false and adUnitId "x", loaded info gets
        // null and the ready event gets "x".
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (debugEvents) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId)
    }

    override fun onShowFailed(ad: TTPAd, message: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $message")
        // The failure is recorded through the impression helper before the listener is told, and
        // the message may be null on both paths.
        eventHelper.logAdShowFailed(adType, message, adUnitId)
        listener?.onAdFailedToShow(ad.adNetwork, message)
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d(
            "TTPInterstitialAd",
            "onAdShown:location=" + eventHelper.placement
        )
        // Builds the show and impression params from the manager's shownInterstitial, using the
        // placement and mode stored by show.
        val params = eventHelper.buildAdShowParams(interstitialManager.shownInterstitial)
        Log.d("TTPInterstitialAd", "local log - adShow , params - $params")
        val impressionParams = eventHelper.buildFirebaseImpressionParams(interstitialManager.shownInterstitial, null)
        Log.d("TTPInterstitialAd", String.format("local log - %s , params - %s", "custom_ad_impression", impressionParams))

        listener?.onAdShown(ad.adNetwork)
    }

    override fun sendAdRequest(adNetwork: String?, adRequestId: String) {
        // The request event carries null price and bid; the four-argument overload below supplies
        // them.
        adProvider.sendAdRequestEvent(adType, adNetwork, adRequestId, null, null)
    }

    override fun sendAdRequest(adNetwork: String?, adRequestId: String, price: Double?, bid: Double?) {
        adProvider.sendAdRequestEvent(adType, adNetwork, adRequestId, price, bid)
    }

    override fun setConfiguration(interMode: TTPInterMode) {
        interstitialManager.setConfiguration(interMode)
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        this.listener = listener
    }

    override fun show(placement: String) {
        // The placement and mode must be stored before manager.show, because onShown reads them
        // when the manager reports the ad as shown.
        eventHelper.placement = placement
        eventHelper.interstitialRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        interstitialManager.show()
    }

    /**
     * Unlike the single-argument show, which always uses TTP_INTER_NORMAL, this overload stores
     * whatever mode it is given, including null.
     */
    override fun show(placement: String, rvMode: TTPInterstitialRvMode?) {
        eventHelper.placement = placement
        eventHelper.interstitialRvMode = rvMode
        interstitialManager.show()
    }

    override fun startCaching() {
        interstitialManager.startCaching()
    }


    override fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        adUnitId: String?,
        debugEvents: Boolean,
        priceFloor: Double?,
        bid: Double?
    ) {
        // Same flow as the four-argument onLoaded, but the ready event also carries the price
        // floor and bid.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, if (debugEvents) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue, null, adUnitId, priceFloor, bid)
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        error: String,
        adUnitId: String?,
        debugEvents: Boolean,
        priceFloor: Double?,
        bid: Double?
    ) {
        Log.d(TAG, "onAdFailedToLoad:$error")
        // Unlike the four-argument overload, loaded info carries no adUnitId here; the adUnitId,
        // floor and bid appear only in the debug-only not-ready event.
        adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
        if (debugEvents) {
            adProvider.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, error, adUnitId, priceFloor, bid)
        }
    }

    companion object {
        /**
         * Most log lines in this class use this tag, but onShown and the revenue forwarding log
         * use literal tags.
         */
        private const val TAG = "AdmobInterstitialsProvider"
    }
}
