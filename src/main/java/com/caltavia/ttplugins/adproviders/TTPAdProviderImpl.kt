/*
 * Builds and coordinates the ad layer: on construction it resolves services from the service map,
 * creates rewarded and interstitial providers (wrapped in Multi* composites that share one
 * ArbiterRunner and one InitState when a configured CloudX manager exists and the primary platform
 * string is "admob"), plus app-open and banner providers. Mediation starts through initMediation,
 * which is gated on known consent and on remote config readiness. Remote config may first fetch
 * dynamic-floor ad unit configurations. Primary and CloudX mediation then initialise in parallel
 * and report into the shared InitState, whose listeners notify registered TTPMediationListeners
 * once. The remaining public methods turn ad lifecycle data into analytics events.
 */
package com.caltavia.ttplugins.adproviders

import android.content.Context
import android.util.Log
import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollector
import com.caltavia.ttplugins.adproviders.appopen.AppOpenProviderImpl
import com.caltavia.ttplugins.adproviders.banners.BannerAdProvider
import com.caltavia.ttplugins.adproviders.interstitials.CloudXInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.InterstitialAdProvider
import com.caltavia.ttplugins.adproviders.interstitials.MultiInterstitialsProvider
import com.caltavia.ttplugins.adproviders.rewarded.AdmobRewardedAdsProvider
import com.caltavia.ttplugins.adproviders.rewarded.CloudXRewardedAdsProvider
import com.caltavia.ttplugins.adproviders.rewarded.MultiRewardedAdsProvider
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * Implements the service, the ad-provider interface and the remote config listener; the
 * constructor does all wiring and ends by attempting mediation start-up.
 */
class TTPAdProviderImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) :
    TTPService, TTPAdProvider, RemoteConfig.Listener {

    companion object {
        /**
         * Log tag for this class's own messages; the init-state callbacks log under a separate
         * literal tag.
         */
        private const val TAG = "TTPAdProviders"
        private const val GLOBAL_CONFIG_TEST_DEVICES = "testDevices"

        /**
         * Compared against mAdsManager.adPlatform to decide whether CloudX coordination may
         * activate.
         */
        private const val ADMOB_AD_PLATFORM = "admob"

        /**
         * Formats a revenue value for the debug ad show event.
         */
        fun formatRevenue(revenue: Double): String = revenue.toString()
    }

    /**
     * Filled once from the global config's "testDevices" array and passed to the mediation config
     * on every consent application.
     */
    private val mTestDevices = ArrayList<String>()
    private val mPrivacySettings: PrivacySettings?
    private var mConsentData: TTPConsentData = TTPConsentData(HashMap<String, Any>())
    /**
     * Starts UNKNOWN, so the first setConsent call always passes the change check and forwards
     * consent; afterwards holds YES or NO from the last forwarded data.
     */
    private var mConsentMode: ConsentMode = ConsentMode.UNKNOWN
    private var mAppInfo: TTPAppInfo
    private var mAnalytics: Analytics?
    private val sessionMgr: TTPSessionMgr
    private val mConnectivityManager: TTPConnectivityManager
    private var mServiceMap: TTPServiceManager.ServiceMap
    /**
     * Listeners added through register; de-duplicated by equals and notified only by
     * notifyMediationInitListeners.
     */
    private val mMediationInitListeners = ArrayList<TTPMediationListener>()

    private val localStorage : TTPLocalStorage?

    /**
     * CloudX composition state. All of this is `null`/false/default when coordination is inactive
     * (no manager, not configured, or primary not admob) — in which case the ad-provider fields
     * below are wired to the primary-only providers.
     */
    private var cloudXAdsManager: TTPCloudXAdsManager? = null
    /**
     * Set only when coordination is active; initCloudXMediation returns at once while this is
     * null.
     */
    private var cloudXMediationProvider: TTPMediationProvider? = null
    /**
     * Null when coordination is inactive, so setConsent's safe call forwards consent to the
     * primary only.
     */
    private var cloudXForwardConsent: TTPForwardConsent? = null

    /** Current dynamic-mode ad unit configurations.
     *  Null means no dynamic configuration has been fetched for the ad type. */
    override var interAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null
    /**
     * Assigned by fetchDynamicAdUnits and read by makeDynamicCoordinator to size the coordinator.
     */
    override var rvAdUnitConfig: TTPDynamicModeAdUnitConfiguration? = null

    /**
     * Set before the init call, so re-entrant initMediation calls (consent updates, remote config)
     * never re-invoke primary initialisation.
     */
    @Volatile private var primaryInitStarted = false
    /**
     * Same one-shot guard as primaryInitStarted, for the CloudX mediation provider.
     */
    @Volatile private var cloudXInitStarted = false
    /**
     * Makes notifyMediationInitListeners fire at most once, even though both init callbacks invoke
     * it.
     */
    @Volatile private var mediationListenersNotified = false
    /**
     * Shared with the Multi* composite providers; both init callbacks mark their flags here and
     * then run every callback in its listeners list.
     */
    private var mediationInitState: InitState

    /**
     * Created in init from the service map; passed to both coordinator factories and told about
     * floor ad unit counts.
     */
    override val collector: AdHistoryCollector

    /**
     * Ad Provider.
     */
    private var mAdsManager: TTPAdsManager

    /**
     * Mediations.
     */
    private var mMediationProvider: TTPMediationProvider
    /**
     * Primary consent sink, always called by setConsent; the CloudX sink is called in addition
     * when present.
     */
    private var mForwardConsent: TTPForwardConsent
    /**
     * Either the primary provider itself or a composite wrapping it, chosen once in init.
     */
    override var rewardedAdsProvider: TTPRewardedAdsProvider? = null
    override var interstitialAdsProvider: TTPInterstitialsProvider? = null

    /**
     * Gate for initMediation; true at once unless the platform is "max" with an enabled remote
     * config, in which case onRemoteConfigReady sets it.
     */
    private var isRemoteConfigReady = false

    private var mAppOpenProvider : AppOpenProviderImpl

    private var mBannersProvider : BannerAdProvider

    /**
     * Returns a revenue callback only when coordination is active and a manager exists, otherwise
     * null. The lambda reads mAdsManager.adPlatform when invoked, deriving the bid type from it,
     * and forwards the ad source name and ILRD data with the given ad type.
     */
    private fun cloudXRevenueReporter(
        cloudXManager: TTPCloudXAdsManager?,
        cloudXActive: Boolean,
        adType: TTPAdType
    ): ((ad: TTPAd, ilrdData: TTPILRDData) -> Unit)? =
        if (cloudXActive && cloudXManager != null) {
            { ad, ilrdData ->
                cloudXManager.reportPrimaryRevenue(
                    adType, mAdsManager.adPlatform,
                    TTPArbiterBidType.fromAdPlatform(mAdsManager.adPlatform),
                    ad.adSourceName, ilrdData
                )
            }
        } else null

    /**
     * Field order matters: services are resolved first, then providers (which receive this), then
     * listeners, and initMediation runs last so every field it touches is assigned.
     */
    init {
        // Nullable: without privacy settings, consent does not block initMediation and
        // setGlobalConsentFlags uses an empty map.
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java)
        /**
         * Initialize app info and analytics from service map
         */
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)!!
        mAnalytics = serviceMap.getService(Analytics::class.java)
        sessionMgr = serviceMap.getService(TTPSessionMgr::class.java)!!
        mConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)!!

        /**
         * Initialize vars from service map
         */
        mServiceMap = serviceMap
        // Built from the stored map, so it sees the same services as the rest of this class.
        collector = AdHistoryCollector(mServiceMap)

        Log.d(TAG, "AdProvider starts.")

        // Required; the non-null assertion throws during construction if the service map lacks an
        // ads manager.
        mAdsManager = serviceMap.getService(TTPAdsManager::class.java)!!
        localStorage = serviceMap.getService(TTPLocalStorage::class.java)

        // Primary mediation and consent sinks come from the ads manager and are used whether or
        // not coordination is active.
        mMediationProvider = mAdsManager.getMediationProvider()
        mForwardConsent = mAdsManager.getForwardConsent()

        // Resolve the CloudX manager from the ServiceMap up front — used both to decide whether
        // coordination wraps the primary providers, and (below) as a revenue sink for primary ads.
        val cloudXManager = serviceMap.getService<TTPCloudXAdsManager?>(TTPCloudXAdsManager::class.java)

        // Coordination only activates when the primary ad platform is AdMob.
        val cloudXExpected = cloudXManager != null && cloudXManager.isConfigured() &&
            mAdsManager.adPlatform == ADMOB_AD_PLATFORM
        // cloudXExpected is true only when all three checks pass, e.g. a configured manager with
        // platform "max" gives false and primary-only providers.
        mediationInitState = InitState(cloudXExpected)
        // First listener on the shared state; every init callback therefore attempts the one-shot
        // external notification.
        mediationInitState.listeners.add { notifyMediationInitListeners() }

        // Primary providers — always created. When coordination is active they're wrapped
        // by composites below; otherwise they're used directly.
        val primaryRewarded = AdmobRewardedAdsProvider(
            mServiceMap, this,
            cloudXRevenueReporter(cloudXManager, cloudXExpected, TTPAdType.REWARDED_ADS)
        )
        // Primary providers get a revenue reporter only when coordination is active; otherwise the
        // argument is null.
        val primaryInter = InterstitialAdProvider(
            mServiceMap, this,
            cloudXRevenueReporter(cloudXManager, cloudXExpected, TTPAdType.INTERSTITIALS)
        )

        // Inside this branch the smart cast makes cloudXManager non-null, so its mediation
        // provider and consent sink can be stored directly.
        if (cloudXExpected) {
            Log.d(TAG, "CloudX coordination active — creating composite providers")
            cloudXAdsManager = cloudXManager
            cloudXMediationProvider = cloudXManager.mediationProvider
            cloudXForwardConsent = cloudXManager.forwardConsent

            // Arbiter shared by the rewarded and interstitial composite providers.
            val arbiter = ArbiterRunner(
                cloudXAdsManager = cloudXManager,
                primaryPlatformName = mAdsManager.adPlatform,
                primaryBidType = TTPArbiterBidType.fromAdPlatform(mAdsManager.adPlatform)
            )

            val cloudXRewarded = CloudXRewardedAdsProvider(
                mServiceMap, this, cloudXManager
            )
            // The composite receives primary, CloudX, the shared init state and arbiter, plus
            // lambdas evaluated on demand, so the format-enabled check reflects the manager's
            // state at call time.
            rewardedAdsProvider = MultiRewardedAdsProvider(
                primary = primaryRewarded,
                cloudX = cloudXRewarded,
                initState = mediationInitState,
                arbiter = arbiter,
                waitForBothAdsCached = { cloudXManager.waitForBothAdsCached() },
                cloudXFormatEnabled = { cloudXManager.isAdTypeEnabled(TTPAdType.REWARDED_ADS) }
            )
            // Mirrors the rewarded wiring for interstitials, sharing the same arbiter and init
            // state.
            val cloudXInter = CloudXInterstitialsProvider(
                mServiceMap, this, cloudXManager
            )
            interstitialAdsProvider = MultiInterstitialsProvider(
                primary = primaryInter,
                cloudX = cloudXInter,
                initState = mediationInitState,
                arbiter = arbiter,
                waitForBothAdsCached = { cloudXManager.waitForBothAdsCached() },
                cloudXFormatEnabled = { cloudXManager.isAdTypeEnabled(TTPAdType.INTERSTITIALS) }
            )
        } else {
            // Coordination inactive: expose the primary-only providers directly.
            Log.d(TAG, "CloudX coordination inactive — primary-only providers " +
                "(cloudXManagerPresent=${cloudXManager != null} " +
                "cloudXConfigured=${cloudXManager?.isConfigured() == true} " +
                "primaryPlatform=${mAdsManager.adPlatform})")
            // Without coordination the Multi* composites are never created and callers talk to the
            // primary providers directly.
            rewardedAdsProvider = primaryRewarded
            interstitialAdsProvider = primaryInter
        }

        // Every consent update retries initMediation; the started flags keep repeated updates from
        // re-initialising, though consent flags are re-applied each time.
        mPrivacySettings?.addListener(PrivacySettings.Listener {
            Log.d(TAG, "onConsentUpdate")
            initMediation()
        })

        // ad platform is Max, keep remote config.
        val isMaxPlatform = mAdsManager.getAdPlatform() == "max"
        // Only the "max" platform waits for remote config; any other platform is ready
        // immediately.
        if (isMaxPlatform) {
            // isRemoteConfigReady will change to true after fetching remote config and parsing it.
            val remoteConfig = serviceMap.getService<RemoteConfig?>(RemoteConfig::class.java)
            // A missing or disabled remote config cannot deliver onRemoteConfigReady, so readiness
            // is granted here instead of waiting forever.
            if (remoteConfig == null || !remoteConfig.isEnabled()) {
                isRemoteConfigReady = true
            } else {
                remoteConfig.addListener(this)
            }
        } else {
            isRemoteConfigReady = true
        }

        /**
         * Set test device from global config.
         */
        try {
            // Absent config or array adds nothing; if reading throws JSONException, entries added
            // before the failure stay and the rest are skipped.
            globalConfig?.optJSONArray(GLOBAL_CONFIG_TEST_DEVICES)?.let {
                for (i in 0 until it.length()) {
                    mTestDevices.add(it.getString(i))
                }
            }
        } catch (ignored: JSONException) {
        }

        mAppOpenProvider = AppOpenProviderImpl(serviceMap, this)

        // App-open and banner providers receive this and the service map; the constructor's
        // initMediation call that follows is the first start-up attempt.
        mBannersProvider = BannerAdProvider(serviceMap, this)

        /**
         * Call to initialize mediations.
         */
        initMediation()
    }

    /**
     * Returns true when [consentGiven] differs from the stored consent.
     */
    private fun consentChanged(consentGiven: ConsentMode): Boolean =
        consentGiven == ConsentMode.UNKNOWN ||
            (consentGiven == ConsentMode.YES && !mConsentData.gotConsent()) ||
            (consentGiven == ConsentMode.NO && mConsentData.gotConsent())

    /**
     * Fetches ad units from the algorithm response by delegating to [DynamicModeAdUnitFetcher].
     */
    private suspend fun fetchAdUnitConfig(algorithmPath: String?): TTPDynamicModeAdUnitConfiguration? {
        // A null or empty path returns null without any request, so callers treat "no path" like a
        // failed fetch.
        if (algorithmPath.isNullOrEmpty()) return null
        val activity = mAppInfo.getActivity()
        // Bridges the listener to a suspend call; each branch resumes only while the continuation
        // is active, so a callback after cancellation or a second callback does not resume twice
        // and throw.
        return suspendCancellableCoroutine { continuation ->
            DynamicModeAdUnitFetcher.fetchAdUnits(
                activity,
                algorithmPath,
                object : UpaApi.AdUnitConfigListener {
                    override fun onSuccess(config: TTPDynamicModeAdUnitConfiguration) {
                        if (continuation.isActive) continuation.resume(config)
                    }
                    // Failure is logged and mapped to null, so this function never throws on fetch
                    // errors.
                    override fun onFailure(error: sg.alsekai.upa.UPAException) {
                        Log.e(TAG, "fetchAdUnitConfig: Error: ${error.message}")
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
            )
        }
    }

    /**
     * Runs on the main dispatcher, fetching the interstitial config and then the rewarded config
     * one after the other.
     */
    private fun fetchDynamicFloorAdUnits(
        interAlgoPath: String?,
        rvAlgoPath: String?,
        completion: (List<String>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val interDefault = fetchAdUnitConfig(interAlgoPath)
            val rvDefault = fetchAdUnitConfig(rvAlgoPath)

            // Collects each fetched config's B2B default ad unit; e.g. only the interstitial
            // config with one set gives a one-element list, neither gives an empty list, and
            // completion is still invoked.
            val disableB2BAdUnits = ArrayList<String>()
            interDefault?.b2bDefaultAdUnit?.let { disableB2BAdUnits.add(it) }
            rvDefault?.b2bDefaultAdUnit?.let { disableB2BAdUnits.add(it) }
            completion(disableB2BAdUnits)
        }
    }

    /**
     * Shadows the field with a local so the smart cast is stable; returns when coordination is
     * inactive.
     */
    private fun initCloudXMediation() {
        val cloudXMediationProvider = cloudXMediationProvider ?: return
        if (cloudXInitStarted) {
            Log.d(TAG, "initCloudXMediation:init already started — not re-invoking")
            return
        }
        Log.d(TAG, "initCloudXMediation:initializing CloudX in parallel")
        cloudXInitStarted = true
        // Success sets cloudXInitiated and failure sets cloudXFailed; a repeat success, or a
        // failure after either flag is set, returns early, so listeners run once per resolved
        // outcome.
        cloudXMediationProvider.initializeMediation { success ->
            Log.d(TAG, "initCloudXMediation:init callback success=$success")
            val state = mediationInitState
            if (success) {
                if (state.cloudXInitiated) {
                    Log.d("TTPMediationInitState", "onCloudXInit: already initiated — ignoring duplicate success")
                    return@initializeMediation
                }
                state.cloudXInitiated = true
            } else {
                if (state.cloudXFailed || state.cloudXInitiated) {
                    Log.d("TTPMediationInitState", "onCloudXInit: already resolved (initiated=${state.cloudXInitiated} failed=${state.cloudXFailed}) — ignoring")
                    return@initializeMediation
                }
                state.cloudXFailed = true
            }
            Log.d("TTPMediationInitState",
                "onCloudXInit: success=$success — CloudX resolved " +
                "(primaryInitiated=${state.primaryInitiated} canStartPrimaryCaching=${state.primaryInitiated} " +
                "canStartCloudXCaching=${state.cloudXInitiated})")
            Log.d("TTPMediationInitState", "notifyChanged: notifying ${state.listeners.size} listener(s)")
            // Runs every InitState listener, including the one-shot external notifier and anything
            // the composites may have registered.
            state.listeners.forEach { it.invoke() }
        }
    }

    /**
     * Reached from the constructor, the consent listener and onRemoteConfigReady; it proceeds only
     * once consent is known and remote config is ready.
     */
    private fun initMediation() {
        Log.d(TAG, "initMediation:")

        if (mPrivacySettings != null) {
            // With privacy settings present and consent still UNKNOWN, nothing starts; the consent
            // listener retries later.
            if (mPrivacySettings.consent == ConsentType.UNKNOWN) {
                Log.d(TAG, "initMediation:consent is unknown")
                return
            }
        }
        if (!isRemoteConfigReady) {
            Log.d(TAG, "initAdmob:remote config is not ready")
            return
        }

        // Consent flags are applied before either mediation initialises, so both start with
        // current consent.
        setGlobalConsentFlags()

        // Initialize primary first, then CloudX in parallel when active.
        initPrimaryMediation()
        // Does not wait for the primary callback; both inits are in flight together when
        // coordination is active.
        initCloudXMediation()
    }
    /**
     * One-shot: after the first call the flag stays true, and later calls only log.
     */
    private fun initPrimaryMediation() {
        if (primaryInitStarted) {
            Log.d(TAG, "initPrimaryMediation:init already started — not re-invoking")
            return
        }
        primaryInitStarted = true
        // The callback marks primaryInitiated once and ignores duplicates, then runs every
        // InitState listener.
        mMediationProvider.initializeMediation {
            val state = mediationInitState
            if (state.primaryInitiated) {
                Log.d("TTPMediationInitState", "onPrimaryInit: already initiated — ignoring duplicate")
                return@initializeMediation
            }
            state.primaryInitiated = true

            Log.d("TTPMediationInitState",
                "onPrimaryInit: primary mediation initiated (cloudXExpected=${state.cloudXExpected} " +
                    "cloudXResolved=${!state.cloudXExpected || state.cloudXInitiated || state.cloudXFailed} " +
                    "canStartPrimaryCaching=${state.primaryInitiated})")

            Log.d("TTPMediationInitState", "notifyChanged: notifying ${state.listeners.size} listener(s)")
            state.listeners.forEach { it.invoke() }
        }
    }

    /**
     * Notifies registered [TTPMediationListener]s once, as soon as the first mediation
     * (primary or CloudX) is initialized.
     */
    private fun notifyMediationInitListeners() {
        // Fires when the first of the two mediations is up; e.g. CloudX succeeding before primary
        // notifies listeners then, and the later primary callback returns at the flag check.
        // Listeners registered afterwards are not called from here.
        if (mediationListenersNotified) return
        val state = mediationInitState
        val ready = state.primaryInitiated || state.cloudXInitiated
        if (!ready) return
        mediationListenersNotified = true
        Log.d(TAG, "notifyMediationInitListeners: first mediation up — notifying ${mMediationInitListeners.size} listener(s)")
        mMediationInitListeners.forEach { it.onMediationInit() }
    }

    /**
     * Sends one timing event per ad type for the install's lifetime, using persisted flags; the
     * flag is set before sending, so a failed send is not retried.
     */
    private fun sendEventAtFirstSuccessLoadTiming(adType : TTPAdType) {
        if (adType == TTPAdType.INTERSTITIALS) {
            val shouldSendTheEvent = localStorage?.getBoolean("inter_first_load_timing_event_flag",false) == false // not sent when there is no local storage
            localStorage?.setBoolean("inter_first_load_timing_event_flag",true) // mark it as true, so we won't send the event again
            if (shouldSendTheEvent) {
                // Missing stopwatch entries become -1 in the event; MediationInit is read as
                // finished while the per-type setup stopwatch is stopped here.
                val timestampMediationInit: Long = Stopwatch.getStopwatchInstance().getFinished("MediationInit")?.inMillis() ?: -1
                val timestampTTPSetupToFirstInter: Long = Stopwatch.getStopwatchInstance().stop("TTPSetupToFirstInter")?.inMillis() ?: -1
                try {
                    val params = JSONObject()
                    params.put("mediationInitTime", timestampMediationInit)
                    params.put("ttpSetupTimeToFirstLoadAdOfThisType",timestampTTPSetupToFirstInter)
                    mAnalytics?.logEvent(2L, "interstitialAdTiming", params, false, true)
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }
        }
        // Same flow as the interstitial branch, with its own persisted flag, stopwatch name and
        // event name.
        if (adType == TTPAdType.REWARDED_ADS) {
            val shouldSendTheEvent = localStorage?.getBoolean("rv_first_load_timing_event_flag",false) == false // not sent when there is no local storage
            localStorage?.setBoolean("rv_first_load_timing_event_flag",true) // mark it as true, so we won't send the event again
            if (shouldSendTheEvent) {
                val timestampMediationInit: Long = Stopwatch.getStopwatchInstance().getFinished("MediationInit")?.inMillis() ?: -1
                val timestampTTPSetupToFirstRv: Long = Stopwatch.getStopwatchInstance().stop("TTPSetupToFirstRv")?.inMillis() ?: -1
                try {
                    val params = JSONObject()
                    params.put("mediationInitTime", timestampMediationInit)
                    params.put("ttpSetupTimeToFirstLoadAdOfThisType",timestampTTPSetupToFirstRv)
                    mAnalytics?.logEvent(2L, "rvAdTiming", params, false, true)
                } catch (e: Exception) {
                    Log.e(TAG, e.message ?: "")
                }
            }
        }
    }

    /**
     * Sets the user's consent status.
     * @param context The calling context.
     * @param consentData The consent data.
     * @param testDevices Test device ids.
     */
    private fun setConsent(
        context : Context,
        consentData: TTPConsentData,
        testDevices : List<String>) {
        // The new data is stored and the mediation config (child-directed, under-age, test
        // devices) is applied on every call, before the change check.
        mConsentData = consentData
        Log.d(TAG, "setConsent = ${mConsentData.gotConsent()}, $mConsentMode")
        setMobileAdsConfig(
            consentData.tagForChildDirectedTreatment(),
            consentData.isUA(),
            testDevices
        )
        synchronized(this) {
            // The check uses the previous mode against the already-stored new data: UNKNOWN always
            // proceeds; YES proceeds only if the new data lacks consent; NO only if it now has
            // consent. E.g. mode YES with consent still given returns here without forwarding.
            if (!consentChanged(mConsentMode)) {
                Log.d(TAG, "setConsent No need to set consent - consent has not changed.")
                return
            }
            // Inside the same lock as the check, so the mode update and its test are atomic with
            // respect to other setConsent calls.
            mConsentMode = if (consentData.gotConsent()) ConsentMode.YES else ConsentMode.NO
        }
        if (consentData.isUA()) {
            Log.v(TAG, "addExtrasToRequest tag_for_under_age_of_consent - YES")
        }
        Log.v(TAG, "addExtrasToRequest tagForChildDirectedTreatment " + if (consentData.tagForChildDirectedTreatment()) "YES" else "NO")

        // Forward to primary mediation and, when CloudX coordination is active, to CloudX.
        mForwardConsent.setConsent(context, consentData)
        // Null when coordination is inactive; then only the primary receives consent.
        cloudXForwardConsent?.setConsent(context, consentData)

    }

    /**
     * Builds consent data from the privacy settings and applies it.
     */
    private fun setGlobalConsentFlags(){
        // Without privacy settings an empty map is used, producing consent data built from no
        // entries.
        val privacyMap = mPrivacySettings?.getPrivacyMap() ?: HashMap<String, Any>()
        val hasConsent = TTPConsentData(privacyMap)
        setConsent(mAppInfo.getActivity(), hasConsent, mTestDevices)
    }

    /*
     * Sets the mediation's global configuration.
     * @param tagForChildDirectedTreatment Tag.
     * @param tagForUnderAgeOfConsent Tag.
     */
    private fun setMobileAdsConfig(
        tagForChildDirectedTreatment : Boolean,
        tagForUnderAgeOfConsent : Boolean,
        testDevices: List<String>
    ) {
        // Passes the flags and test device list straight to the primary mediation provider only;
        // CloudX is not configured here.
        mMediationProvider.setMobileAsConfig(
            tagForChildDirectedTreatment,
            tagForUnderAgeOfConsent,
            testDevices
        )
    }

    //////////////////////////////////////////////////////////////
    /// AdProvider Impl
    //////////////////////////////////////////////////////////////

    override fun canCacheWithoutInternet() : Boolean {
        // Both capability queries delegate to the ads manager.
        return mAdsManager.canCacheWithoutInternet()
    }

    override fun shouldCacheOnShow() : Boolean {
        return mAdsManager.shouldCacheOnShow()
    }

    /**
     * Runs on the main dispatcher; the callback is always invoked, with false for a missing config
     * or empty default units and true after storing a usable config.
     */
    override fun fetchDynamicAdUnits(
        adType: TTPAdType,
        algorithmPath: String,
        callback: TTPAdProvider.DynamicAdUnitsCallback
    ) {
        Log.d(TAG, "fetchDynamicAdUnits: adType=$adType algorithmPath=$algorithmPath")
        CoroutineScope(Dispatchers.Main).launch {
            val config = fetchAdUnitConfig(algorithmPath)
            // Sampled after the fetch completes, so mediation that finished during the fetch
            // receives the units immediately.
            val mediationInit = isMediationInitiated()

            // A failed fetch leaves any previously stored config for this ad type untouched.
            if (config == null) {
                Log.w(TAG, "fetchDynamicAdUnits: config is null, calling onSuccess(false)")
                callback.onSuccess(false)
                return@launch
            }

            // Empty default units clear the stored config for interstitials or rewarded; other ad
            // types are left alone.
            if (config.defaultAdUnits.isNullOrEmpty()) {
                Log.w(TAG, "fetchDynamicAdUnits: no ad units found in config, calling onSuccess(false)")
                if (adType == TTPAdType.INTERSTITIALS) interAdUnitConfig = null
                else if (adType == TTPAdType.REWARDED_ADS) rvAdUnitConfig = null
                callback.onSuccess(false)
                return@launch
            }

            val units = config.floorAdUnits ?: emptyList()
            // Null or empty floor units count as one, e.g. null gives 0 and then 1 for logging and
            // the collector.
            val numUnits = units.size.coerceAtLeast(1)
            Log.d(TAG, "fetchDynamicAdUnits: success!! units=${numUnits} (algoPath=${algorithmPath}) mediationInit=${mediationInit}")

            if (adType == TTPAdType.INTERSTITIALS) {
                interAdUnitConfig = config
            } else if (adType == TTPAdType.REWARDED_ADS) {
                rvAdUnitConfig = config
            }
            // Before mediation is up only the stored config changes; pushing units into the
            // provider happens here only when mediation is already initiated.
            if (mediationInit) {
                val units = config.defaultAdUnits?.toMutableList() ?: mutableListOf()
                val b2b = config.b2bDefaultAdUnit
                // Drop the trailing default ad unit when no B2B ad unit is set.
                if (b2b.isNullOrEmpty()) {
                    // E.g. defaults [a, b, c] with no B2B unit send [a, b] to the provider; with a
                    // B2B unit all three are sent.
                    if (units.isNotEmpty()) units.removeAt(units.lastIndex)
                }
                mMediationProvider.setCacheAdUnits(adType, units)
            }
            // Runs whether or not mediation was initiated, so the collector always sees the new
            // floor unit count.
            collector.processFloorAdUnitsChanged(adType, numUnits)
            Log.d(TAG, "fetchDynamicAdUnits: calling onSuccess(true)")
            callback.onSuccess(true)
        }
    }

    override fun getAppOpenProvider(): TTPAppOpenProvider {
        return mAppOpenProvider
    }

    override fun getBannersAdProvider(): TTPBannersAdProvider {
        return mBannersProvider
    }

    override fun getServiceVersion(): String = TTPUtils.parseServiceVersion("BuildConfig.VERSION_NAME_ADPROVIDERS")

    override fun isMediationInitiated(): Boolean {
        val state = mediationInitState
        // True once either mediation has initiated; a CloudX failure does not count.
        return state.primaryInitiated || state.cloudXInitiated
    }

    override fun makeDynamicCoordinator(configuration: TTPFloorAdjustedConfiguration): TTPDynamicModeCoordinator {
        // Rewarded uses the rewarded config; every other ad type uses the interstitial config.
        val config = if (configuration.adType == TTPAdType.REWARDED_ADS) rvAdUnitConfig else interAdUnitConfig
        val units = config?.floorAdUnits
        val numUnits = if (config != null && units != null) units.size else 1
        // At least one unit: a null config or null list gives 1 and an empty list gives 0, raised
        // to 1; three floor units give 3.
        val safeUnits = maxOf(1, numUnits)
        return DynamicModeCoordinatorImpl(
            mServiceMap,
            configuration,
            collector,
            mAppInfo.getActivity(),
            safeUnits
        )
    }
    /**
     * Unlike the dynamic coordinator, this one takes no unit count.
     */
    override fun makeIterator(configuration: TTPFloorAdjustedConfiguration): TTPFloorAdjustedCoordinator {
        return FloorAdjustedCoordinatorImpl(
            mServiceMap,
            configuration,
            collector,
            mAppInfo.getActivity()
        )
    }

    //////////////////////////////////////////////////////////////
    /// RemoteConfig Callbacks.
    //////////////////////////////////////////////////////////////

    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady")
        // Once ready, further callbacks are ignored; this also covers platforms that were ready
        // from construction.
        if (isRemoteConfigReady) return

        // Extract algorithm filenames provided by remote config for dynamic modes
        val interAlgoPath = parameters?.takeIf { it.optString("interMode") == "dynamic" }
            ?.optString("fileConfig_dynamicFloor_inter.js")?.takeIf { it.isNotEmpty() }
        // A path is kept only when its mode is exactly "dynamic" and the file key is non-empty;
        // e.g. rvMode "dynamic" with an empty file value yields null.
        val rvAlgoPath = parameters?.takeIf { it.optString("rvMode") == "dynamic" }
            ?.optString("fileConfig_dynamicFloor_rv.js")?.takeIf { it.isNotEmpty() }

        // Fast path: no dynamic algorithms requested from RemoteConfig -> proceed immediately
        if (interAlgoPath == null && rvAlgoPath == null) {
            // With neither path present, readiness and mediation start happen synchronously in
            // this callback.
            isRemoteConfigReady = true
            initMediation()
            return
        }

        // Readiness is granted only after both fetches finish, and the B2B disable list is set on
        // the provider before initMediation, so the primary initialises with it.
        fetchDynamicFloorAdUnits(interAlgoPath, rvAlgoPath) { disableB2BAdUnits ->
            isRemoteConfigReady = true
            // Apply the disable-B2B configuration to the mediation provider
            mMediationProvider.setDisableB2BAdUnits(disableB2BAdUnits)
            initMediation()
        }
    }

    // Analytics

    /**
     * Register to mediation init.
     */
    override fun register(mediationListener: TTPMediationListener) {
        // Duplicates by equals are ignored, so a listener is kept once.
        if (!mMediationInitListeners.contains(mediationListener)) {
            mMediationInitListeners.add(mediationListener)
        }
    }

    /**
     * A null adapter list sends the empty variant of the loaded-info event; otherwise each adapter
     * pair is reported.
     */
    fun sendAdLoadedInfo(
        adType: TTPAdType,
        adapterResponseInfoList: List<android.util.Pair<String?, Long>>?,
        adUnitId: String?
    ) {
        if (adapterResponseInfoList == null) {
            TTPUtils.sendEmptyAdLoadedInfo(TTPAdProviderUtils.adShowAdType(adType), mAnalytics, adUnitId)
        } else {
            TTPUtils.sendAdLoadedInfo(TTPAdProviderUtils.adShowAdType(adType), adapterResponseInfoList, mAnalytics, adUnitId)
        }
    }

    /**
     * Called for both ready and not-ready outcomes; the first-load timing check runs on every
     * call, whatever isReady is.
     */
    fun sendAdReadyEvent(
        isReady: Boolean,
        adNetwork : String,
        adType : TTPAdType,
        ad: TTPAd,
        adRevenue: Double?,
        cacheErrorMessage : String? = null,
        adUnitId : String? = null,
        calculatedCPM: Double? = null,
        adUnitCPM: Double? = null
    ) {
        sendEventAtFirstSuccessLoadTiming(adType)

        try {
            val params = TTPAdProviderUtils.createParamsForEvent(ad)
            params.put("adProvider", ad.getAdNetwork())
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            params.put("isReady", isReady)
            // Include the adRequestId used for this ad, defaulting to "NA" when unavailable.
            params.put("adRequestId", ad.adRequestId ?: "NA")
            // Add cacheErrorMessage if provided
            if (cacheErrorMessage != null) {
                params.put("cacheErrorMessage", cacheErrorMessage)
            }
            // Revenue is omitted when null or NaN, keeping the field numeric when present.
            if (adRevenue != null && !adRevenue.isNaN()) {
                params.put("revenue", adRevenue)
            }
            // Add adUnitId if provided
            if (!adUnitId.isNullOrEmpty()) {
                params.put("adUnitId", adUnitId)
            }
            if (calculatedCPM != null) {
                params.put("calculatedCPM", calculatedCPM)
            }
            if (adUnitCPM != null) {
                params.put("adUnitCPM", adUnitCPM)
            }
            // Alert: If the ad is loaded but the ad network is unknown, report an exception to Breadcrumbs
            if (ad.isLoaded() && (ad.getAdNetwork() == null || ad.getAdNetwork().contains("unknown"))) {
                // Only a loaded ad whose network is null or contains "unknown" produces a
                // non-fatal report; the event is still logged afterwards.
                TTPBreadCrumbs.reportNonFatalException(
                    Throwable("Ad is loaded but ad network is unknown. adType: $adType, adUnitId: $adUnitId")
                )
            }
            mAnalytics?.logEvent(
                2L,
                "adIsReady",
                params,
                false,
                true,
            )
        } catch (e: JSONException) {
            // JSON build failures are logged and swallowed, so callers never see an exception from
            // this event.
            Log.e(TAG, "failed to create sendAdReadyEvent. exception -$e")
            e.printStackTrace()
        }
    }

    fun sendAdRequestEvent(
        adType : TTPAdType,
        adUnitId : String?,
        adRequestId : String,
        calculatedCPM: Double? = null,
        adUnitCPM: Double? = null
    ) {
        try {
            // Session number and connectivity are captured at request time; CPM fields appear only
            // when supplied.
            val params = JSONObject()
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            params.put("sessionNumber", sessionMgr.getSessionNumber())
            params.put("adRequestId", adRequestId)
            params.put("internetConnection", mConnectivityManager.isConnectedToTheInternet())
            if (!adUnitId.isNullOrEmpty()) {
                params.put("adUnitId", adUnitId)
            }
            if (calculatedCPM != null) {
                params.put("calculatedCPM", calculatedCPM)
            }
            if (adUnitCPM != null) {
                params.put("adUnitCPM", adUnitCPM)
            }
            mAnalytics?.logEvent(2L, "adRequest", params, false, true)
        } catch (e: JSONException) {
            Log.e(TAG, "failed to sendAdRequestEvent to log rewarded video. exception -$e")
            e.printStackTrace()
        }
    }

    /**
     * Log new event at every ad show with all relevant additional information by adunit id, ad network, revenue and adType
     */
    fun sendDebugCurrentAdShowEvent(
        adUnitIds: List<String>,
        adProviders: List<String>,
        revenues: List<Double>,
        adType: String
    ) {
        // Clean adUnitIds values after the last "/" for better readability
        val adUnitIdsCleaned = adUnitIds.map { it.substringAfterLast("/") }
        // formatRevenue keeps full Double precision, e.g. 0.0001 becomes "1.0E-4" and 0.25 stays
        // "0.25".
        val revenuesFormatted = revenues.map { formatRevenue(it) }

        // Split events if length exceeds 100 characters
        val ranges = ArrayList<IntRange>()
        // Splits the lists into index ranges whose comma-joined unit IDs and providers each stay
        // within 100 characters. adProviders and revenues need at least as many entries as
        // adUnitIds, since indexing and slicing use its indices.
        var startIndex = 0
        var currentUnitLen = 0
        var currentProviderLen = 0
        for (i in adUnitIdsCleaned.indices) {
            val commaLen = if (i > startIndex) 1 else 0
            currentUnitLen += commaLen + adUnitIdsCleaned[i].length
            currentProviderLen += commaLen + adProviders[i].length
            // A range closes only when the entry is not its first, so one over-long entry gets a
            // range of its own. E.g. cleaned IDs of lengths 60, 50, 10: at index 1 the sum is
            // 60+1+50=111, so range 0..0 closes and a new one starts with 50; index 2 gives 61,
            // and the final range is 1..2.
            if (i > startIndex && (currentUnitLen > 100 || currentProviderLen > 100)) {
                ranges.add(startIndex until i)
                currentUnitLen = adUnitIdsCleaned[i].length
                currentProviderLen = adProviders[i].length
                startIndex = i
            }
        }
        // Always adds the last range; an empty adUnitIds list gives one range with no indices and
        // therefore one event with empty strings.
        ranges.add(startIndex until adUnitIdsCleaned.size)

        for (range in ranges) {
            try {
                val params = JSONObject()
                params.put("adUnitId", adUnitIdsCleaned.slice(range).joinToString(","))
                params.put("adProvider", adProviders.slice(range).joinToString(","))
                params.put("revenue", revenuesFormatted.slice(range).joinToString(","))
                params.put("adType", adType)
                // One event per range, each with the same adType; a JSON failure skips only that
                // chunk.
                mAnalytics?.logEvent(2L, "debugCurrentAdShow", params, false, true)
            } catch (e: JSONException) {
                Log.e(TAG, "failed to sendDebugCurrentAdShowEvent. exception -$e")
            }
        }
    }
}
