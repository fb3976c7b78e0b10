/*
 * Walks the chooser's ad units for one interstitial load: loadAd keeps the caller's callback, and
 * loadNext asks the chooser, stores the unit and its CPMs, and loads that unit. A failed load goes
 * into the chooser's history as "fail". In dynamic mode that failure ends the load; otherwise it
 * is reported as not final and the next unit is asked for. The load ends with false once the
 * chooser names no unit.
 */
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
    /**
     * Unit of the attempt under way; it stays "" if the chooser names none at the first ask, and
     * that "" is what fail then reports with null CPMs.
     */
    private var adUnit = ""
    private var calculatedCPM: Double? = null
    private var adUnitCPM: Double? = null

    override val requestCalculatedCPM: Double?
        get() = calculatedCPM
    override val requestAdUnitCPM: Double?
        get() = adUnitCPM

    override fun getAdUnitId(): String = adUnit
    override fun getEventsAdUnitId(): String = adUnit
    override fun getTag(): String = TAG

    override fun loadAd(onLoadingFinished: (Boolean) -> Unit) {
        currentLoadingCallback = onLoadingFinished
        loadNext()
    }

    private fun loadNext() {
        // optString gives "" for a decision without "adUnit", so an empty name counts as none
        // left, just as null does.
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
        getInterstitialListener().onFailedToLoad(this, message, adUnit, true, calculatedCPM, adUnitCPM)
        getInterstitialListener().onAdIsNotReady(message, mAdNetwork)
        currentLoadingCallback?.invoke(false)
    }

    /**
     * Records the failure with revenue 0 before choosing the next step; dynamic mode has only its
     * one key, so its failure is final.
     */
    override fun processAdLoadFailed(error: MaxError) {
        chooser.record(adUnit, "fail", 0.0)
        if (chooser.isDynamic) {
            fail(error.message)
        } else {
            getInterstitialListener().onFailedToLoad(this, error.message, adUnit, false, calculatedCPM, adUnitCPM)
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
