/*
 * Adapts a CloudX interstitial manager to the plugin's interstitial provider contract, serving
 * both as the provider that callers drive and as the listener the manager reports back to. Calls
 * such as startCaching, setConfiguration and show pass straight to the manager built in init.
 * Manager callbacks fan out three ways: lifecycle events go to the optional events listener,
 * request and readiness events go to the shared ad provider, and paid impressions go to the
 * impression handler. Both show overloads store the placement and inter/RV mode on that handler
 * before showing, so impression data recorded afterwards carries them.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

class CloudXInterstitialsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderImpl,
    cloudXAdsManager: TTPCloudXAdsManager
) : TTPInterstitialsProvider, TTPInterstitialAdListener {

    private val interstitialManager: TTPInterstitialManager

    init {
        // Passing this registers the provider as the manager's listener; Kotlin initializes
        // properties in declaration order, so adType and analytics below are set only after this
        // block runs.
        interstitialManager = cloudXAdsManager.createInterstitialManager(this)
    }

    val adType = TTPAdType.INTERSTITIALS

    private val analytics = ImpressionHandler(
        serviceMap,
        adType,
        TTPMediationType.CLOUDX,
        cloudXAdsManager.adPlatform,
        cloudXAdsManager.defaultNetworkName
    )

    /**
     * Stays null until setListener is called; every forward uses a safe call, so listener events
     * raised before then are dropped, while ad provider and analytics events still go out.
     */
    private var eventsListener: TTPInterstitialEventsListener? = null

    override fun loaded(): Boolean =
        interstitialManager.isLoaded

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? =
        interstitialManager.loadedAdInfo

    override fun onAdRevenueReceived(adRevenue: Double) {
        Log.d("CloudXInterstitialsProvider", "onAdRevenueReceived:$adRevenue")
        eventsListener?.onAdRevenueReceived(adRevenue)
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        eventsListener = listener
    }

    override fun setConfiguration(mode: TTPInterMode) {
        interstitialManager.setConfiguration(mode)
    }

    override fun startCaching() {
        Log.d("CloudXInterstitialsProvider", "startCaching")
        interstitialManager.startCaching()
    }

    override fun show(location: String) {
        Log.d("CloudXInterstitialsProvider", "show: location=$location")
        // The placement is kept on the impression handler, so it must be set before show for the
        // shown-ad logging in onShown to report it.
        analytics.placement = location
        // This overload always tags the impression as a normal interstitial; the two-argument
        // overload stores whatever mode it receives, including null.
        analytics.interstitialRvMode = TTPInterstitialRvMode.TTP_INTER_NORMAL
        interstitialManager.show()
    }

    override fun show(location: String, interRvMode: TTPInterstitialRvMode?) {
        Log.d(
            "CloudXInterstitialsProvider",
            "show: location=$location interRvMode=$interRvMode"
        )
        analytics.placement = location
        analytics.interstitialRvMode = interRvMode
        interstitialManager.show()
    }

    override fun onAdIsNotReady(error: String, adNetworkName: String) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onAdIsNotReady: error=$error network=$adNetworkName"
        )
        // The manager passes (error, network), but the listener takes (network, error), so the
        // arguments are swapped here.
        eventsListener?.onAdFailedToLoad(adNetworkName, error)
    }

    override fun onAdIsReady(adNetworkName: String) {
        Log.d("CloudXInterstitialsProvider", "onAdIsReady: network=$adNetworkName")
        eventsListener?.onAdLoaded(adNetworkName)
    }

    override fun sendAdRequest(logMessage: String?, adRequestId: String) {
        // Sends a request event with no price bounds: both minPrice and maxPrice are null.
        adProvider.sendAdRequestEvent(
            adType,
            logMessage,
            adRequestId,
            null,
            null
        )
    }

    override fun sendAdRequest(logMessage: String?, adRequestId: String, minPrice: Double?, maxPrice: Double?) {
        adProvider.sendAdRequestEvent(
            adType,
            logMessage,
            adRequestId,
            minPrice,
            maxPrice
        )
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, errorCode: String?, notify: Boolean) {
        Log.d("CloudXInterstitialsProvider", "onAdFailedToLoad:$errorMessage")
        // The notify flag only gates the not-ready event to the ad provider; the failure is logged
        // either way. The arguments mark readiness false, with no revenue, the error message and
        // no network string.
        if (notify) adProvider.sendAdReadyEvent(
            false, ad.adNetwork, adType, ad,
            null, errorMessage, null
        )
    }

    override fun onFailedToLoad(
        ad: TTPAd,
        errorMessage: String,
        errorCode: String?,
        notify: Boolean,
        minPrice: Double?,
        maxPrice: Double?
    ) {
        Log.d("CloudXInterstitialsProvider", "onAdFailedToLoad:$errorMessage")
        // Same not-ready event as the four-argument overload, with the price bounds appended.
        if (notify) adProvider.sendAdReadyEvent(
            false, ad.adNetwork, adType, ad,
            null, errorMessage, null, minPrice, maxPrice
        )
    }

    override fun onLoaded(ad: TTPAd, adValue: Double?, adNetwork: String?, notify: Boolean) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onLoaded: network=${ad.adNetwork} revenue=$adValue adUnitId=$adNetwork"
        )
        // Reports readiness true with the loaded value, and the adNetwork argument as the trailing
        // network string; the log above labels that same value adUnitId.
        adProvider.sendAdReadyEvent(
            true, ad.adNetwork, adType, ad,
            adValue,
            null,
            adNetwork
        )
    }

    override fun onLoaded(
        ad: TTPAd,
        adValue: Double?,
        adNetwork: String?,
        notify: Boolean,
        minPrice: Double?,
        maxPrice: Double?
    ) {
        Log.d(
            "CloudXInterstitialsProvider",
            "onLoaded: network=${ad.adNetwork} revenue=$adValue adUnitId=$adNetwork"
        )
        // Same ready event as the four-argument overload, with the price bounds appended.
        adProvider.sendAdReadyEvent(
            true, ad.adNetwork, adType, ad,
            adValue,
            null,
            adNetwork,
            minPrice,
            maxPrice
        )
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        // Delegates with a null network, so the impression is tracked from the ad and ILRD data
        // alone.
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adNetwork: String?) {
        Log.d("CloudXInterstitialsProvider", "onILRDDataReceived::adValue=${ilrdData.revenue}")
        analytics.trackPaidImpression(ad, ilrdData, adNetwork)
    }

    override fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        adNetwork: String?,
        minPrice: Double?,
        maxPrice: Double?
    ) {
        Log.d("CloudXInterstitialsProvider", "onILRDDataReceived::adValue=${ilrdData.revenue}")
        analytics.trackPaidImpression(ad, ilrdData, adNetwork, minPrice, maxPrice)
    }

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData) {
        // Builds the ILRD parameter object from the revenue data and the ad's own network, then
        // hands it to the events listener; no impression is tracked here.
        eventsListener?.onILRD(analytics.buildIlrdParams(ilrdData, ad.adNetwork))
    }

    override fun onClick(ad: TTPAd) {
        Log.d("CloudXInterstitialsProvider", "onAdClicked")
        eventsListener?.onAdClicked(ad.adNetwork)
    }

    override fun onClosed(ad: TTPAd) {
        Log.d("CloudXInterstitialsProvider", "onAdDismissedFullScreenContent")
        eventsListener?.onAdClosed(ad.adNetwork)
    }

    override fun onShown(ad: TTPAd) {
        Log.d("CloudXInterstitialsProvider", "onAdShowedFullScreenContent")
        Log.d("TTPInterstitialAd", "onAdShown:location=${analytics.placement}")
        // Both parameter sets are built from the manager's currently shown interstitial and are
        // only written to the log; the listener receives just the network name.
        Log.d(
            "TTPInterstitialAd",
            "local log - adShow , params - ${analytics.buildAdShowParams(interstitialManager.getShownInterstitial())}"
        )
        Log.d(
            "TTPInterstitialAd",
            String.format(
                "local log - %s , params - %s",
                "custom_ad_impression",
                analytics.buildFirebaseImpressionParams(interstitialManager.getShownInterstitial(), null)
            )
        )
        eventsListener?.onAdShown(ad.adNetwork)
    }

    override fun onShowFailed(ad: TTPAd, error: String?, errorMessage: String?) {
        Log.d("CloudXInterstitialsProvider", "onAdFailedToShowFullScreenContent: $error")
        // The show failure is recorded in analytics before the listener is notified, and the error
        // code and message may each be null.
        analytics.logAdShowFailed(
            adType,
            error,
            errorMessage
        )
        eventsListener?.onAdFailedToShow(ad.adNetwork, error)
    }

    override fun disableAd() {
        Log.d("CloudXInterstitialsProvider", "disableAd")
        // Forwards the disable unchanged to the listener, if one is set.
        eventsListener?.disableAd()
    }

    override fun onDebugCurrentAdShow(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>
    ) {
        // The lists are passed through unchanged; the fixed INTERSTITIAL string tags the debug
        // event with this ad type.
        adProvider.sendDebugCurrentAdShowEvent(
            adUnitIds,
            adProviders,
            revenues,
            "INTERSTITIAL"
        )
    }
}
