/*
 * Base for rewarded ads on AppLovin MAX. Subclasses supply the ad unit id, start loading through
 * startCaching and decide what happens on load failure and close. This class builds the
 * MaxRewardedAd in loadAdWithKey and routes its events to the TTPRewardedAdsListener. A successful
 * load resets the retry counter and fires the pending loading callback once. Delayed reloads from
 * cacheAdWithDelay run at once when connectivity returns, and show stores the dismiss callback and
 * reward listener that the later MAX events use.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import java.util.UUID
import kotlin.math.min
import kotlin.math.pow

abstract class TTPBaseRewardedAd(
    serviceMap: TTPServiceManager.ServiceMap,
    var location: String,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
    private val amazonExtras: Pair<String, Any>?,
    protected val adSpendListener: AdSpendListener?
) : TTPAdmobBaseAd(serviceMap) {
    /**
     * Assigned only in loadAdWithKey; isLoaded and disable check isInitialized, while maxAdUnitId
     * needs a load to have happened first.
     */
    private lateinit var rewardedAd: MaxRewardedAd
    protected var maxNetworkName: String? = null

    /**
     * onAdLoadingFinished invokes and then clears this, so it fires at most once each time it is
     * set.
     */
    protected var currentLoadingCallback: (() -> Unit)? = null
    /**
     * Invoked when the ad is hidden or fails to display.
     */
    protected var currentOnDismiss: (() -> Unit)? = null
    protected lateinit var earnedRewardListener: TTPEarnedRewardListener

    /**
     * Last known reachability; the connectivity listener compares each new value against it to
     * detect a change from offline to online.
     */
    private var connected = false
    /**
     * Retries scheduled since the last successful load or reconnect; it sets the backoff delay.
     */
    private var cachingRetryAttempt = 0
    /**
     * Holds only the most recently scheduled retry.
     */
    private var cacheLocationRunnable: Runnable? = null

    private var isWaterfall = false
    private var disabled = false

    protected abstract val adUnitId: String
    private val handler = Handler(Looper.getMainLooper())

    abstract fun startCaching(onLoadingFinished: () -> Unit)
    protected abstract fun onAdClosed()
    protected abstract fun processAdLoadFailed(error: MaxError)
    protected open fun onDisplayed(ad: MaxAd) {}
    // The calculated CPM and the ad unit's CPM (its floor) a floor mode loads the ad unit at.
    protected open val requestCalculatedCPM: Double? = null
    protected open val requestAdUnitCPM: Double? = null

    init {
        initializeConnectivity(serviceMap)
    }

    private fun initializeConnectivity(serviceMap: TTPServiceManager.ServiceMap) {
        val connectivityManager: TTPConnectivityManager =
            serviceMap.getService(TTPConnectivityManager::class.java)
        connected = connectivityManager.isConnectedToTheInternet
        // Only a change from offline to online runs the pending retry early; repeated true reports
        // do nothing.
        connectivityManager.addListener { networkReachability: Boolean ->
            if (networkReachability && !connected) {
                Log.d(tag, "reachabilityChangedRV")
                cancelCachingDelay()
            }
            connected = networkReachability
        }
    }

    /**
     * Resets the backoff, and if a retry is pending, removes it from the handler and runs it now
     * on the calling thread; the runnable itself skips the load when disabled.
     */
    private fun cancelCachingDelay() {
        cachingRetryAttempt = 0
        cacheLocationRunnable?.let {
            handler.removeCallbacks(it)
            it.run()
        }
        cacheLocationRunnable = null
    }


    protected fun getLoadingTimeInSeconds(startTime: Long): Double = ((System.currentTimeMillis() - startTime).toDouble() / 1000.0)

    override fun isLoaded(): Boolean {
        if (this::rewardedAd.isInitialized) {
            if (rewardedAd.isReady) {
                return true
            }
        }
        return false
    }

    /**
     * Loading by an explicit key is refused here; subclasses load through startCaching.
     */
    override fun loadAd(key: String?) {
        throw IllegalStateException("loadAd(key: String?) is not supported for ${this::class.java.simpleName}")
    }

    protected open fun setWaterfall(isWaterfall: Boolean) {
        this.isWaterfall = isWaterfall
    }

    protected open fun isWaterfall(): Boolean = isWaterfall

    protected fun cacheAdWithDelay(loadClosure: () -> Unit) {
        // Exponential backoff: 2^attempt seconds, capped at 2^6
        val timeDelay = (2.0.pow(min(6, ++cachingRetryAttempt)).toLong()) * 1000

        cacheLocationRunnable = Runnable {
            // disabled is checked when the retry fires, not when it is scheduled.
            if (!disabled) {
                loadClosure()
            }
        }

        handler.postDelayed(cacheLocationRunnable!!, timeDelay)
    }

    fun disable() {
        rewardedAdsListener.disableAd()
        currentLoadingCallback = null
        currentOnDismiss = null
        earnedRewardListener = object : TTPEarnedRewardListener {
            // Rewards are ignored once the ad is disabled
            override fun onUserEarnedReward(amount: Int, label: String?, adNetwork: String?) {
            }
        }
        // disabled is set before cancelCachingDelay, so a pending retry that it runs skips the
        // load.
        disabled = true
        cancelCachingDelay()
        // Before the first load there is no MAX ad to detach.
        if (this::rewardedAd.isInitialized) {
            rewardedAd.setListener(null)
            rewardedAd.setRevenueListener(null)
        }
    }

    private var shouldBeKilled = false
    fun killObject() {
        shouldBeKilled = true
    }

    /**
     * Returns without any request once killObject or disable has been called. Otherwise each call
     * gets a new request id, reports the request, and replaces rewardedAd with the MAX instance
     * for key, with both listeners attached again.
     */
    protected fun loadAdWithKey(key: String, disableAutoRetries: Boolean) {
        if (shouldBeKilled || disabled) {
            Log.d(tag, "loadAdWithKey: ad loading is disabled, returning shouldBeKilled=$shouldBeKilled, disabled=$disabled")
            return
        }
        Log.d(tag, "loadAdWithKey: key=$key")
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, false)
        adRequestId = UUID.randomUUID().toString()
        // Reports the subclass's adUnitId, which may differ from the key passed in.
        rewardedAdsListener.sendAdRequest(adUnitId, adRequestId, requestCalculatedCPM, requestAdUnitCPM)

        rewardedAd = MaxRewardedAd.getInstance(key, mAppInfo.activity)
        rewardedAd.setListener(maxRewardedAdListener)
        rewardedAd.setRevenueListener(maxAdRevenueListener)

        amazonExtras?.let { rewardedAd.setLocalExtraParameter(it.first, it.second) }

        if (disableAutoRetries) {
            Log.d(tag, "loadAdWithKey: disabling auto retries")
            // Sets MAX's disable_auto_retries extra parameter only when the caller asks for it.
            rewardedAd.setExtraParameter("disable_auto_retries", "true")
        }
        rewardedAd.loadAd()
    }

    override fun maxNetworkName(): String? = maxNetworkName

    override fun maxAdFormat(): String = MaxAdFormat.REWARDED.label

    override fun maxAdUnitId(): String = rewardedAd.adUnitId

    private val maxAdRevenueListener = MaxAdRevenueListener { ad ->
        val ilrdData = createILRDData(ad)
        ilrdData.adUnitID = adUnitId
        rewardedAdsListener.onAdRevenuePaid(this, ilrdData)

        mintegralROASDataPostback(ad)
    }

    private val maxRewardedAdListener = object : MaxRewardedAdListener {

        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            // Needs show or disable to have set earnedRewardListener, since it is lateinit.
            earnedRewardListener.onUserEarnedReward(reward.amount, reward.label, adNetwork)
        }

        override fun onAdLoaded(ad: MaxAd) {
            processAdLoaded(ad)
        }


        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData = createILRDData(ad)
            ilrdData.adUnitID = adUnitId
            maxNetworkName = ad.networkName

            rewardedAdsListener.onILRDDataReceived(this@TTPBaseRewardedAd, ilrdData, adUnitId)
            rewardedAdsListener.onShown(this@TTPBaseRewardedAd)
            onDisplayed(ad)
            rewardedAdsListener.onDebugCurrentAdShow(listOf(adUnitId), listOf(ad.networkName), listOf(ad.revenue))
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            processAdLoadFailed(error)
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            // A display failure is handled like a close, running the dismiss callback and
            // onAdClosed, but onClosed is not sent.
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            rewardedAdsListener.onShowFailed(this@TTPBaseRewardedAd, error.message, null)
            currentOnDismiss?.invoke()
            onAdClosed()
        }

        override fun onAdHidden(ad: MaxAd) {
            TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
            currentOnDismiss?.invoke()
            rewardedAdsListener.onClosed(this@TTPBaseRewardedAd)
            onAdClosed()
        }

        override fun onAdClicked(ad: MaxAd) {
            rewardedAdsListener.onClick(this@TTPBaseRewardedAd)
        }
    }

    protected open fun processAdLoaded(ad: MaxAd) {
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        // Resetting the counter means the next failure's backoff starts again at 2 s; the pending
        // loading callback fires only after all listener notifications.
        cachingRetryAttempt = 0
        setMAdNetwork(extractAdNetwork(ad))
        setMaxWaterfall(ad.waterfall)
        setLoadedAdInfo(ad)
        rewardedAdsListener.onLoaded(this, ad.revenue, adUnitId, isWaterfall())
        rewardedAdsListener.onAdIsReady(ad.networkName)
        rewardedAdsListener.onAdRevenueReceived(ad.revenue)
        onAdLoadingFinished()
    }

    protected fun onAdLoadingFinished() {
        currentLoadingCallback?.invoke()
        currentLoadingCallback = null
    }

    fun show(location: String, listener: TTPEarnedRewardListener, onDismiss: () -> Unit) {
        // The location is replaced at show time, so later events report the show location.
        this.location = location
        currentOnDismiss = onDismiss
        earnedRewardListener = listener
        // If no ad is ready, or none was loaded yet, onDismiss runs right away and no reward is
        // given.
        if (isLoaded()) {
            rewardedAd.showAd()
        } else {
            Log.d(tag, "show: ad is not ready")
            rewardedAdsListener.onShowFailed(this, "ad is not ready", null)
            onDismiss()
        }
    }
}
