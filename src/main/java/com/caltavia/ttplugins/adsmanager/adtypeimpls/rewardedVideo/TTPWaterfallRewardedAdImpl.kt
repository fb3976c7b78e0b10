/*
 * Loads a rewarded ad by trying a list of ad unit keys in order. Each failure moves on to the next
 * key. The pass restarts from the first key after a close, or after a delay once every key has
 * failed. At each restart the waterfall list is copied into iteratingWaterfallArray, so
 * changeWaterfall takes effect only on the next pass. cachingKey holds the key being loaded and
 * backs adUnitId.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPWaterfallRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap,
                                 private val waterfall: MutableList<String>,
                                 location: String,
                                 rewardedAdsListener: TTPRewardedAdsListener,
                                 amazonExtras: Pair<String, Any>?,
                                 adSpendListener: AdSpendListener?):
        TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {

    companion object {
        private const val TAG = "TTPWaterfallRewardedAdImpl"
    }

    /**
     * Set once per pass, while loadStartTime resets for each key. For example, if key A fails
     * after 2 s and key B loads after 3 s, the per-key time logged is 3 and the total is 5.
     */
    private var initialLoadStartTime: Long = 0
    private var loadStartTime: Long = 0
    override fun isWaterfall(): Boolean = true
    private var iteratingWaterfallArray = mutableListOf<String>()
    private var cachingKey = ""

    override fun getTag(): String = TAG

    override val adUnitId: String
        get() = cachingKey

    /**
     * Changes the constructor's list in place; a pass already under way keeps iterating its own
     * copy.
     */
    fun changeWaterfall(newWaterfall: List<String>) {
        waterfall.clear()
        waterfall.addAll(newWaterfall)
    }

    override fun startCaching(onLoadingFinished: () -> Unit) {
        Log.d(TAG, "startCaching: ")

        currentLoadingCallback = onLoadingFinished

        startCachingFromBeginning()
    }

    private fun startCachingFromBeginning() {
        // Runs on every restart, whatever the location, unlike the single-key class, which checks
        // for "default".
        adSpendListener?.onDefaultLocationAdSpent()

        Log.d(TAG, "loadAd: start of the rewardedAdWaterfall count=${waterfall.size}")

        // With no keys it finishes at once and schedules no retry, so loading stops until
        // startCaching or onAdClosed runs again.
        if (waterfall.isEmpty()) {
            Log.d(TAG, "startCaching called with empty waterfall")
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
            onAdLoadingFinished()
            return
        }

        initialLoadStartTime = System.currentTimeMillis()
        loadStartTime = System.currentTimeMillis()

        // The copy is consumed so the configured waterfall is left whole; for [A, B, C],
        // cachingKey becomes A and [B, C] remain to try.
        iteratingWaterfallArray = ArrayList(waterfall)
        cachingKey = iteratingWaterfallArray.removeAt(0)

        loadAdWithKey(adUnitId, true)
    }

    override fun onAdClosed() {
        startCachingFromBeginning()
    }

    override fun processAdLoadFailed(error: MaxError) {
        val loadTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(tag, "onAdFailedToLoad from key = $adUnitId and loading time of $loadTime seconds")

        Log.d(tag, "onAdFailedToLoad rewardedAdsWaterfall count = ${iteratingWaterfallArray.size}")

        // Empty means the key that just failed was the last one, so only here is the ad reported
        // not ready and loading finished.
        if (iteratingWaterfallArray.isEmpty()) {
            mAdNetwork = "max-unknown"
            rewardedAdsListener.onFailedToLoad(this, error.message, adUnitId, true, isWaterfall())
            rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork)

            onAdLoadingFinished()

            cacheAdWithDelay {
                startCachingFromBeginning()
            }
        } else {
            // Passes false for an intermediate failure; the pass goes on without calling
            // onAdIsNotReady or onAdLoadingFinished.
            rewardedAdsListener.onFailedToLoad(this, error.message, adUnitId, false, isWaterfall())

            // Move on to the next key in the waterfall
            cachingKey = iteratingWaterfallArray.removeAt(0)
            loadStartTime = System.currentTimeMillis()
            loadAdWithKey(adUnitId, true)
        }
    }

    override fun processAdLoaded(ad: MaxAd) {
        val loadTime = getLoadingTimeInSeconds(loadStartTime)
        val loadTimeSinceInitiatingRequest = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(tag, "onAdLoaded from key = $adUnitId and loading time of $loadTime seconds")
        Log.d(tag, "onAdLoaded adNetwork = ${ad.networkName}, total loading time = $loadTimeSinceInitiatingRequest seconds")
        // Timings are logged first, then the inherited loaded handling runs unchanged.
        super.processAdLoaded(ad)
    }
}
