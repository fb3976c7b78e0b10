/*
 * Runs the same walk as the floor interstitial, for a rewarded location: startCaching keeps the
 * callback, and loadNext asks the chooser for a unit and its CPMs. Loads, shows and failures go
 * into the chooser's history. Running out of units does not end caching for good: fail closes the
 * current loading and schedules another loadNext after the base class's delay. Closing a shown ad
 * also starts a new round.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.TTPFloorAdUnitChooser
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Loads the ad units a floor mode chooses, one after another, until one fills; when none is left
 * it asks the algorithm again after a delay.
 */
class TTPFloorRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val chooser: TTPFloorAdUnitChooser,
    location: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    amazonExtras: Pair<String, Any>?,
    adSpendListener: AdSpendListener?
) : TTPBaseRewardedAd(serviceMap, location, rewardedAdsListener, amazonExtras, adSpendListener) {
    private var adUnit = ""
    private var calculatedCPM: Double? = null
    private var adUnitCPM: Double? = null

    override val requestCalculatedCPM: Double?
        get() = calculatedCPM
    override val requestAdUnitCPM: Double?
        get() = adUnitCPM

    override val adUnitId: String
        get() = adUnit

    override fun getTag(): String = TAG

    override fun startCaching(onLoadingFinished: () -> Unit) {
        currentLoadingCallback = onLoadingFinished
        loadNext()
    }

    /**
     * A null or "" unit means the chooser has none left, which sends the flow to fail and its
     * delayed retry.
     */
    private fun loadNext() {
        chooser.next { next, nextCalculatedCPM, nextAdUnitCPM ->
            if (next.isNullOrEmpty()) {
                fail("no ad unit left to load")
            } else {
                adUnit = next
                calculatedCPM = nextCalculatedCPM
                adUnitCPM = nextAdUnitCPM
                loadAdWithKey(adUnit, true)
            }
        }
    }

    private fun fail(message: String) {
        mAdNetwork = "max-unknown"
        rewardedAdsListener.onFailedToLoad(this, message, adUnit, true, isWaterfall(), calculatedCPM, adUnitCPM)
        rewardedAdsListener.onAdIsNotReady(message, mAdNetwork)
        // Ends this round's loading through the base class before the retry is scheduled.
        onAdLoadingFinished()
        cacheAdWithDelay { loadNext() }
    }

    /**
     * After a shown ad closes, the chooser is asked again so that a new ad loads.
     */
    override fun onAdClosed() {
        loadNext()
    }

    /**
     * In dynamic mode the key's failure goes to fail, which retries later; otherwise the non-final
     * failure is reported and the next unit is tried at once.
     */
    override fun processAdLoadFailed(error: MaxError) {
        chooser.record(adUnit, "fail", 0.0)
        if (chooser.isDynamic) {
            fail(error.message)
        } else {
            rewardedAdsListener.onFailedToLoad(this, error.message, adUnit, false, isWaterfall(), calculatedCPM, adUnitCPM)
            loadNext()
        }
    }

    override fun processAdLoaded(ad: MaxAd) {
        chooser.record(adUnit, "load", ad.revenue)
        super.processAdLoaded(ad)
    }

    override fun onDisplayed(ad: MaxAd) {
        chooser.record(adUnit, "show", ad.revenue)
    }

    companion object {
        private const val TAG = "TTPFloorRewardedAdImpl"
    }
}
