/*
 * Drives one MAX banner view by its own timer. While requesting is on, the banner is active and a
 * key is set, request() loads the view and posts itself again on the main looper after the request
 * interval. MAX's auto refresh is stopped, so only this timer reloads the view. The inner BannerAd
 * carries what the last load reported and is the TTPAd passed to the listener for load, failure,
 * request and revenue events. Changing the key drops the view, so the next request builds a new
 * one for the new key.
 */
package com.caltavia.ttplugins.adsmanager

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import java.util.UUID

/**
 * Banners on MAX's banner view: while requesting and active, it requests a banner for its key
 * every request interval, and stops on stopRequesting.
 */
class TTPBannerManagerImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val listener: TTPBannerAdsListener
) : TTPBannerManager {

    private val appInfo = serviceMap.getService<TTPAppInfo>(TTPAppInfo::class.java)
    private val bannerAd = BannerAd(serviceMap)
    private val handler = Handler(Looper.getMainLooper())
    private var adKey = ""
    /**
     * This is in milliseconds, and the default of 30 seconds gives 30000.
     */
    private var requestCycleMillis = DEFAULT_REQUEST_CYCLE_SECONDS * 1000L
    private var adView: MaxAdView? = null
    private var loadedView: View? = null
    private var requesting = false
    private var active = true
    /**
     * One shared Runnable is used, so removeCallbacks can cancel the pending request before a new
     * one is posted.
     */
    private val requestNext = Runnable { request() }

    private inner class BannerAd(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap) {
        var networkName: String? = null
        override fun getTag(): String = TAG
        override fun loadAd(key: String?) = error("loadAd(key) is not supported for banners")
        override fun isLoaded(): Boolean = loadedView != null
        override fun maxNetworkName(): String? = networkName
        override fun maxAdFormat(): String = MaxAdFormat.BANNER.label
        override fun maxAdUnitId(): String = adKey

        fun loaded(ad: MaxAd) {
            networkName = ad.networkName
            setMAdNetwork(extractAdNetwork(ad))
            setMaxWaterfall(ad.waterfall)
            setLoadedAdInfo(ad)
        }

        fun paid(ad: MaxAd) = createILRDData(ad).also { it.adUnitID = adKey }
    }

    private val maxListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            bannerAd.loaded(ad)
            // The view counts as loaded only after a success. It stays null until the first
            // success and becomes null again after a key change.
            loadedView = adView
            listener.onAdLoaded(bannerAd, ad.revenue)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            bannerAd.setMAdNetwork("max-unknown")
            listener.onAdFailedToLoad(bannerAd, error.message)
        }

        override fun onAdDisplayed(ad: MaxAd) {}
        override fun onAdHidden(ad: MaxAd) {}
        override fun onAdClicked(ad: MaxAd) {}
        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
    }

    private val revenueListener = MaxAdRevenueListener { ad ->
        listener.onILRDData(bannerAd, bannerAd.paid(ad))
    }

    override fun getCurrentAdView(): View? = loadedView

    // The full width of the screen, at the standard banner height of 50 dp.
    override fun getAdaptiveBannerSize(): Size {
        val metrics = appInfo.activity.resources.displayMetrics
        // With a density of 2.75 the height is (50 × 2.75).toInt() = 137 px, because the fraction
        // is cut off.
        return Size(metrics.widthPixels, (50 * metrics.density).toInt())
    }

    override fun notifyBannerActive(isActive: Boolean) {
        active = isActive
        // Going inactive posts nothing new. The pending request still runs, returns early and does
        // not reschedule, so the cycle ends. Reactivating while requesting starts a request at
        // once.
        if (active && requesting) request()
    }

    override fun setAdKey(adKey: String) {
        if (this.adKey == adKey) return
        this.adKey = adKey
        // No request is made here, and the next request builds a view for the new key.
        adView = null
        loadedView = null
    }

    // A null interval keeps the default.
    override fun setRequestCycleInterval(requestCycleInSeconds: Int?) {
        requestCycleMillis = (requestCycleInSeconds ?: DEFAULT_REQUEST_CYCLE_SECONDS) * 1000L
    }

    override fun startRequesting() {
        Log.d(TAG, "startRequesting: key=$adKey")
        // A second start does not restart the timer.
        if (requesting) return
        requesting = true
        request()
    }

    override fun stopRequesting() {
        Log.d(TAG, "stopRequesting")
        requesting = false
        handler.removeCallbacks(requestNext)
    }

    private fun request() {
        // Clearing first keeps only one request pending, even when this is called directly from
        // notifyBannerActive or startRequesting.
        handler.removeCallbacks(requestNext)
        if (!requesting || !active || adKey.isEmpty()) return
        val view = adView ?: MaxAdView(adKey, appInfo.activity).also {
            it.setListener(maxListener)
            it.setRevenueListener(revenueListener)
            it.stopAutoRefresh()
            adView = it
        }
        val adRequestId = UUID.randomUUID().toString()
        bannerAd.setAdRequestId(adRequestId)
        // The network sent here is the last load's network. It is "max-unknown" after a failure
        // and null before any load.
        listener.sendAdRequestEvent(bannerAd.adNetwork, adRequestId)
        view.loadAd()
        // The next request is scheduled whether or not this load succeeds, so a failed load is
        // tried again after one interval.
        handler.postDelayed(requestNext, requestCycleMillis)
    }

    companion object {
        private const val TAG = "TTPBannerManagerImpl"
        private const val DEFAULT_REQUEST_CYCLE_SECONDS = 30
    }
}
