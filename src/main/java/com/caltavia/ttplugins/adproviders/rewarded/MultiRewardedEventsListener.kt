/*
 * Filters the rewarded events of one mediation side before they reach the combined provider's
 * listener. One instance per Side reads and writes shared state on MultiRewardedAdsProvider.
 * readinessNotified limits onAdLoaded to once per readiness cycle. presentedSide and
 * lastPresentedSide keep show, close, click and ILRD events from a side that isn't presenting out.
 * Load failures and disableAd pass through only when the combined loaded() check finds no ad left.
 */
package com.caltavia.ttplugins.adproviders.rewarded

import android.util.Log

import com.caltavia.ttplugins.adproviders.Side
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener

import org.json.JSONObject

internal class MultiRewardedEventsListener(
    private val provider: MultiRewardedAdsProvider,
    private val source: Side,
) : TTPRewardedVideoEventsListener {

    override fun onAdLoaded(adUnitId: String?) {
        // This side's load is recorded before loaded() is asked, so the combined check already
        // counts it.
        provider.onSideLoaded(source)
        if (!provider.loaded()) {
            Log.d("TTPMultiRewardedAdsProvider", "onAdLoaded from $source swallowed — readiness held until both mediations have a cached ad")
            return
        }
        if (provider.readinessNotified) {
            Log.d("TTPMultiRewardedAdsProvider", "onAdLoaded from $source swallowed — the adType was already notified this readiness cycle")
            return
        }
        provider.readinessNotified = true
        provider.eventsListener?.onAdLoaded(adUnitId)
    }

    override fun onAdFailedToLoad(adUnitId: String?, errorMessage: String?) {
        // A failure is forwarded only when no ad remains; notifyReadinessOnCloudXRelease runs in
        // both branches.
        if (provider.loaded()) {
            Log.d("TTPMultiRewardedAdsProvider", "onAdFailedToLoad from $source swallowed — an ad is still available")
        } else {
            provider.eventsListener?.onAdFailedToLoad(adUnitId, errorMessage)
        }

        provider.notifyReadinessOnCloudXRelease()
    }

    override fun onAdShown(adUnitId: String?, location: String?) {
        // Only the side that is presenting may report the show; the same check guards close and
        // show failure.
        if (provider.presentedSide != source) {
            Log.d("TTPMultiRewardedAdsProvider", "onAdShown from $source ignored — presenting=${provider.presentedSide}")
            return
        }
        provider.eventsListener?.onAdShown(adUnitId, location)
    }

    override fun onAdClosed(adUnitId: String?, placement: String?) {
        if (provider.presentedSide != source) {
            Log.d("TTPMultiRewardedAdsProvider", "onAdClosed from $source ignored — presenting=${provider.presentedSide}")
            return
        }
        // presentedSide is cleared before the listener hears the close, so loaded() and any later
        // event no longer treat this side as presenting.
        provider.presentedSide = null
        provider.eventsListener?.onAdClosed(adUnitId, placement)
        // an ad still cached after the show re-notifies readiness once
        if (!provider.readinessNotified && provider.loaded()) {
            provider.readinessNotified = true
            Log.d("TTPMultiRewardedAdsProvider", "notifyReadinessAfterAdSpent: an ad is available after the show — notifying agent")
            provider.eventsListener?.onAdLoaded(provider.getLoadedAdInfo()?.networkName)
        }
    }

    override fun onAdFailedToShow(adUnitId: String?, errorMessage: String?, placement: String?) {
        if (provider.presentedSide != source) {
            Log.d("TTPMultiRewardedAdsProvider", "onAdFailedToShow from $source ignored — presenting=${provider.presentedSide}")
            return
        }
        provider.presentedSide = null
        provider.eventsListener?.onAdFailedToShow(adUnitId, errorMessage, placement)
        // an ad still cached after the show re-notifies readiness once
        if (!provider.readinessNotified && provider.loaded()) {
            provider.readinessNotified = true
            Log.d("TTPMultiRewardedAdsProvider", "notifyReadinessAfterAdSpent: an ad is available after the show — notifying agent")
            provider.eventsListener?.onAdLoaded(provider.getLoadedAdInfo()?.networkName)
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        // Revenue is forwarded from either side without a presenting check.
        provider.eventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onAdClicked(adUnitId: String?) {
        // A click passes from the presenting side or from lastPresentedSide, so events arriving
        // after a close has cleared presentedSide can still get through.
        if (provider.presentedSide == source || provider.lastPresentedSide == source) {
            provider.eventsListener?.onAdClicked(adUnitId)
        }
    }

    override fun onILRD(params: JSONObject) {
        if (provider.presentedSide == source || provider.lastPresentedSide == source) {
            provider.eventsListener?.onILRD(params)
        }
    }

    override fun disableAd() {
        // While any side still has an ad, the disable is swallowed; otherwise the readiness cycle
        // is reset, winner goes back to NONE, epoch is bumped and arbitrating is cleared before
        // the listener is told.
        if (provider.loaded()) {
            Log.d("TTPMultiRewardedAdsProvider", "disableAd from $source swallowed — other mediation still has an ad")
            return
        }
        provider.readinessNotified = false
        provider.winner = Side.NONE
        provider.epoch.incrementAndGet()
        provider.arbitrating.set(false)
        provider.eventsListener?.disableAd()
    }
}
