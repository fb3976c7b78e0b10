package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import com.caltavia.ttplugins.adproviders.Side
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import org.json.JSONObject

/**
 * The [TTPInterstitialEventsListener] handed to one mediation side. Callbacks are forwarded to
 * the multi provider's `myListener` only when appropriate, and readiness is reported once per cycle.
 */
internal class SourceInterstitialsListener(
    private val multiProvider: MultiInterstitialsProvider,
    private val source: Side
) : TTPInterstitialEventsListener {

    override fun onAdLoaded(adNetworkName: String?) {
        // Recorded before the loaded() check so that this side's new ad counts toward it.
        multiProvider.onSideLoaded(source)
        if (!multiProvider.loaded()) {
            // Readiness is held back while the multi provider does not report itself loaded.
            Log.d("TTPMultiInterstitialsProvider", "onAdLoaded from $source swallowed — readiness held until both mediations have a cached ad")
            return
        }
        if (multiProvider.readyReleaseNotified) {
            // One readiness signal per cycle — swallow the duplicate.
            Log.d("TTPMultiInterstitialsProvider", "onAdLoaded from $source swallowed — the adType was already notified this readiness cycle")
            return
        }
        // Set before forwarding, so an onAdLoaded that arrives while the listener is still
        // handling this one is swallowed as a duplicate.
        multiProvider.readyReleaseNotified = true
        multiProvider.eventsListener?.onAdLoaded(adNetworkName)
    }

    override fun onAdFailedToLoad(adNetworkName: String?, error: String?) {
        // A failure on one side is not forwarded while an ad is still available.
        if (multiProvider.loaded()) {
            Log.d("TTPMultiInterstitialsProvider", "onAdFailedToLoad from $source swallowed — an ad is still available")
        } else {
            multiProvider.eventsListener?.onAdFailedToLoad(adNetworkName, error)
        }
        // Runs on both branches, whether the failure was forwarded or swallowed.
        multiProvider.notifyReadinessOnCloudXRelease()
    }

    override fun onAdShown(adNetworkName: String?) {
        // Forward only from the side that is presenting.
        if (multiProvider.presented != source) {
            Log.d("TTPMultiInterstitialsProvider", "onAdShown from $source ignored — presenting=${multiProvider.presented}")
            return
        }
        multiProvider.eventsListener?.onAdShown(adNetworkName)
    }

    override fun onAdFailedToShow(adNetworkName: String?, error: String?) {
        // Same presenting-side gate as onAdShown: a failed show on the side that was not
        // presenting is not forwarded.
        if (multiProvider.presented != source) {
            Log.d(
                "TTPMultiInterstitialsProvider",
                "onAdFailedToShow from $source ignored — presenting=${multiProvider.presented}"
            )
            return
        }
        // Cleared before forwarding, so later onAdShown, onAdFailedToShow and onAdClosed calls
        // from this side are ignored.
        multiProvider.presented = null
        multiProvider.eventsListener?.onAdFailedToShow(adNetworkName, error)
        // The shown ad is spent; report readiness again if another ad is available.
        if (!multiProvider.readyReleaseNotified && multiProvider.loaded()) {
            multiProvider.readyReleaseNotified = true
            Log.d(
                "TTPMultiInterstitialsProvider",
                "notifyReadinessAfterAdSpent: an ad is available after the show — notifying agent"
            )
            multiProvider.eventsListener?.onAdLoaded(multiProvider.getLoadedAdInfo()?.networkName)
        }
    }

    override fun onAdRevenueReceived(revenue: Double) {
        // Revenue is forwarded from either side, with no presenting-side gate.
        multiProvider.eventsListener?.onAdRevenueReceived(revenue)
    }

    override fun onAdClosed(adNetworkName: String?) {
        // Only the side that is presenting may close the ad.
        if (multiProvider.presented != source) {
            Log.d(
                "TTPMultiInterstitialsProvider",
                "onAdClosed from $source ignored — presenting=${multiProvider.presented}"
            )
            return
        }
        // Cleared first, so a second close from this side is ignored.
        multiProvider.presented = null
        multiProvider.eventsListener?.onAdClosed(adNetworkName)
        // The shown ad is spent; report readiness again if another ad is available.
        if (!multiProvider.readyReleaseNotified && multiProvider.loaded()) {
            multiProvider.readyReleaseNotified = true
            Log.d(
                "TTPMultiInterstitialsProvider",
                "notifyReadinessAfterAdSpent: an ad is available after the show — notifying agent"
            )
            multiProvider.eventsListener?.onAdLoaded(multiProvider.getLoadedAdInfo()?.networkName)
        }
    }

    override fun onAdClicked(adNetworkName: String?) {
        // Same presenting/lastPresented gate as onILRD: forward only for the side whose ad was
        // presented.
        if (multiProvider.presented == source || multiProvider.lastPresentedSide == source) {
            multiProvider.eventsListener?.onAdClicked(adNetworkName)
        }
    }

    override fun onILRD(ilrdDataModel: JSONObject?) {
        // Only forward revenue for the side that is presenting or presented last.
        if (multiProvider.presented == source || multiProvider.lastPresentedSide == source) {
            multiProvider.eventsListener?.onILRD(ilrdDataModel)
        }
    }

    override fun disableAd() {
        // A disable from one side is swallowed while an ad is still available.
        if (multiProvider.loaded()) {
            Log.d("TTPMultiInterstitialsProvider", "disableAd from $source swallowed — other mediation still has an ad")
            return
        }
        // Reset the readiness cycle and arbitration state, then forward the disable.
        multiProvider.readyReleaseNotified = false
        multiProvider.winner = Side.NONE
        // Incremented rather than reset, so any epoch value read before this point no longer
        // matches.
        multiProvider.decisionEpoch.incrementAndGet()
        multiProvider.decisionInFlight.set(false)
        multiProvider.eventsListener?.disableAd()
    }
}
