/*
 * Connects a banner manager, created by the ads manager with this object as its callback target,
 * to the plugin-level banner events listener. Load, failure and paid-impression callbacks from the
 * manager go to the listener. When analytics debug events are on, the load and failure callbacks
 * also send load, ready and request events through the ad provider. startRequesting and
 * stopRequesting share the requestPending flag: a start made before mediation is initiated sets
 * it, the callback registered on the ad provider replays it, and a stop clears it. The listener is
 * optional, so callbacks that arrive before setListener are logged and tracked but not forwarded.
 */
package com.caltavia.ttplugins.adproviders.banners

import android.util.Log
import android.util.Size
import android.view.View
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

class BannerAdProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    adProvider: TTPAdProviderImpl
) : TTPBannersAdProvider, TTPBannerAdsListener {

    /**
     * Holds the same instance as adProvider; this field carries the analytics calls, while
     * adProvider is used for the mediation check and callback registration.
     */
    private val adProviderInternal: TTPAdProviderImpl
    private val bannerManager: TTPBannerManager
    private val adProvider : TTPAdProviderImpl
    val healthEvents : TTPIHealthEventsManager?
    private val eventHelper: ImpressionHandler
    /**
     * Read once at construction and never refreshed; it gates every debug-only event sent in the
     * callbacks below.
     */
    private val debugEnabled: Boolean

    private var listener: TTPBannersEventsListener? = null
    /**
     * Set only when startRequesting runs before mediation is initiated; in this class only
     * stopRequesting sets it back to false.
     */
    private var requestPending = false
    init {
        this.adProvider = adProvider
        // Passing this makes the provider the banner manager's listener, so the
        // TTPBannerAdsListener overrides below receive its events.
        this.bannerManager = serviceMap.getService<TTPAdsManager>(TTPAdsManager::class.java).createBannerManager(this)
        this.adProviderInternal = adProvider
        healthEvents = serviceMap.getService(TTPIHealthEventsManager::class.java)
        eventHelper = ImpressionHandler(serviceMap, adType, null, null, null)
        // If the Analytics service is missing, this cast throws and construction fails.
        debugEnabled = (serviceMap.getService(Analytics::class.java) as Analytics).isDebugEvents
        // Registered last, after bannerManager is assigned, because the callback can reach
        // bannerManager.startRequesting.
        this.adProvider.register { resumeRequestingIfPending() }
    }

    override fun getAdView(): View? {
        Log.d(TAG, "getAdView::")
        // Clears the mode on this provider's impression helper before the current banner view is
        // returned.
        eventHelper.interstitialRvMode = null
        return bannerManager.currentAdView
    }


    override fun getAdaptiveBannerSize(): Size? = bannerManager.adaptiveBannerSize

    override fun notifyIsBannerActive(isActive: Boolean) {
        Log.d(TAG, "notifyIsBannerActive:: isActive = $isActive")
        bannerManager.notifyBannerActive(isActive)
    }

    override fun onAdFailedToLoad(ad: TTPAd, error: String) {
        Log.d(TAG, "onAdFailedToLoad:: error = $error")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdFailedToLoad:adNetwork=" + ad.adNetwork)
        // In debug mode the loaded info is sent before a not-ready event that carries the error
        // text; the listener gets the error either way.
        if (debugEnabled) {
            adProviderInternal.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
            adProviderInternal.sendAdReadyEvent(false, ad.adNetwork, adType, ad, null, error)
        }
        listener?.onAdFailedToLoad(error)
    }

    override fun onAdLoaded(ad: TTPAd, revenue: Double?) {
        Log.d(TAG, "onAdLoaded:: revenue = $revenue")
        TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdLoaded:adNetwork=" + ad.adNetwork)
        if (debugEnabled) {
            adProviderInternal.sendAdLoadedInfo(adType, ad.adapterResponseInfo, null)
            adProviderInternal.sendAdReadyEvent(true, ad.adNetwork, adType, ad, revenue)
        }
        listener?.onAdLoaded()
    }

    override fun onILRDData(ad: TTPAd, adInfo: TTPILRDData) {
        Log.d(TAG, "onILRDData:: data = $adInfo")
        // The paid impression is tracked first, then the listener receives ILRD params built from
        // the same data and network.
        eventHelper.trackPaidImpression(ad, adInfo)
        listener?.onILRD(eventHelper.buildIlrdParams(adInfo, ad.adNetwork))
    }

    override fun sendAdRequestEvent(adNetwork: String?, adRequestId: String) {
        if (debugEnabled) {
            // The adNetwork argument is not passed on, so the request event goes out with a null
            // network and no price or bid.
            adProviderInternal.sendAdRequestEvent(adType, null, adRequestId, null, null)
        }
    }

    override fun setAdRequestParameters(adKey: String, requestCycleInSeconds: Int?) {
        Log.d(TAG, "setAdRequestParameters:: adKey = $adKey, requestCycleInSeconds = $requestCycleInSeconds")
        bannerManager.setAdKey(adKey)
        // A null cycle value is handed to the manager as it is.
        bannerManager.setRequestCycleInterval(requestCycleInSeconds)

        healthEvents?.setBannersKey(adKey)
    }


    override fun setListener(listener: TTPBannersEventsListener) {
        Log.d(TAG, "setListener:: listener of class = " + listener.javaClass.simpleName)
        this.listener = listener
    }

    override fun startRequesting() {
        // When mediation is ready the manager starts at once; otherwise the start is deferred
        // until the ad provider runs the callback registered in init.
        if (adProvider.isMediationInitiated()) {
            Log.d(TAG, "startRequesting:: mediation initiated")
            bannerManager.startRequesting()
        } else {
            Log.d(TAG, "startRequesting:: mediation not initiated")
            requestPending = true
        }
    }

    override fun stopRequesting() {
        Log.d(TAG, "stopRequesting::")
        // A start still waiting for mediation is dropped as well.
        requestPending = false
        bannerManager.stopRequesting()
    }

    private fun resumeRequestingIfPending() {
        // Goes back through startRequesting, which checks mediation again; if it is still not
        // initiated, the flag stays set for the next callback.
        if (requestPending) startRequesting()
    }

    companion object {
        private const val TAG = "AdmobBannersProvider"
        private val adType = TTPAdType.BANNERS
    }
}
