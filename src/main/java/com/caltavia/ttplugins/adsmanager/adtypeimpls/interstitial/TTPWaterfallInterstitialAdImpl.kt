/*
 * Loads an interstitial by trying a fixed list of ad unit keys in order until one of them loads.
 * loadAd stores the caller's callback and restarts from the head of the list. Each load failure
 * takes the next key into cachingKey and loads again. Only when no keys remain is the callback
 * given false. getAdUnitId and getEventsAdUnitId both return cachingKey, so every listener report
 * names the key being tried at that moment.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

class TTPWaterfallInterstitialAdImpl (
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: List<String>,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any?>?
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {
    /**
     * initialLoadStartTime marks the start of the whole pass and loadStartTime the start of the
     * current key; processAdLoaded logs both, for example 1.5 s for the third key within a 4 s
     * total.
     */
    private var initialLoadStartTime: Long = 0
    private var loadStartTime: Long = 0
    private var adIsWaterfall = true

    /**
     * Keys still left to try, excluding the one in cachingKey.
     */
    private var iteratingWaterfallArray: MutableList<String> = mutableListOf()
    /**
     * Empty until the first load starts.
     */
    private var cachingKey: String = ""
    override fun getAdUnitId(): String = cachingKey
    override fun getEventsAdUnitId(): String = cachingKey
    override fun getTag(): String = TAG
    override fun isWaterfall(): Boolean = adIsWaterfall

    /**
     * Elapsed milliseconds as seconds, for example 2500 ms gives 2.5.
     */
    private fun getLoadingTimeInSeconds(startTime: Long): Double = ((System.currentTimeMillis() - startTime).toDouble() / 1000.0)

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        Log.d(TAG, "loadAd: ")
        currentLoadingCallback = onLoadingFinished
        startCachingFromBeginning()
    }
    private fun startCachingFromBeginning() {
        Log.d(TAG, "startCaching: start of the interstitialWaterfall count=" + waterfall.size)
        // An empty list records an error code and reports false without making any request.
        if (waterfall.isEmpty()){
            Log.d(TAG, "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Inter_Waterfall_Empty)
            currentLoadingCallback?.invoke(false)
            return
        }

        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()
        // A fresh copy on each call, so a reload starts again at the first key and the
        // constructor's list is never changed.
        iteratingWaterfallArray = waterfall.toMutableList()
        // removeAt(0) takes the first key out, so the list holds only fallbacks.
        cachingKey = iteratingWaterfallArray.removeAt(0)
        loadAdWithKey(getAdUnitId(), true)
    }

    override fun processAdLoadFailed(error: MaxError) {
        val loadingTimeInSeconds = this.getLoadingTimeInSeconds(this.loadStartTime)

        Log.d(TAG, "onAdFailedToLoad from key = ${getAdUnitId()} and loading time of $loadingTimeInSeconds seconds")
        Log.d(TAG, "onAdFailedToLoad interstitialWaterfall count = ${iteratingWaterfallArray.size}")
        // The key that just failed was the last one, so the failure is reported as final (true),
        // the network is set to "max-unknown" and the callback gets false.
        if (iteratingWaterfallArray.isEmpty()) {
            this.mAdNetwork = "max-unknown"
            getInterstitialListener().onFailedToLoad(this, error.message, getAdUnitId(), true)
            getInterstitialListener().onAdIsNotReady(error.message, mAdNetwork)
            currentLoadingCallback?.invoke(false)
        } else {
            // A failure that is not final is reported with false, then the next key is tried with
            // its own timer; initialLoadStartTime keeps counting the whole pass.
            getInterstitialListener().onFailedToLoad(this, error.message, getAdUnitId(), false)
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(getAdUnitId(), true)
        }
    }

    override fun processAdLoaded(ad: MaxAd) {
        val loadingTimeInSeconds = getLoadingTimeInSeconds(this.loadStartTime)
        val totalLoadingTimeInSeconds = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(TAG, "onAdLoaded from key = ${getAdUnitId()} and loading time of $loadingTimeInSeconds seconds")
        Log.d(TAG, "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $totalLoadingTimeInSeconds seconds")
        super.processAdLoaded(ad)
    }
    /**
     * Changes only what isWaterfall reports; the key-by-key fallback runs either way.
     */
    override fun setWaterfall(isWaterfall: Boolean) {
        adIsWaterfall = isWaterfall
    }

    companion object {
        private const val TAG = "TTPWaterfallInterstitialAdImpl"
    }
}
