/*
 * Manages one rewarded-ad key on top of a provider. It keeps a cache status and passes provider
 * events on to the load, show and caching callbacks. The constructor installs the provider
 * listeners. After that, cacheAdIfNeeded starts a load only when the ad is not ready and no load
 * is in flight. The listener then records the outcome and reports caching finished. show stores
 * the location that later callbacks report, and closing or failing to show resets the status so
 * the next cacheAdIfNeeded reloads.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import org.json.JSONObject

class TTPRewardedVideoAd(var key: String,
                         private var location: String,
                         private val rewardedAdsProvider: TTPRewardedAdsProvider,
                         private val rewardedAdLoadCallback: TTPRewardedAdLoadCallback,
                         private val rewardedAdShowCallback: TTPRewardedAdShowCallback,
                         private val rewardedAdCachingCallback: TTPRewardedAdCachingCallback
) {

    companion object {
        private const val TAG = "TTPRewardedVideoAd"
    }

    /**
     * Goes NotCached, then Caching in cacheAd, then Cached on load, and falls back to NotCached
     * after a load failure, a show failure or a close. Writes lock the instance.
     */
    private var status: TTPRewardedAdsStatus = TTPRewardedAdsStatus.NotCached
    var adNetwork: String? = null

    init {
        Log.d(TAG, "init:key=$key")

        rewardedAdsProvider.setListener(object : TTPInterstitialsListener {
            override fun onAdLoaded(adNetwork: String) {
                Log.d(TAG, "onAdLoaded:key=$key")
                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.Cached
                }
                this@TTPRewardedVideoAd.adNetwork = adNetwork
                // The caching callback hears the result before the load callback, for both success
                // and failure.
                rewardedAdCachingCallback.cachingFinished(key)
                rewardedAdLoadCallback.onAdLoaded(adNetwork, location)
            }

            override fun onAdFailedToLoad(adNetwork: String, loadAdError: String) {
                Log.d(TAG, "onAdFailedToLoad:$loadAdError key=$key")
                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.NotCached
                }
                rewardedAdCachingCallback.cachingFinished(key)
                rewardedAdLoadCallback.onAdFailedToLoad(loadAdError, adNetwork, location)
            }

            // This method has no network parameter, so it reports the adNetwork field saved by the
            // last successful load, which may be null.
            override fun onAdFailedToShow(adError: String) {
                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.NotCached
                }
                rewardedAdShowCallback.onAdFailedToShowFullScreenContent(
                    adNetwork,
                    adError,
                    location
                )
            }

            override fun onAdShown(adNetwork: String) {
                Log.d(TAG, "onAdShown:location=$location")

                rewardedAdsProvider.let {
                    Log.d(TAG, "local log - adShow , params - ${it.getAdShowEventParameters()}")
                    Log.d(TAG, String.format(
                        "local log - %s , params - %s",
                        "custom_ad_impression",
                        it.createFirebaseAdImpressionEvent()
                    )
                    )
                }

                rewardedAdShowCallback.onAdShowedFullScreenContent(adNetwork, location)
            }

            override fun onAdClosed(adNetwork: String) {
                Log.d(TAG, "onAdClosed:location=$location")
                synchronized(this@TTPRewardedVideoAd) {
                    status = TTPRewardedAdsStatus.NotCached
                }
                rewardedAdShowCallback.onAdDismissedFullScreenContent(adNetwork, location)
            }

            override fun onAdImpression(adNetwork: String) {
                rewardedAdShowCallback.onAdImpression(adNetwork)
            }

            override fun onAdClicked(adNetwork: String) {
                rewardedAdShowCallback.onAdClicked(adNetwork)
            }

            override fun onILRD(ilrdParmas: JSONObject){
                rewardedAdShowCallback.onPaidEvent(ilrdParmas)
            }

            override fun onAdRevenueReceived(revenue: Double) {
                Log.d(TAG, "onAdRevenueReceived:$revenue")
                rewardedAdLoadCallback.onAdRevenueReceived(revenue)
            }
        })

        // This overload takes the reward listener; the !! requires the provider to pass a non-null
        // name and type.
        rewardedAdsProvider.setListener { amount, name, type ->
            rewardedAdShowCallback.onUserEarnedReward(amount, name!!, type!!)
        }
    }

    /**
     * Asks only the provider and ignores the local status.
     */
    fun loaded(): Boolean {
        return rewardedAdsProvider.loaded()
    }

    private fun keyIsEmpty(): Boolean {
        // A key of "disable" is treated the same as an empty one, so loading is turned off.
        return TextUtils.isEmpty(key) || key == "disable"
    }

    @Synchronized
    fun cached(): Boolean {
        return status == TTPRewardedAdsStatus.Cached
    }

    private fun caching(): Boolean {
        return status == TTPRewardedAdsStatus.Caching
    }

    /**
     * True if either side says the ad isn't ready: status Cached with provider.loaded() false
     * still gives true, which triggers a reload.
     */
    private fun notCached(): Boolean {
        return !rewardedAdsProvider.loaded() || !cached()
    }

    fun cacheAdIfNeeded() {
        Log.d(TAG, "cacheAdIfNeeded::notCached=${notCached()} caching=${caching()}")
        // An unusable key reports cachingFailedToStart and leaves the status unchanged.
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing rewarded ads key - ad will not load")
            rewardedAdCachingCallback.cachingFailedToStart(key)
            return
        }
        // The caching() check stops a second loadAd while one is still pending.
        if (notCached() && !caching()) {
            cacheAd()
        }
    }

    fun show(activity: Activity, location: String) {
        Log.d(TAG, "show:location=${location}")
        // Later onAdShown, onAdClosed and onAdFailedToShow callbacks report this location.
        this.location = location
        // The show is posted to the UI thread, so this method may return before the provider shows
        // anything.
        activity.runOnUiThread {
            rewardedAdsProvider.show(location)
        }
    }

    private fun cacheAd() {
        Log.d(TAG, "cacheAd:")
        // cachingStarted fires before loadAd, so it comes ahead of the cachingFinished that the
        // listener sends.
        rewardedAdCachingCallback.cachingStarted(key)
        synchronized(this) {
            status = TTPRewardedAdsStatus.Caching
        }
        rewardedAdsProvider.loadAd(key)
    }
}
