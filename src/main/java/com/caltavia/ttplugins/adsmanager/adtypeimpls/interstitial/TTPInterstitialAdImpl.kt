/*
 * Loads its key through the base class. On failure it reports a final failure and not-ready, then
 * ends the load with false; no chooser or ad history takes part.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Loads one fixed ad unit key. A failure is final for this ad; the manager retries after a delay.
 */
class TTPInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val key: String,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any?>?
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {
    /**
     * Both the load id and the events id are the one key given at construction.
     */
    override fun getAdUnitId(): String = key
    override fun getEventsAdUnitId(): String = key
    override fun getTag(): String = TAG

    /**
     * The callback is stored first so that processAdLoadFailed can end this load with false.
     */
    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        currentLoadingCallback = onLoadingFinished
        loadAdWithKey(key, false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        Log.d(TAG, "onAdFailedToLoad from key = $key")
        this.mAdNetwork = "max-unknown"
        getInterstitialListener().onFailedToLoad(this, error.message, key, true)
        getInterstitialListener().onAdIsNotReady(error.message, mAdNetwork)
        currentLoadingCallback?.invoke(false)
    }

    companion object {
        private const val TAG = "TTPInterstitialAdImpl"
    }
}
