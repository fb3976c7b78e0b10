/*
 * Loads a rewarded ad from one fixed ad unit key, reloads it after each close and retries the same
 * key after a delay when loading fails. startCaching stores the finish callback before the first
 * load. On a failure the listener is told the ad is not ready, onAdLoadingFinished runs, and then
 * a delayed reload is scheduled. Both close and failure notify the spend listener, but only for
 * the "default" location.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

class TTPRewardedAdImpl(serviceMap: TTPServiceManager.ServiceMap,
                        private val key: String,
                        location: String,
                        rewardedAdsListener: TTPRewardedAdsListener,
                        amazonExtras: Pair<String, Any>?,
                        adSpendListener: AdSpendListener?):
        TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {

    companion object {
        private const val TAG = "TTPRewardedAdImpl"
    }

    override fun getTag(): String = TAG

    override val adUnitId: String
        get() = key

    override fun startCaching(onLoadingFinished: () -> Unit) {
        Log.d(TAG, "startCaching: ")

        // Stored before loadAdWithKey runs, so the callback is already in place when the load
        // outcome arrives.
        currentLoadingCallback = onLoadingFinished

        loadAdWithKey(adUnitId, false)
    }

    override fun onAdClosed() {
        // Only the "default" location notifies the spend listener; other locations just reload.
        if (location == "default") {
            adSpendListener?.onDefaultLocationAdSpent()
        }

        loadAdWithKey(adUnitId, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        if (location == "default") {
            adSpendListener?.onDefaultLocationAdSpent()
        }

        mAdNetwork = "max-unknown"
        // Passes true, the same value the waterfall class passes only when it has no keys left,
        // because this class has no other key to fall back to.
        rewardedAdsListener.onFailedToLoad(this, error.message, adUnitId, true, isWaterfall())
        rewardedAdsListener.onAdIsNotReady(error.message, mAdNetwork)

        onAdLoadingFinished()

        // Retry the same key after a delay
        cacheAdWithDelay {
            loadAdWithKey(adUnitId, false)
        }
    }
}
