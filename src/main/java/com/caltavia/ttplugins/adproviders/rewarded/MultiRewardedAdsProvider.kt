package com.caltavia.ttplugins.adproviders.rewarded

import android.util.Log
import com.caltavia.ttplugins.adproviders.ArbiterRunner
import com.caltavia.ttplugins.adproviders.InitState
import com.caltavia.ttplugins.adproviders.Side
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Puts the primary and CloudX rewarded providers behind one TTPRewardedAdsProvider. A standing
 * winner picks which cached ad the next show uses, and an epoch counter throws away arbiter
 * decisions that finish after the ads they compared are gone.
 */
class MultiRewardedAdsProvider(
    internal val primary: AdmobRewardedAdsProvider,
    internal val cloudX: CloudXRewardedAdsProvider,
    private val initState: InitState,
    private val arbiter: ArbiterRunner,
    /** Live read of the `waitForBothAdsCached` configuration. */
    private val waitForBothAdsCached: () -> Boolean,
    /** Live read of whether the CloudX format is enabled. */
    private val cloudXFormatEnabled: () -> Boolean
) : TTPRewardedAdsProvider {
    internal var eventsListener: TTPRewardedVideoEventsListener? = null

    /**
     * Set when the configured rewarded mode is [TTPRvMode.Disabled]; caching is then
     * skipped for both mediations.
     */
    @Volatile
    private var primaryDisabled: Boolean = false

    /**
     * Set by [startCaching] when the primary SDK's caching could not start immediately.
     * [flushPendingCaching] starts the deferred caching once the primary can start.
     */
    private var primaryCachingDeferred: Boolean = false

    /**
     * Set by [startCaching] when CloudX's caching could not start immediately.
     * [flushPendingCaching] starts the deferred caching once CloudX can start.
     */
    private var cloudXCachingDeferred: Boolean = false

    @Volatile
    internal var presentedSide: Side? = null

    @Volatile
    internal var lastPresentedSide: Side? = null

    /**
     * Set once and never cleared in this class, so the CloudX-release readiness notice fires at
     * most once per instance.
     */
    @Volatile
    private var cloudXReleaseNotified: Boolean = false

    /** Whether readiness was already delivered to the agent; cleared on every show. */
    @Volatile
    internal var readinessNotified: Boolean = false

    /**
     * Allows at most one arbiter run at a time. Cleared by a show, by a Disabled configuration, or
     * by a decision that is still current.
     */
    internal val arbitrating = AtomicBoolean(false)

    /**
     * NONE means no preference; show then takes the primary if it is cached, otherwise CloudX.
     */
    @Volatile
    internal var winner = Side.NONE
    /**
     * Bumped on every show and whenever the mode becomes Disabled. An arbiter callback applies its
     * result only if this still equals the value it captured.
     */
    internal val epoch = AtomicInteger(0)

    /** The last applied `waitForBothAdsCached` value, used to detect it being turned off. */
    @Volatile
    private var waitForBothCached: Boolean = waitForBothAdsCached()

    /**
     * Each sub-provider's listener is replaced so its events come back here tagged with their
     * side.
     */
    init {
        primary.eventsListener = MultiRewardedEventsListener(this, Side.PRIMARY)
        cloudX.eventsListener = MultiRewardedEventsListener(this, Side.CLOUDX)
        // Deferred caching is retried whenever the initialization state notifies its listeners.
        initState.listeners.add(::flushPendingCaching)
    }

    /**
     * Starts any caching that [startCaching] deferred while an SDK could not start yet,
     * then re-checks whether a held ad can be reported as ready.
     */
    private fun flushPendingCaching() {
        // Uses the same monitor as the @Synchronized startCaching, so the deferred flags are set
        // and cleared under one lock.
        synchronized(this) {
            // While disabled, deferred flags stay set and are started by a later flush.
            if (!primaryDisabled) {
                if (primaryCachingDeferred && initState.canStartPrimary) {
                    Log.d(TAG, "flushPendingCaching: starting deferred primary caching")
                    primaryCachingDeferred = false
                    primary.rewardedVideoManager.startCaching()
                }
                if (cloudXCachingDeferred && initState.canStartCloudX) {
                    Log.d(TAG, "flushPendingCaching: starting deferred CloudX caching")
                    cloudXCachingDeferred = false
                    cloudX.startCaching()
                }
            }
        }
        // Runs even when nothing was deferred, so any initialization-state change can release a
        // held ad.
        notifyReadinessOnCloudXRelease()
    }

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        // The primary's info wins; CloudX's is used only when the primary returns null.
        return primary.rewardedVideoManager.getLoadedAdInfo()
            ?: cloudX.rewardedVideoManager.getLoadedAdInfo()
    }

    override fun loaded(): Boolean {
        return canPresent(
            primary.rewardedVideoManager.isLoaded,
            cloudX.rewardedVideoManager.isLoaded
        )
    }

    override fun setConfiguration(mode: TTPRvMode) {
        primaryDisabled = mode is TTPRvMode.Disabled
        Log.d(
            TAG,
            "setConfiguration: mode=${mode::class.java.simpleName} primaryConfiguredDisabled=$primaryDisabled"
        )
        if (primaryDisabled) {
            // Drop the standing winner and invalidate any arbitration in flight.
            winner = Side.NONE
            epoch.incrementAndGet()
            arbitrating.set(false)
        }
        cloudX.rewardedVideoManager.setConfiguration(mode)
        primary.rewardedVideoManager.setConfiguration(mode)
        val waitForBoth = waitForBothAdsCached()
        // True only on a true-to-false change since the previous call.
        val waitReleased = waitForBothCached && !waitForBoth
        waitForBothCached = waitForBoth

        // Turning `waitForBothAdsCached` off releases an ad the hold kept back: report it once.
        if (waitReleased && !readinessNotified && loaded()) {
            readinessNotified = true
            Log.d(
                TAG,
                "notifyReadinessOnConfigRelease: waitForBothAdsCached turned off with a held ad cached — notifying agent"
            )
            eventsListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
        }
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        eventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        primary.rewardListener = listener
        cloudX.rewardListener = listener
    }

    override fun show(location: String) {
        // Cleared first, so the next cached ad may be reported again after this show.
        readinessNotified = false
        val primaryLoaded = primary.rewardedVideoManager.isLoaded
        val cloudXLoaded = cloudX.rewardedVideoManager.isLoaded
        Log.d(
            TAG,
            "show: location=$location primaryLoaded=$primaryLoaded cloudXLoaded=$cloudXLoaded winner=$winner"
        )
        if (!primaryLoaded && !cloudXLoaded) {
            Log.d(TAG, "show: no rewarded ad to show in any mediation")
            return
        }
        // Under the hold, a cached primary alone is refused while CloudX's format is enabled and
        // CloudX has nothing cached.
        if (!canPresent(primaryLoaded, cloudXLoaded)) {
            Log.d(TAG, "show: waitForBothAdsCached hold active — only one mediation is cached, not showing")
            return
        }
        // The standing winner is shown if it holds a cached ad; otherwise whichever side has one.
        val side = when {
            winner == Side.PRIMARY && primaryLoaded -> Side.PRIMARY
            winner == Side.CLOUDX && cloudXLoaded -> Side.CLOUDX
            primaryLoaded -> Side.PRIMARY
            else -> Side.CLOUDX
        }
        if (side != winner) {
            Log.d(TAG, "show: standing winner=$winner is not showable — falling back to $side")
        }
        present(side, location)
    }

    /**
     * Presents [side]'s ad. The other mediation's cached ad, if any, becomes the standing
     * winner for the next show.
     */
    private fun present(side: Side, location: String) {
        Log.d(TAG, "present: $side location=$location")
        presentedSide = side
        lastPresentedSide = side
        val other = if (side == Side.PRIMARY) Side.CLOUDX else Side.PRIMARY
        // Read before the show starts. The other side becomes the winner only if it already has an
        // ad; otherwise the winner is NONE.
        val otherManagerLoaded = if (side == Side.PRIMARY) {
            cloudX.rewardedVideoManager.isLoaded
        } else {
            primary.rewardedVideoManager.isLoaded
        }
        winner = if (otherManagerLoaded) other else Side.NONE
        // A stale arbitration (started before this show) must not later assign a winner
        // over the fresh standby.
        epoch.incrementAndGet()
        arbitrating.set(false)
        Log.d(TAG, "present: winner after the show is $winner")
        when (side) {
            Side.PRIMARY -> primary.show(location)
            Side.CLOUDX -> cloudX.show(location)
            Side.NONE -> Log.d(TAG, "present: NONE — nothing to show")
        }
    }

    /**
     * Whether an ad may be shown. While `waitForBothAdsCached` is on and CloudX is still in
     * play, the primary must be cached and, if the CloudX format is enabled, CloudX as well.
     * Otherwise any cached ad is enough.
     */
    fun canPresent(primaryLoaded: Boolean, cloudXLoaded: Boolean): Boolean {
        // Example with the hold on and CloudX in play: (true,false) is refused while the format is
        // enabled, and (false,true) is always refused. Only the primary being cached releases it.
        if (waitForBothAdsCached() && awaitingCaching()) {
            return primaryLoaded && (cloudXLoaded || !cloudXFormatEnabled())
        }
        return primaryLoaded || cloudXLoaded
    }

    /**
     * Whether CloudX is still in play: either the primary is enabled while CloudX can
     * neither start nor has failed yet, or CloudX can start.
     */
    private fun awaitingCaching(): Boolean = when {
        // A CloudX that has neither started nor failed still counts as pending while the primary
        // is enabled. After CloudX fails and cannot start, it is out of play.
        initState.primaryEnabled && !initState.canStartCloudX && !initState.cloudXFailed -> true
        initState.canStartCloudX -> true
        else -> false
    }

    /**
     * With `waitForBothAdsCached` on, notifies the agent once that an ad is ready when CloudX
     * is out of play (or its format is disabled) and an ad is loaded.
     */
    fun notifyReadinessOnCloudXRelease() {
        if (cloudXReleaseNotified) return
        if (readinessNotified) return
        if (!waitForBothAdsCached()) return
        val cloudXOutOfPlay = !awaitingCaching() || !cloudXFormatEnabled()
        if (!cloudXOutOfPlay) return
        if (!loaded()) return
        cloudXReleaseNotified = true
        readinessNotified = true
        Log.d(TAG, "notifyReadinessOnCloudXRelease: CloudX out of play with a held primary ad — notifying agent")
        eventsListener?.onAdLoaded(getLoadedAdInfo()?.networkName)
    }

    @Synchronized
    override fun startCaching() {
        if (primaryDisabled) {
            Log.d(TAG, "startCaching: primary mediation disabled by configuration — skipping both mediations")
            return
        }
        Log.d(
            TAG,
            "startCaching: canStartPrimary=${initState.canStartPrimary} canStartCloudX=${initState.canStartCloudX}"
        )
        // Start primary caching only when it can start; otherwise defer it
        // (see [flushPendingCaching]).
        if (initState.canStartPrimary) {
            primary.rewardedVideoManager.startCaching()
        } else {
            Log.d(TAG, "startCaching: primary init not ready — caching deferred")
            primaryCachingDeferred = true
        }
        // CloudX caching likewise waits until CloudX can start.
        if (initState.canStartCloudX) {
            cloudX.startCaching()
        } else {
            Log.d(TAG, "startCaching: CloudX init not ready — caching deferred")
            cloudXCachingDeferred = true
        }
    }

    @Synchronized
    fun onSideLoaded(side: Side) {
        // Any side other than PRIMARY, NONE included, checks the primary's cache.
        val otherLoaded = when (side) {
            Side.PRIMARY -> cloudX.rewardedVideoManager.isLoaded
            else -> primary.rewardedVideoManager.isLoaded
        }
        // With only one side cached, that side wins without calling the arbiter.
        if (!otherLoaded) {
            Log.d(TAG, "onSideLoaded: $side is the only mediation with a cached ad — winner=$side")
            winner = side
            return
        }
        // A load that arrives while an arbitration is running is dropped; the running decision
        // stands.
        if (!arbitrating.compareAndSet(false, true)) {
            Log.d(TAG, "onSideLoaded: arbitration already in flight — not starting another")
            return
        }
        // Captured before the call because the callback may complete after a show or a
        // configuration change.
        val gen = epoch.get()
        Log.d(TAG, "onSideLoaded: both mediations loaded — running arbiter (epoch=$gen)")
        arbiter.decideTwoLoaded(
            TTPAdType.REWARDED_ADS,
            primary.rewardedVideoManager.getLoadedAdInfo(),
            cloudX.rewardedVideoManager.getLoadedAdInfo()
        ) { decided ->
            if (gen != epoch.get()) {
                // A show or a configuration change happened while the arbiter was running:
                // this decision is about ads that no longer stand.
                Log.d(TAG, "onSideLoaded: arbiter decided $decided for a pair that is gone — ignored")
                // The flag is left alone here: the code that bumped the epoch already cleared it,
                // and clearing it now could release a newer run's claim.
                return@decideTwoLoaded
            }
            arbitrating.set(false)
            Log.d(TAG, "onSideLoaded: arbiter winner=$decided")
            winner = decided
        }
    }

    companion object {
        private const val TAG = "TTPMultiRewardedAdsProvider"
    }
}
