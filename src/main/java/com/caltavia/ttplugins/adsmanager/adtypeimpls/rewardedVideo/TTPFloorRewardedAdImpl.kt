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
    private var floor: Double? = null

    override val requestFloor: Double?
        get() = floor

    override val adUnitId: String
        get() = adUnit

    override fun getTag(): String = TAG

    override fun startCaching(onLoadingFinished: () -> Unit) {
        currentLoadingCallback = onLoadingFinished
        loadNext()
    }

    private fun loadNext() {
        chooser.next { next, nextFloor ->
            if (next.isNullOrEmpty()) {
                fail("no ad unit left to load")
            } else {
                adUnit = next
                floor = nextFloor
                loadAdWithKey(adUnit, true)
            }
        }
    }

    private fun fail(message: String) {
        mAdNetwork = "max-unknown"
        rewardedAdsListener.onFailedToLoad(this, message, adUnit, true, isWaterfall(), floor, null)
        rewardedAdsListener.onAdIsNotReady(message, mAdNetwork)
        onAdLoadingFinished()
        cacheAdWithDelay { loadNext() }
    }

    override fun onAdClosed() {
        loadNext()
    }

    override fun processAdLoadFailed(error: MaxError) {
        chooser.record(adUnit, "fail", 0.0)
        if (chooser.isDynamic) {
            fail(error.message)
        } else {
            rewardedAdsListener.onFailedToLoad(this, error.message, adUnit, false, isWaterfall(), floor, null)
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
