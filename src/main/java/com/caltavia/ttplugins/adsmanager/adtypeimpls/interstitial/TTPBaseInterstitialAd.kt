/*
 * Wraps the load and show of one MAX interstitial ad unit at a time, while subclasses decide which
 * key to load and what a load failure means. loadAdWithKey sends an ad-request event, builds a new
 * MaxInterstitialAd, attaches the shared ad listener and revenue listener, and starts loading. The
 * listener turns MAX callbacks into TTPInterstitialAdListener calls and keeps the INTER_CACHED
 * breadcrumb in step with the ad's state. show stores currentOnDismiss, which the listener calls
 * when a display fails or the ad is hidden. currentLoadingCallback, when set, receives true once a
 * load succeeds.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import java.util.UUID

abstract class TTPBaseInterstitialAd(
    serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialListener: TTPInterstitialAdListener,
    private val amazonExtras: Pair<String, Any?>?,
) : TTPAdmobBaseAd(serviceMap) {
    /**
     * Replaced on each loadAdWithKey call and uninitialized before the first one, which is why
     * isLoaded checks isInitialized before reading it.
     */
    private lateinit var interstitialAd: MaxInterstitialAd
    /**
     * A single listener instance is attached to every MaxInterstitialAd this object creates, so
     * its callbacks always report this wrapper as the ad.
     */
    private val maxInterstitialAdListener = object : MaxAdListener {
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            // Only the breadcrumb is cleared here; retrying, moving to another key or reporting
            // failure is left to the subclass.
            processAdLoadFailed(error)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            interstitialListener.onShowFailed(this@TTPBaseInterstitialAd, error.message, null)
            // Runs after the failure report, and is a no-op if show was never called on this
            // instance.
            currentOnDismiss?.invoke()
        }

        override fun onAdDisplayed(ad: MaxAd) {
            // The impression-level revenue data is reported before onShown, and the subclass hook
            // runs after both.
            val ttpILRDData = createILRDData(ad)
            ttpILRDData.adUnitID = getAdUnitId()
            maxNetworkName = ad.networkName
            interstitialListener.onILRDDataReceived(this@TTPBaseInterstitialAd, ttpILRDData, getEventsAdUnitId())
            interstitialListener.onShown(this@TTPBaseInterstitialAd)
            onDisplayed(ad)
            interstitialListener.onDebugCurrentAdShow(listOf(getAdUnitId()), listOf(ad.networkName), listOf(ad.revenue))
        }

        override fun onAdHidden(ad: MaxAd) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
            // The owner's dismiss handler runs before onClosed, so its next caching step has
            // already started when listeners hear of the close.
            currentOnDismiss?.invoke()
            interstitialListener.onClosed(this@TTPBaseInterstitialAd)
        }

        override fun onAdClicked(ad: MaxAd) {
            interstitialListener.onClick(this@TTPBaseInterstitialAd)
        }

        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
        }
    }
    /**
     * Network, waterfall and loaded-ad info are stored before onLoaded, so listeners that read
     * them see this ad; the loading callback runs last.
     */
    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        setMAdNetwork(extractAdNetwork(ad))
        setMaxWaterfall(ad.waterfall)
        setLoadedAdInfo(ad)
        interstitialListener.onLoaded(this, ad.revenue, getEventsAdUnitId(), isWaterfall())
        interstitialListener.onAdIsReady(ad.networkName)
        interstitialListener.onAdRevenueReceived(ad.revenue)
        currentLoadingCallback?.invoke(true)
    }
    protected abstract fun processAdLoadFailed(error: MaxError)
    protected open fun onDisplayed(ad: MaxAd) {}
    // The calculated CPM and the ad unit's CPM (its floor) a floor mode loads the ad unit at.
    protected open val requestCalculatedCPM: Double? = null
    protected open val requestAdUnitCPM: Double? = null
    /**
     * Fires when MAX reports paid revenue, separately from the revenue data sent from
     * onAdDisplayed.
     */
    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ttpILRDData = createILRDData(ad)
        ttpILRDData.adUnitID = getAdUnitId()
        interstitialListener.onAdRevenuePaid(this, ttpILRDData)
        mintegralROASDataPostback(ad)
    }
    protected var maxNetworkName: String? = null

    override fun maxNetworkName(): String? {
        return maxNetworkName
    }

    override fun maxAdFormat(): String {
        return MaxAdFormat.INTERSTITIAL.label
    }
    protected var currentLoadingCallback: ((success: Boolean) -> Unit)? = null
    private var isWaterfall = false
    protected var currentOnDismiss: (() -> Unit)? = null

    override fun loadAd(key: String?) {
        // Always throws IllegalStateException, so callers must use the callback overload.
        error("loadAd(key: String?) is not supported for ${this::class.java.simpleName}")
    }

    abstract fun loadAd(onLoadingFinished: (success: Boolean) -> Unit)

    protected fun loadAdWithKey(key: String, disableAutoRetries: Boolean) {
        Log.d(getTag(), "loadAdWithKey: key=$key")

        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, false)
        // A fresh request ID for each load; the request event is sent before the ad object exists,
        // so it precedes any load callback.
        val adRequestId = UUID.randomUUID().toString()
        setAdRequestId(adRequestId)
        interstitialListener.sendAdRequest(getEventsAdUnitId(), adRequestId, requestCalculatedCPM, requestAdUnitCPM)

        interstitialAd = MaxInterstitialAd(key, mAppInfo.activity)
        interstitialAd.setListener(maxInterstitialAdListener)
        interstitialAd.setRevenueListener(maxAdRevenueListener)
        if (amazonExtras != null) {
            // The Amazon bid result, whether a response or an error, rides along as a local extra.
            interstitialAd.setLocalExtraParameter(amazonExtras.first, amazonExtras.second)
        }
        if (disableAutoRetries) {
            // Passed to MAX only when the caller asks for it.
            interstitialAd.setExtraParameter("disable_auto_retries", "true")
        }
        interstitialAd.loadAd()
    }

    /**
     * Null unless a subclass overrides it; the value is forwarded unchanged in request, load and
     * ILRD events.
     */
    open fun getEventsAdUnitId(): String? {
        return null
    }

    protected open fun isWaterfall() = isWaterfall

    override fun isLoaded(): Boolean {
        return ::interstitialAd.isInitialized && interstitialAd.isReady
    }

    fun disable() {
        interstitialListener.disableAd()
    }

    /**
     * When the ad is ready, MAX calls the listener, which runs onDismiss after a hide or a display
     * failure.
     */
    fun show(onDismiss: () -> Unit) {
        currentOnDismiss = onDismiss
        // Also not ready when no ad unit was loaded yet.
        if (isLoaded()) {
            interstitialAd.showAd()
        } else {
            Log.d(getTag(), "show: ad is not ready")
            interstitialListener.onShowFailed(this, "ad is not ready", null)
            // Runs synchronously, so the caller's dismiss handling happens even when nothing was
            // shown.
            onDismiss()
        }
    }

    protected open fun setWaterfall(isWaterfall: Boolean) {
        this.isWaterfall = isWaterfall
    }

    override fun maxAdUnitId(): String {
        return interstitialAd.adUnitId
    }
    protected fun getInterstitialListener() = interstitialListener
    protected abstract fun getAdUnitId(): String
}
