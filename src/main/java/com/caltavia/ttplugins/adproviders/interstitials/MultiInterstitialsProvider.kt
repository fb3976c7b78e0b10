package com.caltavia.ttplugins.adproviders.interstitials

import android.util.Log
import org.json.JSONObject
import com.caltavia.ttplugins.adproviders.ArbiterRunner
import com.caltavia.ttplugins.adproviders.InitState
import com.caltavia.ttplugins.adproviders.Side
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Aggregator over the primary interstitial mediation and the CloudX mediation.
 *
 * When only one side has an ad cached, that side is the winner; when both have one, the arbiter
 * decides. Once a winner is decided it's sticky until an ad is consumed at [show].
 */
internal class MultiInterstitialsProvider(
    private val primary: InterstitialAdProvider,
    private val cloudX: CloudXInterstitialsProvider,
    private val initState: InitState,
    private val arbiter: ArbiterRunner,
    private val waitForBothAdsCached: () -> Boolean,
    private val cloudXFormatEnabled: () -> Boolean,
) : TTPInterstitialsProvider {

    /**
     * This stays null until setListener is called. Events before that are dropped by the safe
     * calls.
     */
    internal var eventsListener: TTPInterstitialEventsListener? = null

    /** Which source presented the current/last ad. */
    @Volatile internal var presented: Side? = null

    /** The last side that was presented. */
    @Volatile internal var lastPresentedSide: Side? = null

    /**
     * Set when the agent explicitly disabled the primary interstitial format. Then neither mediation's
     * caching is started.
     */
    @Volatile private var primaryConfiguredDisabled = false

    /**
     * One-shot latches for the deferred-caching contract. Raised by [startCaching] when a mediation's
     * initialization has not settled yet, consumed (and caching started) by the init-settled callback
     * once it has.
     *
     * Read/written ONLY from inside `synchronized(this)` ([startCaching] / the init-settled callback).
     * Therefore they are deliberately NOT `@Volatile`.
     */
    private var pendingPrimaryCaching = false
    private var pendingCloudXCaching = false

    /**
     * One-shot latch for [notifyReadinessOnCloudXRelease]. Once CloudX is out of play we never
     * un-release it, so the late "agent is ready" notification must fire at most once. Not a per-load
     * flag — a mid-session [setConfiguration] toggle of `waitForBothAdsCached` that re-engages the hold
     * does not reset it.
     */
    @Volatile private var cloudXReleaseNotified = false

    /**
     * *waitForBothAdsCached* release edge / one-shot readiness notification. The hold lifts either when
     * the agent turns the flag off mid-session ([setConfiguration]) or when CloudX goes out of play
     * ([notifyReadinessOnCloudXRelease]). If the needed ad is already cached at that point, the agent is
     * notified exactly once. Reset at every [show].
     */
    @Volatile internal var readyReleaseNotified = false

    /** Arbiter dedup + late-callback guard. */
    internal val decisionInFlight = AtomicBoolean(false)
    @Volatile internal var winner: Side = Side.NONE
    internal val decisionEpoch = AtomicInteger(0)

    /**
     * Last-seen value of the *waitForBothAdsCached* agent flag, maintained by [setConfiguration], used to
     * detect the release edge.
     */
    @Volatile private var waitForBothAdsCachedLast: Boolean = waitForBothAdsCached()

    init {
        // Each source gets a listener tagged with its side so that shared callbacks can tell the
        // two mediations apart.
        primary.setListener(com.caltavia.ttplugins.adproviders.interstitials.SourceInterstitialsListener(this, Side.PRIMARY))
        cloudX.setListener(com.caltavia.ttplugins.adproviders.interstitials.SourceInterstitialsListener(this, Side.CLOUDX))
        // Init-settled callback: drains the deferred-caching latches onto whichever mediation just
        // became usable.
        initState.addInitSettledListener { flushPendingCaching() }
    }

    /**
     * When both sides hold an ad, the primary's info is reported.
     */
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? = primary.loadedAdInfo ?: cloudX.loadedAdInfo

    override fun loaded(): Boolean = canPresent(primary.loaded(), cloudX.loaded())

    override fun setConfiguration(mode: TTPInterMode) {
        // Explicitly disabling the primary interstitial format turns the primary mediation off.
        primaryConfiguredDisabled = mode is TTPInterMode.Disabled
        Log.d("TTPMultiInterstitialsProvider", "setConfiguration: mode=${mode::class.java.simpleName} primaryConfiguredDisabled=$primaryConfiguredDisabled")
        // Any winner or pending arbitration is discarded, because startCaching will refuse both
        // mediations from now on.
        if (primaryConfiguredDisabled) {
            // Drop any standing / in-flight decision.
            winner = Side.NONE
            decisionEpoch.incrementAndGet()
            decisionInFlight.set(false)
        }
        cloudX.setConfiguration(mode)
        primary.setConfiguration(mode)
        val now = waitForBothAdsCached()
        // RELEASE EDGE: the hold just lifted while an ad is already cached — notify the agent that the
        // show it gated is now ready.
        val releasedByFlag = waitForBothAdsCachedLast && !now
        waitForBothAdsCachedLast = now
        // The flag has already turned off, so loaded() here is simply "either side cached".
        if (releasedByFlag && !readyReleaseNotified && loaded()) {
            readyReleaseNotified = true
            Log.d("TTPMultiInterstitialsProvider", "notifyReadinessOnConfigRelease: waitForBothAdsCached turned off with a held ad cached — notifying agent")
            eventsListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    override fun setListener(listener: TTPInterstitialEventsListener) {
        eventsListener = listener
    }

    override fun show(location: String) = show(location, TTPInterstitialRvMode.TTP_INTER_NORMAL)

    @Synchronized
    override fun startCaching() {
        // If the agent disabled the primary interstitial format, neither mediation caches.
        if (primaryConfiguredDisabled) {
            Log.d("TTPMultiInterstitialsProvider", "startCaching: primary mediation disabled by configuration — skipping both mediations")
            return
        }
        // A mediation whose initialization hasn't settled yet is deferred (per THAT network's gate —
        // independent of *waitForBothAdsCached*); the init-settled callback starts it once it's ready.
        // Synchronized with that callback so a deferral is never lost.
        Log.d("TTPMultiInterstitialsProvider", "startCaching: canStartPrimary=${initState.canStartPrimary} canStartCloudX=${initState.canStartCloudX}")
        // Each mediation is gated separately. One can start caching while the other is only
        // latched.
        if (initState.canStartPrimary) {
            primary.interstitialManager.startCaching()
        } else {
            Log.d("TTPMultiInterstitialsProvider", "startCaching: primary init not ready — caching deferred")
            pendingPrimaryCaching = true
        }
        if (initState.canStartCloudX) {
            cloudX.startCaching()
        } else {
            Log.d("TTPMultiInterstitialsProvider", "startCaching: CloudX init not ready — caching deferred")
            pendingCloudXCaching = true
        }
    }

    override fun show(location: String, mode: TTPInterstitialRvMode?) {
        // Showing consumes the held ad, so the next release edge may notify again.
        // cloudXReleaseNotified is left as it is, so CloudX release still notifies at most once.
        readyReleaseNotified = false
        val primaryLoaded = primary.loaded()
        val cloudXLoaded = cloudX.loaded()
        Log.d("TTPMultiInterstitialsProvider", "show: location=$location primaryLoaded=$primaryLoaded cloudXLoaded=$cloudXLoaded winner=$winner")
        if (!primaryLoaded && !cloudXLoaded) {
            Log.d("TTPMultiInterstitialsProvider", "show: no interstitial to show in any mediation")
            return
        }
        if (!canPresent(primaryLoaded, cloudXLoaded)) {
            Log.d("TTPMultiInterstitialsProvider", "show: waitForBothAdsCached hold active — only one mediation is cached, not showing")
            return
        }
        // Normal: show the standing winner if its ad is still loaded; otherwise the surviving side.
        val candidate =
            if ((winner == Side.PRIMARY && primaryLoaded) || (winner == Side.CLOUDX && cloudXLoaded)) winner
            else if (primaryLoaded) Side.PRIMARY else Side.CLOUDX
        if (candidate != winner) {
            Log.d("TTPMultiInterstitialsProvider", "show: standing winner=$winner is not showable — falling back to $candidate")
        }
        present(candidate, location, mode)
    }

    private fun present(side: Side, location: String, mode: TTPInterstitialRvMode?) {
        Log.d("TTPMultiInterstitialsProvider", "present: $side location=$location")
        presented = side
        lastPresentedSide = side
        // Consume the presented slot; if the other side is still cached, it becomes the winner.
        val keep = if (side == Side.PRIMARY) Side.CLOUDX else Side.PRIMARY
        // The other side's ad, if still cached, becomes the winner right away with no arbitration.
        // Otherwise there is no winner until the next load.
        winner =
            if (keep == Side.PRIMARY && primary.loaded()) Side.PRIMARY
            else if (keep == Side.CLOUDX && cloudX.loaded()) Side.CLOUDX
            else Side.NONE
        // Bumping the epoch here stops an arbiter result for the consumed pair from overwriting
        // the winner just chosen.
        decisionEpoch.incrementAndGet() // invalidate any in-flight two-loaded callback
        decisionInFlight.set(false)
        Log.d("TTPMultiInterstitialsProvider", "present: winner after the show is $winner")
        when (side) {
            Side.PRIMARY -> primary.show(location, mode)
            Side.CLOUDX -> cloudX.show(location, mode)
            Side.NONE -> Log.d("TTPMultiInterstitialsProvider", "present: NONE — nothing to show")
        }
    }

    /**
     * May an ad be presented/notified given which mediations hold one? Normally: at least one cached.
     * With *waitForBothAdsCached* on AND CloudX still a candidate (it can start, or we're CloudX-first
     * and its init is still in progress), the primary ad is required, plus the CloudX one when the
     * CloudX format is enabled. Once CloudX stops being a candidate (failed init), the hold opens.
     */
    private fun canPresent(primaryLoaded: Boolean, cloudXLoaded: Boolean): Boolean {
        // The hold applies only while CloudX can still deliver. That means it can start now, or it
        // is CloudX-first with its init neither done nor failed.
        val waitForBoth =
            waitForBothAdsCached() &&
                    ((initState.cloudXFirst && !initState.canStartCloudX && !initState.cloudXInitFailed) || initState.canStartCloudX)
        // With the hold active, a cached primary ad plus a missing CloudX ad gives false while the
        // CloudX format is enabled and true once it is disabled. A cached CloudX ad on its own is
        // never enough.
        return if (waitForBoth) primaryLoaded && (cloudXLoaded || !cloudXFormatEnabled())
        else primaryLoaded || cloudXLoaded
    }

    /**
     * CloudX out of play → a held primary ad that was waiting only for CloudX may now be showable.
     * Fires the agent's "ready" notification once.
     */
    internal fun notifyReadinessOnCloudXRelease() {
        // Either notification already sent covers this held ad.
        if (cloudXReleaseNotified || readyReleaseNotified) return
        if (!cloudXOutOfPlay()) return
        if (loaded()) {
            cloudXReleaseNotified = true
            readyReleaseNotified = true
            Log.d("TTPMultiInterstitialsProvider", "notifyReadinessOnCloudXRelease: CloudX out of play with a held primary ad — notifying agent")
            eventsListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    /**
     * *waitForBothAdsCached* only. `true` once CloudX is not a candidate: it can't start and either we're
     * not CloudX-first or its init failed (the negation of [canPresent]'s hold condition), or its format
     * is disabled at the agent. With the flag off this is always `false`.
     */
    private fun cloudXOutOfPlay(): Boolean =
        waitForBothAdsCached() &&
                (((!initState.cloudXFirst || initState.cloudXInitFailed) && !initState.canStartCloudX) || !cloudXFormatEnabled())

    private fun flushPendingCaching() {
        // This uses the same monitor as the @Synchronized startCaching. A latch raised there
        // cannot slip between this check and the reset below.
        synchronized(this) {
            // If the agent disabled the primary mediation, start neither mediation's caching here.
            if (!primaryConfiguredDisabled) {
                // The latch is rechecked against the gate because this callback may be settling
                // the other mediation. A still-blocked side keeps its latch for a later callback.
                if (pendingPrimaryCaching && initState.canStartPrimary) {
                    Log.d("TTPMultiInterstitialsProvider", "flushPendingCaching: starting deferred primary caching")
                    pendingPrimaryCaching = false
                    primary.interstitialManager.startCaching()
                }
                if (pendingCloudXCaching && initState.canStartCloudX) {
                    Log.d("TTPMultiInterstitialsProvider", "flushPendingCaching: starting deferred CloudX caching")
                    pendingCloudXCaching = false
                    cloudX.startCaching()
                }
            }
        }
        // CloudX may have just gone out of play while a primary ad is held by *waitForBothAdsCached*.
        notifyReadinessOnCloudXRelease()
    }

    @Synchronized
    internal fun onSideLoaded(side: Side) {
        val otherCached =
            if (side == Side.PRIMARY) cloudX.loaded()
            else primary.loaded()
        // With only this side cached, the arbiter is skipped and this side wins at once.
        if (!otherCached) {
            Log.d("TTPMultiInterstitialsProvider", "onSideLoaded: $side is the only mediation with a cached ad — winner=$side")
            winner = side
            return
        }
        // Both sides can report a load back to back and each reaches this point. Only the first
        // caller starts the arbiter. The flag is cleared by the arbiter's own callback or by an
        // epoch bump.
        if (!decisionInFlight.compareAndSet(false, true)) {
            Log.d("TTPMultiInterstitialsProvider", "onSideLoaded: arbitration already in flight — not starting another")
            return
        }
        // Captured here so the asynchronous callback can tell whether its pair is still current.
        val epoch = decisionEpoch.get()
        Log.d("TTPMultiInterstitialsProvider", "onSideLoaded: both mediations loaded — running arbiter (epoch=$epoch)")
        arbiter.decideTwoLoaded(
            TTPAdType.INTERSTITIALS,
            primary.loadedAdInfo,
            cloudX.loadedAdInfo,
        ) { decided ->
            if (epoch != decisionEpoch.get()) {
                Log.d("TTPMultiInterstitialsProvider", "onSideLoaded: arbiter decided $decided for a pair that is gone — ignored")
                return@decideTwoLoaded // a show/reset already superseded this pair — ignore
            }
            decisionInFlight.set(false)
            Log.d("TTPMultiInterstitialsProvider", "onSideLoaded: arbiter winner=$decided")
            winner = decided
        }
    }

    private class SourceInterstitialsListener(
        private val owner: MultiInterstitialsProvider,
        private val own: Side,
    ) : TTPInterstitialEventsListener {

        override fun onAdShown(networkName: String?) {
            Log.d("TTPMultiInterstitialsProvider", "$own: onAdOpened")
            owner.eventsListener?.onAdShown(networkName)
        }

        override fun onAdClosed(networkName: String?) {
            Log.d("TTPMultiInterstitialsProvider", "$own: onAdClosed")
            // The user closed the show they're in — begin relief + caching.
            owner.decisionEpoch.incrementAndGet()
            owner.winner = Side.NONE
            owner.decisionInFlight.set(false)
            // The presented side is cleared, whichever side was showing.
            owner.presented = null
            // Caching is restarted on both sides. This still skips when the primary format is
            // disabled, and defers where init has not settled.
            owner.startCaching()
            owner.eventsListener?.onAdClosed(networkName)
        }

        override fun onAdLoaded(networkName: String?) {
            Log.d("TTPMultiInterstitialsProvider", "$own: onAdLoaded")
            // RELEASE EDGE: this load may be the partner that was missing. Check BEFORE onSideLoaded,
            // which may resubmit an arbiter for the pair.
            owner.notifyReadinessOnCloudXRelease()
            owner.onSideLoaded(own) // internal arbitration
            // Forwarded once per readiness cycle, and only when show would present an ad.
            if (!owner.loaded() || owner.readyReleaseNotified) return
            owner.readyReleaseNotified = true
            owner.eventsListener?.onAdLoaded(networkName)
        }

        // A CloudX display failure is propagated only while CloudX presents; the primary side's
        // always is.
        override fun onAdFailedToShow(networkName: String?, error: String?) {
            if (own == Side.CLOUDX && owner.presented != Side.CLOUDX) {
                Log.d("TTPMultiInterstitialsProvider", "CLOUDX: onAdDisplayFailed swallowed")
                return
            }
            Log.d("TTPMultiInterstitialsProvider", "$own: onAdDisplayFailed propagated")
            owner.eventsListener?.onAdFailedToShow(networkName, error)
        }

        override fun onAdFailedToLoad(networkName: String?, error: String?) {
            owner.eventsListener?.onAdFailedToLoad(networkName, error)
        }

        override fun onAdRevenueReceived(revenue: Double) {
            owner.eventsListener?.onAdRevenueReceived(revenue)
        }

        override fun onAdClicked(networkName: String?) {
            owner.eventsListener?.onAdClicked(networkName)
        }

        override fun onILRD(ilrd: JSONObject?) {
            owner.eventsListener?.onILRD(ilrd)
        }

        override fun disableAd() {
            owner.eventsListener?.disableAd()
        }
    }
}
