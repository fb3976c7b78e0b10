/*
 * Adapts MAX's app-open ad to TTPAppOpenAd. Each load makes a fresh MaxAppOpenAd for the given
 * unit, and MAX's load, display and revenue callbacks become calls on the single
 * TTPAppOpenAdListener. Load results fill the inherited network, waterfall and loaded-ad info
 * before the listener hears of them.
 */
package com.caltavia.ttplugins.adsmanager

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener

/**
 * The app-open ad on MAX's app-open ad: each load asks MAX for the given ad unit.
 */
class TTPAppOpenAdImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPAdmobBaseAd(serviceMap), TTPAppOpenAd {

    private var listener: TTPAppOpenAdListener? = null
    private var appOpenAd: MaxAppOpenAd? = null
    /**
     * This is set only when an ad is displayed, so maxNetworkName stays null until the first
     * impression.
     */
    private var networkName: String? = null

    private val maxListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            setMAdNetwork(extractAdNetwork(ad))
            setMaxWaterfall(ad.waterfall)
            setLoadedAdInfo(ad)
            listener?.onLoaded(this@TTPAppOpenAdImpl, ad.revenue)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            // The inherited field is written directly, so getAdNetwork reads this placeholder
            // after a failure.
            mAdNetwork = "max-unknown"
            listener?.onFailedToLoad(this@TTPAppOpenAdImpl, error.message)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            networkName = ad.networkName
            listener?.onShown(this@TTPAppOpenAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {
            listener?.onClosed(this@TTPAppOpenAdImpl)
        }

        override fun onAdClicked(ad: MaxAd) {
            listener?.onClick(this@TTPAppOpenAdImpl)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            listener?.onShowFailed(error.message)
        }
    }

    private val revenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        ilrdData.adUnitID = ad.adUnitId
        // One MAX revenue event fires three listener calls, in this order.
        listener?.onILRDDataReceived(this, ilrdData)
        listener?.onAdRevenuePaid(this, ilrdData)
        listener?.onAdRevenueReceived(ad.revenue)
    }

    override fun setAdListener(listener: TTPAppOpenAdListener) {
        this.listener = listener
    }

    override fun loadAd(activity: Activity, adUnitId: String) {
        // Any previous MaxAppOpenAd is dropped. Its listeners are set before loadAd, so no
        // callback of the new load is missed.
        appOpenAd = MaxAppOpenAd(adUnitId, activity).also {
            it.setListener(maxListener)
            it.setRevenueListener(revenueListener)
            it.loadAd()
        }
    }

    override fun show(activity: Activity) {
        val ad = appOpenAd
        // Showing an ad that isn't ready, or showing before any load, goes to onShowFailed instead
        // of MAX.
        if (ad != null && ad.isReady) ad.showAd() else listener?.onShowFailed("ad is not ready")
    }

    override fun isLoaded(): Boolean = appOpenAd?.isReady ?: false

    override fun getTag(): String = TAG

    /**
     * error() throws IllegalStateException, and app-open loads go through the overload that takes
     * an activity.
     */
    override fun loadAd(key: String?) = error("loadAd(key) is not supported for app-open ads")

    override fun maxNetworkName(): String? = networkName

    override fun maxAdFormat(): String = MaxAdFormat.APP_OPEN.label

    /**
     * This is an empty string until the first load has made an ad.
     */
    override fun maxAdUnitId(): String = appOpenAd?.adUnitId ?: ""

    companion object {
        private const val TAG = "TTPAppOpenAdImpl"
    }
}
