package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.caltavia.ttplugins.adsmanager.TTPFloorAdUnitChooser
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Loads the ad units a floor mode chooses, one after another, until one fills or none is left.
 */
class TTPFloorInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val chooser: TTPFloorAdUnitChooser,
    interstitialListener: TTPInterstitialAdListener,
    amazonExtras: Pair<String, Any?>?
) : TTPBaseInterstitialAd(serviceMap, interstitialListener, amazonExtras) {
    private var adUnit = ""
    private var floor: Double? = null

    override val requestFloor: Double?
        get() = floor

    override fun getAdUnitId(): String = adUnit
    override fun getEventsAdUnitId(): String = adUnit
    override fun getTag(): String = TAG

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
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
        getInterstitialListener().onFailedToLoad(this, message, adUnit, true, floor, null)
        getInterstitialListener().onAdIsNotReady(message, mAdNetwork)
        currentLoadingCallback?.invoke(false)
    }

    override fun processAdLoadFailed(error: MaxError) {
        chooser.record(adUnit, "fail", 0.0)
        if (chooser.isDynamic) {
            fail(error.message)
        } else {
            getInterstitialListener().onFailedToLoad(this, error.message, adUnit, false, floor, null)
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
        private const val TAG = "TTPFloorInterstitialAdImpl"
    }
}
