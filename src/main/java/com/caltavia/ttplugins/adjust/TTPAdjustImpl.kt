/*
 * Connects the app to the Adjust SDK as its mobile measurement service and passes Adjust results
 * to analytics and, when a Unity messenger exists, to the game. The constructor reads the "adjust"
 * and "additionalConfig" settings, links connectivity changes to Adjust's offline mode, registers
 * a consent listener and then calls initAdjust. initAdjust stops while the token is empty, the
 * audience age is unknown or consent is unknown; otherwise it configures the SDK once, with this
 * object receiving every Adjust callback, and then fetches the adid and the attribution. The adid
 * moves from those callbacks into mAdId, which setUserProperties stores and publishes. Attribution
 * is sent once per instance to each of two analytics paths. Purchase and ad-revenue reports are
 * dropped until mSdkInitialized is true.
 */
package com.caltavia.ttplugins.adjust

import android.net.Uri
import android.util.Log
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.AdjustThirdPartySharing
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnDeferredDeeplinkResponseListener
import com.adjust.sdk.OnEventTrackingFailedListener
import com.adjust.sdk.OnEventTrackingSucceededListener
import com.adjust.sdk.OnSessionTrackingFailedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import com.caltavia.ttplugins.adjust.unity.AdjustUnityAttributionDelegate
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPAttribution
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPErrorCenter
import com.caltavia.ttplugins.core.common.TTPErrorCode
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler
import com.caltavia.ttplugins.core.common.TTPLocalStorage
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.AudienceMode
import com.caltavia.ttplugins.core.enums.ConsentType
import com.caltavia.ttplugins.core.enums.TTPMMPType
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Adjust
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both the AppsFlyer and the Adjust service interfaces, so AppsFlyer-named methods such
 * as getAppsflyerId answer with Adjust data. It also implements every Adjust listener interface
 * that initAdjust registers on the config.
 */
class TTPAdjustImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject?
) : AppLifeCycleOptionalListener, TTPService, AppsFlyer, Adjust, OnSessionTrackingSucceededListener,
    OnSessionTrackingFailedListener, OnAttributionChangedListener, OnEventTrackingSucceededListener,
    OnEventTrackingFailedListener, OnDeferredDeeplinkResponseListener {

    /**
     * Empty until the first onResume sets a UUID; the Firebase attribution payload sends whatever
     * value it holds at report time, which can still be empty.
     */
    private var mSessionId = ""
    /**
     * Set only in the constructor, so an empty token makes every initAdjust call return early and
     * the SDK is never started.
     */
    private var mAdjustToken: String
    private var mAdjustDebug: Boolean
    private var mSendAfAdView: Boolean
    /**
     * An empty value makes reportPurchase record MMP_Purchase_Token and return before any other
     * check.
     */
    private var mPurchaseEventToken = ""
    private var mAccumRevEventToken = ""

    /**
     * Holds the latest attribution so the getAdid callback in initAdjust can retry a report that
     * was first skipped because the adid was still null.
     */
    private var mAdjustAttribution: AdjustAttribution? = null

    /**
     * Set to true right after Adjust.initSdk and never reset; reportAdView, reportPurchase,
     * logEvent and onResume's deep-link step all check it.
     */
    private var mSdkInitialized = false

    /**
     * Seeded from local storage in the constructor, so getAdjustId can return the adid from an
     * earlier launch before the SDK reports one.
     */
    private var mAdId: String?

    private var mAppInfo: TTPAppInfo

    private var mMetaAppId = ""

    /**
     * These once-per-instance guards are set before the null check on mAnalytics, so with no
     * analytics service the report is marked done without anything being sent.
     */
    private var mAttributionReportedToDDNA = false
    private var mAttributionReportedToFirebase = false

    /**
     * Maps event names to Adjust event tokens; it is null when additionalConfig has no
     * "adjust_cpe_tokens" object, and logCpeEvent then finds no token for any name.
     */
    private var mAdjustCpeTokensMap: JSONObject? = null
    private var mTTPAttribution: TTPAttribution

    /**
     * Created only when a TTPUnityMessenger service exists; every message to Unity in this class
     * is skipped while it is null.
     */
    private var mAdjustDelegate: AdjustUnityAttributionDelegate? = null

    /**
     * Its acceptNewLink result decides whether extractIntentDeepLink forwards the activity's
     * intent data to Unity.
     */
    private val deepLinkValidator = AdjustDeeplinkFilter()

    /**
     * When null, initAdjust skips the age and consent gates, shouldSetPlayStoreKids returns false
     * and the DMA sharing uses the non-GDPR values.
     */
    private val mPrivacySettings: PrivacySettings?
    private var mConnectivityManager: TTPConnectivityManager
    private val mAnalytics: Analytics?
    private var mLocalStorage: TTPLocalStorage

    /**
     * initAdjust registers this listener while the audience mode is MIXED_UNKNOWN; once an age is
     * set, it retries initialization.
     */
    private var ttpAgeSetListener = TTPIageSetListener {
        Log.d(TAG, "ageWasSetInMixedMode")
        initAdjust()
    }

    /**
     * Registered in the constructor; before initialization it retries initAdjust, and afterwards
     * initAdjust only resends the third-party sharing with the new consent.
     */
    private var consentListener: PrivacySettings.Listener = PrivacySettings.Listener {
        Log.d(TAG, "onConsentUpdate")
        initAdjust()
    }

    companion object {
        private const val TAG = "TTPAdjustImpl"
        private const val CONFIG_NAME = "adjust"

        /**
         * Local storage keys. This class writes the adid key and the Firebase counter key, and
         * only reads the three saved attribution keys.
         */
        private const val PERSISTENCY_KEY_ADJUST_AD_ID = "AdjustAdId"
        private const val SAVED_CAMPAIGN_NAME = "savedCampaignName"
        private const val SAVED_UA_CAMPAIGN = "savedUaCampaign"
        private const val SAVED_MEDIA_SOURCE = "savedMediaSource"
        /**
         * Persisted across launches; reportAttributionEventToFirebase raises it up to 3 and
         * reports to the game only when it reads exactly 1.
         */
        private const val REPORTED_TO_FIREBASE_COUNTER = "reportedToFirebaseCounter"
        private const val SEND_AF_AD_VIEW = "sendAfAdView"
    }

    /**
     * The services fetched with !! are required, and a missing one throws a NullPointerException
     * here; PrivacySettings, Analytics and TTPUnityMessenger may be absent.
     */
    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)!!

        mPrivacySettings =
            serviceMap.getService(PrivacySettings::class.java)

        mConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java)!!

        mAnalytics = serviceMap.getService(Analytics::class.java)

        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java)!!

        mTTPAttribution = serviceMap.getService(TTPAttribution::class.java)!!

        // The "adjust" section supplies the token, debug flag and purchase tokens, and
        // "additionalConfig" supplies the ad-view flag and the CPE token map.
        val configuration = serviceMap.getService<TTPConfiguration>(
            TTPConfiguration::class.java
        )!!.getConfiguration(CONFIG_NAME)

        val additionalConfig = serviceMap.getService<TTPConfiguration>(
            TTPConfiguration::class.java
        )!!.getConfiguration("additionalConfig")


        // optString returns an empty string for a missing key, which initAdjust treats as a
        // missing token.
        mAdjustToken = configuration.optString("adjustToken")
        mAdjustDebug = configuration.optBoolean("adjustDebug", false)

        mPurchaseEventToken = configuration.optString("adjustPurchaseEventToken")
        mAccumRevEventToken = configuration.optString("adjustUserAdRevenueToken")

        // Defaults to true, so reportAdView sends ad revenue unless the config explicitly sets
        // sendAfAdView to false.
        mSendAfAdView = additionalConfig.optBoolean(SEND_AF_AD_VIEW, true)

        // Must be set before initAdjust runs at the end of init, because initAdjust passes a
        // non-empty value to setFbAppId.
        mMetaAppId = getMetaAppIdFromStrings(serviceMap)

        Log.d(
            TAG, "init:" +
                    "token=" + mAdjustToken +
                    " debug=" + mAdjustDebug + " sendAfAdView=" + mSendAfAdView
        )

        val unityMessenger =
            serviceMap.getService<TTPUnityMessenger>(TTPUnityMessenger::class.java)
        if (unityMessenger != null) {
            mAdjustDelegate = AdjustUnityAttributionDelegate(
                unityMessenger
            )
        }

        // The adid saved by an earlier setUserProperties; if it is null or empty, initAdjust asks
        // the SDK for one.
        mAdId = mLocalStorage.getString(PERSISTENCY_KEY_ADJUST_AD_ID)

        // Registration makes the lifecycle manager call onResume and onPaused, which set the
        // session id and check for intent deep links.
        serviceMap.getService<TTPAppLifeCycleMgr>(TTPAppLifeCycleMgr::class.java)!!.register(this)

        // Runs on every connectivity change, whether or not the SDK has been initialized yet, and
        // moves Adjust into or out of offline mode.
        mConnectivityManager.addListener { connected ->
            Log.d(TAG, "onConnectivityChanged:: connected - $connected")

            if (!connected) {
                com.adjust.sdk.Adjust.switchToOfflineMode()
            } else {
                com.adjust.sdk.Adjust.switchBackToOnlineMode()
            }
        }

        // Added before initAdjust runs, so a return caused by unknown consent is retried when
        // consent later changes.
        if (mPrivacySettings != null) {
            mPrivacySettings.addListener(consentListener)
        }

        readCpeEventMap(additionalConfig)

        // Called last because it reads the token, privacy settings, Meta app id, delegate and
        // stored adid that the steps above set.
        initAdjust()
    }

    override fun isAdjustIncluded(): Boolean {
        return true
    }

    override fun forgetUser() {
        Log.d(TAG, "forgetUser::")
        com.adjust.sdk.Adjust.gdprForgetMe(mAppInfo.activity)
    }

    /**
     * Reads the three saved attribution values and replaces each null or empty one with "NA", e.g.
     * nothing stored gives {"campaignId":"NA","mediaSource":"NA","campaignName":"NA"}; a JSON
     * error returns "{}".
     */
    override fun getAdjustAttributionData(): String {
        val adUaCampaign = mLocalStorage.getString(SAVED_UA_CAMPAIGN)
        val adMediaSource = mLocalStorage.getString(SAVED_MEDIA_SOURCE)
        val adCampaignName = mLocalStorage.getString(SAVED_CAMPAIGN_NAME)

        val finalAdUaCampaign = if (adUaCampaign.isNullOrEmpty()) "NA" else adUaCampaign
        val finalAdMediaSource = if (adMediaSource.isNullOrEmpty()) "NA" else adMediaSource
        val finalAdCampaignName = if (adCampaignName.isNullOrEmpty()) "NA" else adCampaignName

        return try {
            JSONObject().apply {
                put("campaignId", finalAdUaCampaign)
                put("mediaSource", finalAdMediaSource)
                put("campaignName", finalAdCampaignName)
            }.toString()
        } catch (e: JSONException) {
            Log.e(TAG, "Error creating JSON object for getAttributionData", e)
            "{}"
        }
    }

    /**
     * An empty adid is returned as it is; only null becomes "NA".
     */
    override fun getAdjustId(): String {
        return mAdId ?: "NA"
    }

    override fun getAppsFlyerAttributionData(): String {
        Log.e(TAG, "getAppsFlyerAttributionData:: Shouldn't be called for games that are using Adjust")
        return "{}"
    }

    /**
     * Returns the same Adjust adid as getAdjustId, through the AppsFlyer interface.
     */
    override fun getAppsflyerId(): String {
        return mAdId ?: "NA"
    }

    override fun getNameForFirebaseUserProperty(): String {
        return "adjustId"
    }

    override fun getMmpType(): String {
        // Returns the enum's ordinal as text, so reordering TTPMMPType changes the value callers
        // receive.
        return TTPMMPType.TTP_MMP_ADJUST.ordinal.toString()
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("0.0.0.0.56")
    }

    /**
     * Forwards any non-null link straight to Unity without the deepLinkValidator check that
     * extractIntentDeepLink uses, and returns false in every case.
     */
    override fun launchReceivedDeeplink(deeplink: Uri?): Boolean {
        Log.d(TAG, "launchReceivedDeeplink::$deeplink")

        if (deeplink != null) {
            mAdjustDelegate?.let { delegate ->
                val linkUri = deeplink.toString()
                Log.d("TTPUnityAdjustDelegate", "onAdjustDeeplinkReceived: uri=$linkUri")
                delegate.unityMessenger.unitySendMessage("OnAdjustDeeplinkReceived", linkUri)
            }
        }

        return false
    }

    /**
     * Does not check mSdkInitialized or connectivity; the name is looked up in the CPE token map
     * and the mapped token becomes the Adjust event.
     */
    override fun logCpeEvent(eventName: String) {
        Log.d("TTPAdjustImpl", "logCpeEvent eventName = $eventName")
        val cpeEventToken = mAdjustCpeTokensMap?.optString(eventName)

        // Covers both a null map and a missing key, since optString returns an empty string; e.g.
        // with {"level_10":"tok1"}, logCpeEvent("level_10") tracks AdjustEvent("tok1"), while
        // "level_11" records MMP_Event_Token and returns.
        if (cpeEventToken.isNullOrEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Event_Token)
            Log.d(
                TAG, "logCpeEvent:: event token is not configured in additional config for the" +
                        " event $eventName"
            )
            return
        }

        Log.d(TAG, "logCpeEvent:: logCpeEvent to Adjust for eventToken = $cpeEventToken")

        val event = AdjustEvent(cpeEventToken)
        com.adjust.sdk.Adjust.trackEvent(event)
    }

    /**
     * Returns false on every path; events reach Adjust through logEventUnity and
     * logNonRevenueEventUnity instead.
     */
    override fun logEvent(eventName: String, params: JSONObject?): Boolean {
        Log.d(TAG, "logEvent::$eventName params=$params")

        if (!initializedAndConnected()) {
            return false
        }

        return false
    }

    /**
     * The eventName is used as the Adjust event token, and no init or connectivity check runs
     * before tracking.
     */
    @Throws(JSONException::class)
    fun logEventUnity(
        eventName: String,
        params: String,
        revenue: Float,
        currency: String
    ) {
        Log.d(
            TAG, "logEvent::$eventName " +
                    "params=$params " +
                    "revenue=$revenue " +
                    "currency=$currency"
        )

        // Invalid params JSON falls back to an empty object, so the event is still written to the
        // events file and tracked.
        val jParams: JSONObject = try {
            JSONObject(params)
        } catch (e: JSONException) {
            Log.d(TAG, "logEventUnity:$e")
            JSONObject()
        }

        jParams.put("revenue", revenue.toDouble())
        jParams.put("currency", currency)

        // The events-file record includes revenue and currency but not eventToken, which is added
        // afterwards only for the debug log.
        TTPEventsFileHandler.getInstance().writeEvent(eventName, "Adjust", jParams)

        jParams.put("eventToken", eventName)
        logAdjustEventForAutomation("logEventUnity", jParams)
        // Built from the original params string rather than jParams, so revenue, currency and
        // eventToken never become callback parameters.
        val adjustEvent = createAdjustEvent(eventName, params)
        // Revenue is attached only when positive, e.g. revenue 0 with "USD" tracks a plain event,
        // while 1.5 with "USD" sets revenue 1.5 USD.
        if (revenue > 0) {
            adjustEvent.setRevenue(revenue.toDouble(), currency)
        }
        com.adjust.sdk.Adjust.trackEvent(adjustEvent)
    }

    /**
     * Follows the same steps as logEventUnity without the revenue: the events-file write, the
     * debug log, then tracking with params as callback parameters.
     */
    @Throws(JSONException::class)
    fun logNonRevenueEventUnity(eventName: String, params: String) {
        Log.d(TAG, "logEvent::$eventName params=$params")

        val jParams: JSONObject = try {
            JSONObject(params)
        } catch (e: JSONException) {
            Log.d(TAG, "logNonRevenueEventUnity:$e")
            JSONObject()
        }

        TTPEventsFileHandler.getInstance().writeEvent(eventName, "Adjust", jParams)
        jParams.put("eventToken", eventName)
        logAdjustEventForAutomation("logNonRevenueEventUnity", jParams)
        com.adjust.sdk.Adjust.trackEvent(createAdjustEvent(eventName, params))
    }

    /**
     * Stores the attribution before reporting so that, if the report stops because the adid is
     * null, the later getAdid callback can send it.
     */
    override fun onAttributionChanged(attributionData: AdjustAttribution) {
        Log.d(TAG, "onAttributionChanged:$attributionData")
        mAdjustAttribution = attributionData
        reportAttributionEvent(attributionData)
    }

    /**
     * Only records an error code and logs; failed events are not retried here.
     */
    override fun onEventTrackingFailed(eventFailureResponseData: AdjustEventFailure) {
        TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Event_Failed)
        Log.d(TAG, "onFinishedEventTrackingFailed::$eventFailureResponseData")
    }

    override fun onEventTrackingSucceeded(eventSuccessResponseData: AdjustEventSuccess) {
        Log.d(TAG, "onFinishedEventTrackingSucceeded::$eventSuccessResponseData")
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused")
    }

    /**
     * A new session gets a fresh UUID, and a resumed session keeps its id unless none was set yet.
     */
    override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
        Log.d(TAG, "onResume")
        if (TTPSessionMgr.isNewSession(sessionState)) {
            mSessionId = generateSessionId()
        } else {
            if (mSessionId.isEmpty()) {
                mSessionId = generateSessionId()
            }
        }

        // Deep links are checked here only after initialization; initAdjust does the first check
        // itself right after initSdk.
        if (!mSdkInitialized) return
        extractIntentDeepLink()
    }

    override fun onSessionTrackingFailed(sessionFailureResponseData: AdjustSessionFailure) {
        TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Session_Tracking_Failed)
        Log.d(TAG, "onFinishedSessionTrackingFailed::$sessionFailureResponseData")
        // A failed session can still carry an adid, which is used only when it is non-empty so a
        // stored adid is not overwritten.
        if (!sessionFailureResponseData.adid.isNullOrEmpty()) {
            mAdId = sessionFailureResponseData.adid
            setUserProperties()
        }
    }

    /**
     * Assigns the adid even if it is null or empty, in which case setUserProperties records
     * MMP_ADID_Missing.
     */
    override fun onSessionTrackingSucceeded(sessionSuccessResponseData: AdjustSessionSuccess) {
        Log.d(TAG, "onFinishedSessionTrackingSucceeded::$sessionSuccessResponseData")
        mAdId = sessionSuccessResponseData.adid
        setUserProperties()
    }

    /**
     * Builds mediaSource from network_name, and campaign and campaignId from campaign_name, e.g.
     * "Summer Sale (12345)" gives campaign "Summer Sale" and campaignId "12345", and "Brand" gives
     * "Brand" for both.
     */
    override fun parseAttributionData(attributionData: JSONObject?): JSONObject {
        val attributionDataJSONObject = JSONObject()

        var campaign: String? = null
        var campaignId: String? = null
        // A null input or a missing key yields "NA", which is not blank, so campaign and
        // campaignId both become "NA"; a present but empty name leaves campaign null and also ends
        // as "NA".
        val campaignRaw = attributionData?.optString("campaign_name", "NA") ?: "NA"

        // Campaign names may have the form "name (id)"
        if (campaignRaw.isNotBlank()) {
            // Matches only a parenthesised group at the very end with whitespace before it;
            // "Name(1)" does not match and stays whole, and the greedy first group makes "A (x)
            // (y)" give campaign "A (x)" and id "y".
            val pattern = Regex("^(.*)\\s+\\(([^)]*)\\)$")
            campaign = campaignRaw.trim()
            val matchResult = pattern.matchEntire(campaign)
            if (matchResult != null) {
                campaign = matchResult.groupValues[1].trim()
                campaignId = matchResult.groupValues[2].trim()
            }
        }

        val mediaSource = attributionData?.optString("network_name", "NA") ?: "NA"
        val campaignFinal = campaign ?: "NA"
        // Without a parsed id, the campaign name doubles as campaignId.
        val campaignIdFinal = campaignId ?: campaign ?: "NA"

        attributionDataJSONObject.put("mediaSource", mediaSource)
        attributionDataJSONObject.put("campaign", campaignFinal)
        attributionDataJSONObject.put("campaignId", campaignIdFinal)

        return attributionDataJSONObject
    }

    /**
     * Only logs; accumulated ad revenue is not sent to Adjust.
     */
    override fun reportAccumulatedAdRevenue(accumulatedRevenue: Float) {
        Log.d("TTPAdjustImpl", "reportAccumulatedAdRevenue: feature not available for Adjust")
    }

    /**
     * Returns early, in order, when sending is disabled by config, when the audience is children
     * or mixed-children, and when the SDK is not initialized.
     */
    override fun reportAdView(
        mediation: TTPMediationType,
        adRevenueUnit: String?,
        adRevenueNetwork: String?,
        ilrdData: TTPILRDData?
    ) {
        Log.d(TAG, "reportAdView:$mediation type=$adRevenueUnit network=$adRevenueNetwork ilrdData=$ilrdData")
        if (!mSendAfAdView) {
            Log.d(TAG, "reportAdView called for $adRevenueUnit but configured to not send - ignoring")
            return
        }

        if (shouldSetPlayStoreKids()) {
            Log.d(TAG, "Cant report ad view since we are in children mode")
            return
        }

        if (!mSdkInitialized) {
            Log.d(TAG, "reportAdView::sdk is not initialized will not report ad revenue")
            return
        }

        // Any mediation other than ADMOB is labeled "applovin_max_sdk".
        val mediationType = if (mediation == TTPMediationType.ADMOB) {
            "admob_sdk"
        } else {
            "applovin_max_sdk"
        }

        // Mirrors the Adjust payload for the debug log and the events file; with null ilrdData,
        // putting a null revenue or currency leaves that key out of the JSON.
        val jEventData = JSONObject()
        jEventData.put("mediationType", mediationType)
        jEventData.put("revenue", ilrdData?.revenue)
        jEventData.put("currency", ilrdData?.currency)
        jEventData.put("adRevenueUnit", adRevenueUnit)
        jEventData.put("adRevenueNetwork", adRevenueNetwork ?: "NA")
        jEventData.put("AdFormat", adRevenueUnit)
        jEventData.put("NetworkName", adRevenueNetwork ?: "NA")
        jEventData.put("NetworkPlacement", ilrdData?.networkPlacement ?: "NA")
        jEventData.put("Placement", ilrdData?.placement ?: "NA")
        jEventData.put("CreativeIdentifier", ilrdData?.creativeIdentifier ?: "NA")

        logAdjustEventForAutomation("reportAdView", jEventData)
        TTPEventsFileHandler.getInstance().writeEvent("reportAdView", "Adjust", jEventData)

        // Ad format, network, placements and creative id travel as partner parameters, with "NA"
        // replacing missing values except the ad unit.
        val adjustAdRevenue = AdjustAdRevenue(mediationType)
        adjustAdRevenue.setRevenue(ilrdData?.revenue, ilrdData?.currency)
        adjustAdRevenue.setAdRevenueUnit(adRevenueUnit)
        adjustAdRevenue.setAdRevenueNetwork(adRevenueNetwork ?: "NA")
        adjustAdRevenue.addPartnerParameter("AdFormat", adRevenueUnit)
        adjustAdRevenue.addPartnerParameter("NetworkName", adRevenueNetwork ?: "NA")
        adjustAdRevenue.addPartnerParameter("NetworkPlacement", ilrdData?.networkPlacement ?: "NA")
        adjustAdRevenue.addPartnerParameter("Placement", ilrdData?.placement ?: "NA")
        adjustAdRevenue.addPartnerParameter("CreativeIdentifier", ilrdData?.creativeIdentifier ?: "NA")

        com.adjust.sdk.Adjust.trackAdRevenue(adjustAdRevenue)
    }

    /**
     * Delegates with a null productId; productId is only logged by the overload.
     */
    override fun reportPurchase(price: Float, currency: String?) {
        reportPurchase(price, currency, null)
    }

    override fun reportPurchase(price: Float, currency: String?, productId: String?) {
        Log.d(
            TAG, "reportPurchase: " +
                    "price=$price currency=$currency productId=$productId"
        )
        // The checks run in order: token, then initialization, connectivity and kids mode, then
        // exact zero price, then missing currency. Negative prices pass, e.g. 0.99 with "USD"
        // tracks the purchase token with revenue 0.99 USD.
        if (mPurchaseEventToken.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Purchase_Token)
            Log.d(TAG, "reportPurchase: Can't report purchase since purchaseEventToken is empty")
            return
        }

        if (!shouldReportPurchase()) {
            return
        }

        if (price == 0F) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since price is zero")
            return
        }

        if (currency.isNullOrEmpty()) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since currency is missing")
            return
        }

        val jEventData = JSONObject()
        jEventData.put("eventToken", mPurchaseEventToken)
        jEventData.put("price", price)
        jEventData.put("currency", currency)

        logAdjustEventForAutomation("reportPurchase", jEventData)
        TTPEventsFileHandler.getInstance().writeEvent("reportPurchase", "Adjust", jEventData)

        val purchaseEvent = AdjustEvent(mPurchaseEventToken)
        purchaseEvent.setRevenue(price.toDouble(), currency)
        com.adjust.sdk.Adjust.trackEvent(purchaseEvent)
    }

    /**
     * Reached from init, from the consent listener and from the age listener. The mSdkInitialized
     * check makes every call after the first successful one only resend the third-party sharing
     * with the current consent, so initSdk runs at most once.
     */
    private fun initAdjust() {
        Log.d(TAG, "initAdjust:mSdkInitialized=$mSdkInitialized")

        // Returns before the privacy gates, so with no token the consent listener calls also stop
        // here every time.
        if (mAdjustToken.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Token_Missing)
            Log.d(TAG, "initAdjust:token is empty")
            return
        }

        if (mPrivacySettings != null) {
            // While the age is unknown, the age listener is added and initialization waits;
            // unknown consent waits for the consent listener added in the constructor.
            if (mPrivacySettings.getAudienceMode() === AudienceMode.MIXED_UNKNOWN) {
                Log.d(TAG, "initAdjust:: age is mixed unknown. will not initiate")
                mPrivacySettings.addListener(ttpAgeSetListener)
                return
            } else if (mPrivacySettings.getConsent() === ConsentType.UNKNOWN) {
                Log.d(TAG, "initAdjust:: consent is unknown. will not initiate")
                return
            }
        }

        // This check comes after the privacy checks, so an already-initialized SDK still returns
        // here and is never configured twice. A consent update only reaches the DMA flags.
        if (mSdkInitialized) {
            setupAdjustThirdPartySharing()
            return
        }

        // Debug mode selects the sandbox environment; production is used otherwise.
        val environment =
            if (mAdjustDebug) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION
        val config =
            AdjustConfig(mAppInfo.getActivity(), mAdjustToken, environment, !mAdjustDebug)
        // Log level is DEBUG in both environments.
        config.setLogLevel(LogLevel.DEBUG)
        config.enableCostDataInAttribution()
        config.enableSendingInBackground()

        if (mMetaAppId.isNotEmpty()) {
            config.setFbAppId(mMetaAppId)
            Log.d(TAG, "initAdjust:setFbAppId metaAppId=$mMetaAppId")
        } else {
            Log.d(TAG, "initAdjust:not setting setFbAppId since metaAppId is null or empty")
        }

        // Every callback goes to this instance, which updates mAdId and mAdjustAttribution and
        // reports them.
        config.setOnSessionTrackingSucceededListener(this)
        config.setOnSessionTrackingFailedListener(this)
        config.setOnAttributionChangedListener(this)
        config.setOnEventTrackingSucceededListener(this)
        config.setOnEventTrackingFailedListener(this)
        config.setOnDeferredDeeplinkResponseListener(this)
        // The external device id comes from TTPUtils.getTTClientId over the same local storage.
        config.setExternalDeviceId(TTPUtils.getTTClientId(mLocalStorage))
        // Kids compliance is decided only here, so a later change in audience mode does not
        // reconfigure the running SDK.
        if (shouldSetPlayStoreKids()) {
            config.enableCoppaCompliance()
            config.enablePlayStoreKidsCompliance()
        }

        com.adjust.sdk.Adjust.initSdk(config)
        mSdkInitialized = true

        // Handles the link in the launching intent, because an onResume that ran before
        // initialization skipped this step.
        extractIntentDeepLink()

        // With no stored adid, the callback sets it, publishes it and retries the attribution
        // report that may have stopped on a null adid; a stored adid is published at once.
        if (mAdId.isNullOrEmpty()) {
            com.adjust.sdk.Adjust.getAdid { adid ->
                mAdId = adid
                setUserProperties()
                reportAttributionEvent(mAdjustAttribution)
            }
        } else {
            setUserProperties()
        }

        // This fetch and the getAdid callback can each reach reportAttributionEvent; the once
        // flags stop duplicate sends, but the Firebase counter advances on each call that passes
        // the adid check.
        com.adjust.sdk.Adjust.getAttribution { attribution ->
            mAdjustAttribution = attribution
            reportAttributionEvent(mAdjustAttribution)
        }

        // Sent at init and again on each later consent update. Outside a GDPR jurisdiction, both
        // Google DMA consents are reported as granted.
        setupAdjustThirdPartySharing()
    }

    /**
     * Used only by logEvent; it requires both initialization and an internet connection.
     */
    private fun initializedAndConnected(): Boolean {
        if (!mSdkInitialized) {
            Log.d("TTPAdjustImpl", "initializedAndConnected::sdk is not initialized")
            return false
        }

        if (!mConnectivityManager.isConnectedToTheInternet()) {
            Log.d("TTPAdjustImpl", "initializedAndConnected::there is no the Internet Connection")
            return false
        }

        return true
    }

    /**
     * Every top-level value becomes a string callback parameter, e.g. {"level":3,"tag":{"a":1}}
     * gives level="3" and tag="{"a":1}"; invalid JSON gives an event with no callback parameters.
     */
    @Throws(JSONException::class)
    private fun createAdjustEvent(
        eventName: String,
        params: String
    ): AdjustEvent {
        val adjustEvent = AdjustEvent(eventName)
        var jParams: JSONObject? = null
        try {
            jParams = JSONObject(params)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        if (jParams != null) {
            val keys = jParams.keys()
            if (keys != null) {
                while (keys.hasNext()) {
                    val k = keys.next()
                    adjustEvent.addCallbackParameter(k, jParams[k].toString())
                }
            }
        }
        return adjustEvent
    }

    /**
     * Always sends sharing enabled with three google_dma options. Inside a GDPR jurisdiction eea
     * is "1" and the two consents map to "1" or "0"; otherwise eea is "0" and both consents are
     * "1".
     */
    private fun setupAdjustThirdPartySharing() {
        Log.d(TAG, "setupAdjustThirdPartySharing:: ")
        val adjustThirdPartySharing = AdjustThirdPartySharing(true)

        if (mPrivacySettings != null && mPrivacySettings.isGdprJurisdiction()) {
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1")
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_personalization",
                if (mPrivacySettings.hasUserConsentedToPersonalizedAds()) "1" else "0"
            )
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_user_data",
                if (mPrivacySettings.hasUserGrantedConsentToPersonalData()) "1" else "0"
            )
        } else {
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "0")
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", "1")
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", "1")
        }

        Log.d(TAG, "setupAdjustThirdPartySharing::" + adjustThirdPartySharing.granularOptions)

        com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing)
    }

    /**
     * Reads the current activity's intent data and forwards it to Unity only when
     * deepLinkValidator accepts it; a rejected link is logged and dropped.
     */
    private fun extractIntentDeepLink() {
        val intent = mAppInfo.activity.intent
        val intentData = intent?.data
        Log.d(TAG, "extractDeepLink::$intentData")
        if (intentData != null) {
            val urlIsValid = deepLinkValidator.acceptNewLink(intentData)
            if (!urlIsValid) {
                Log.d(TAG, "extractDeepLink::URL is used or is not valid.")
                return
            }
            mAdjustDelegate?.let { delegate ->
                val linkUri = intentData.toString()
                Log.d("TTPUnityAdjustDelegate", "onAdjustDeeplinkReceived: uri=$linkUri")
                delegate.unityMessenger.unitySendMessage("OnAdjustDeeplinkReceived", linkUri)
            }
        }
    }

    /**
     * Turns Unity's flat arguments into TTPILRDData; mediation 0 maps to ADMOB and any other value
     * maps to MAX.
     */
    private fun reportAdViewUnity(
        mediation: Int,
        revenue: Float,
        currency: String?,
        type: String?,
        network: String?,
        networkPlacement: String?,
        placement: String?,
        creativeIdentifier: String?
    ) {
        val ilrdData = TTPILRDData(revenue, currency, creativeIdentifier)
        ilrdData.setAdditionalILRDData(networkPlacement, placement)
        reportAdView(
            if (mediation == 0) TTPMediationType.ADMOB else TTPMediationType.MAX,
            type, network, ilrdData
        )
    }

    /**
     * Requires both the attribution and a non-null adid; an empty adid passes this check.
     */
    private fun reportAttributionEvent(attributionData: AdjustAttribution?) {
        Log.d(TAG, "reportAttributionEvent::$attributionData")

        if (attributionData == null) {
            Log.e(TAG, "reportAttributionEvent:: attribution data is not fetched")
            return
        }

        // This return is what the getAdid callback in initAdjust recovers from by calling again
        // once the adid arrives.
        if (mAdId == null) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_ADID_Missing)
            Log.e(TAG, "reportAttributionEvent:: adid is not fetched")
            return
        }

        reportAttributionEventToDDNA(attributionData)
        reportAttributionEventToFirebase(attributionData)
    }

    /**
     * Maps Adjust attribution onto AppsFlyer-style keys and fills the keys Adjust has no value for
     * with empty strings.
     */
    private fun reportAttributionEventToDDNA(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToDDNA")
        if (mAttributionReportedToDDNA) {
            Log.e(TAG, "reportAttributionEvent:: attribution already reported")
            return
        }

        // Set before the analytics lookup and the try block, so a missing service or a thrown
        // exception still counts as reported for this instance.
        mAttributionReportedToDDNA = true

        val analytics = mAnalytics ?: return

        try {
            // True when fbInstallReferrer is non-empty, false when it is null or empty.
            val isFbInstall = attributionData.fbInstallReferrer?.isNotEmpty() ?: false

            val jEventData = JSONObject()
            // An empty or null network is reported as "ORGANIC".
            val mediaSource = if (attributionData.network.isNullOrEmpty()) "ORGANIC" else attributionData.network
            val adId = mAdId ?: ""

            jEventData.put("acquisitionChannel", mediaSource)
            jEventData.put("afKeywords", "")
            jEventData.put("afAttrStatus", "")
            jEventData.put("afAttrMessage", "")
            jEventData.put("afAttrMediaSource", mediaSource)
            jEventData.put("afAttrCampaign", attributionData.campaign ?: "")
            jEventData.put("afAttrSiteID", "")
            jEventData.put("afAttrSub1", attributionData.creative ?: "")
            jEventData.put("afAttrSub2", attributionData.clickLabel ?: "")
            // A NaN cost amount is sent as an empty string; otherwise the number is sent.
            jEventData.put("afAttrSub3", if (attributionData.costAmount.isNaN()) "" else attributionData.costAmount)
            jEventData.put("afAttrSub4", attributionData.costCurrency ?: "")
            jEventData.put("afAttrSub5", "")
            jEventData.put("afAttrClickTime", "")
            jEventData.put("afAttrInstallTime", "")
            jEventData.put("afAttrAgency", "")
            jEventData.put("afAttrCostModel", attributionData.costType ?: "")
            jEventData.put("afAttrIsFacebook", isFbInstall)
            jEventData.put("adName", "")
            jEventData.put("afAttrAdgroupName", attributionData.adgroup ?: "")
            jEventData.put("afAttrAdgroupID", "")
            jEventData.put("afAttrCampaignID", "")
            jEventData.put("afAttrAdsetName", attributionData.trackerName ?: "")
            jEventData.put("afAttrAdsetID", attributionData.trackerToken ?: "")
            jEventData.put("afAttrAdID", adId)

            // Sent with 1 as the first argument, while the Firebase path uses 2 with the same
            // event name.
            analytics.logEvent(1, "appsFlyerAttribution", jEventData, false, true, true)
        } catch (e: Exception) {
            Log.e(TAG, "failed to send attribution data to deltaDna. Exception - ${e.message}")
        }
    }

    /**
     * Parses the campaign like parseAttributionData, except that a null campaign gives "NA"
     * without parsing. The stored counter then decides the game report before the
     * once-per-instance check, so it advances on every call.
     */
    private fun reportAttributionEventToFirebase(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToFirebase")

        val mediaSource = if (attributionData.network.isNullOrEmpty()) "ORGANIC" else attributionData.network
        var campaign: String? = null
        var campaignId: String? = null

        // Campaign names may have the form "name (id)"
        attributionData?.campaign?.let { campaignRaw ->
            if (campaignRaw.isNotBlank()) {
                val pattern = Regex("^(.*)\\s+\\(([^)]*)\\)$")
                val matchResult = pattern.matchEntire(campaignRaw.trim())

                if (matchResult != null) {
                    campaign = matchResult.groupValues[1].trim()
                    campaignId = matchResult.groupValues[2].trim()
                } else {
                    campaign = campaignRaw.trim()
                }
            }
        }

        val campaignIdFinal = campaignId ?: campaign ?: "NA"
        val campaignFinal = campaign ?: "NA"

        // Example: the first call ever reads 0, skips the game report and stores 1; the next call
        // reads 1, reports to the game and stores 2; after that it stops at 3, so the game report
        // happens only once.
        val reportedToFirebaseCounter =
            mLocalStorage.getInt(REPORTED_TO_FIREBASE_COUNTER, 0)
        if (reportedToFirebaseCounter == 1) {
            mTTPAttribution.handleAttributionReportToGame(
                mAdjustDelegate,
                getAdjustId(),
                campaignIdFinal,
                campaignFinal,
                mediaSource
            )
        }

        val newCounterValue = reportedToFirebaseCounter + (if (reportedToFirebaseCounter < 3) 1 else 0)
        mLocalStorage.setInt(REPORTED_TO_FIREBASE_COUNTER, newCounterValue)

        if (mAttributionReportedToFirebase) {
            Log.e(TAG, "reportAttributionEvent:: attribution already reported")
            return
        }

        // The counter above is already updated, so only the analytics send below is limited to
        // once per instance.
        mAttributionReportedToFirebase = true

        val analytics = mAnalytics ?: return

        try {
            val jAttributionData = JSONObject()
            val jEventData = JSONObject()
            val adId = mAdId ?: ""

            // Several keys hold different attribution fields than in the DDNA payload: costType
            // goes under adName, clickLabel under afAttrSub5, costCurrency under afAttrAgency and
            // costAmount under afAttrCampaignID.
            jAttributionData.put("afAttrMediaSource", mediaSource)
            jAttributionData.put("afAttrCampaign", attributionData.campaign ?: "")
            jAttributionData.put("afAttrAdsetName", attributionData.trackerName ?: "")
            jAttributionData.put("adName", attributionData.costType ?: "")
            jAttributionData.put("afAttrSiteID", "")
            jAttributionData.put("acquisitionChannel", "")
            jAttributionData.put("afKeywords", "")
            jAttributionData.put("afAttrSub1", attributionData.creative ?: "")
            jAttributionData.put("afAttrSub5", attributionData.clickLabel ?: "")
            jAttributionData.put("afAttrAgency", attributionData.costCurrency ?: "")

            jAttributionData.put("afAttrCampaignID", if (attributionData.costAmount.isNaN()) "" else attributionData.costAmount)
            jAttributionData.put("afAttrAdsetID", attributionData.trackerToken ?: "")
            jAttributionData.put("afAttrAdID", adId)
            jAttributionData.put("afAttrAdgroupName", attributionData.adgroup ?: "")
            jAttributionData.put("afAttrAdgroupID", "")
            jAttributionData.put(
                "sessionId",
                mSessionId
            )
            jAttributionData.put("mmp", "adjust")

            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData=$jAttributionData")

            jEventData.put("cost_cents_USD", "")
            jEventData.put("af_cpi", "")
            jEventData.put("is_first_launch", "")
            jEventData.put("af_ad_type", "")
            jEventData.put("af_status", "")
            jEventData.put("af_message", "")
            jEventData.put("af_sub2", "")
            jEventData.put("af_sub3", "")
            jEventData.put("af_sub4", "")
            jEventData.put("af_video_total_length", "")
            jEventData.put("af_video_played_length", "")
            jEventData.put("af_playable_played_length", "")
            jEventData.put("af_ad_time_viewed", "")
            jEventData.put(
                "sessionId",
                mSessionId
            )

            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData1=$jEventData")

            // Only jAttributionData is passed to analytics; jEventData is only logged.
            analytics.logEvent(2, "appsFlyerAttribution", jAttributionData, false, true, true)
        } catch (e: Exception) {
            Log.e(TAG, "failed to send attribution data to firebase. Exception - ${e.message}")
        }
    }

    /**
     * Unity receives the adid before the emptiness check, so it receives "NA" or an empty string
     * when no adid is known.
     */
    private fun setUserProperties() {
        Log.d(TAG, "setUserProperties::$mAdId")

        mAdjustDelegate?.let { delegate ->
            val adjustId = getAdjustId()
            Log.d("TTPUnityAdjustDelegate", "onAdjustIdReceived: $adjustId")
            delegate.unityMessenger.unitySendMessage("OnAdjustIdReceived", adjustId)
        }

        // Nothing is stored or sent to analytics without an adid, so a stored adid is never
        // overwritten with an empty one.
        if (mAdId.isNullOrEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_ADID_Missing)
            return
        }

        // Saving it lets the next launch skip the getAdid request in initAdjust.
        mLocalStorage.setString(PERSISTENCY_KEY_ADJUST_AD_ID, mAdId)

        val userProperties: MutableMap<String, String> = HashMap()
        mAdId?.let { userProperties.put("adjustId", it) }

        val analytics = mAnalytics
        if (analytics != null) {
            analytics.setUserProperties(userProperties)
        }
    }

    /**
     * Purchases need initialization, an internet connection and an audience that is neither
     * children nor mixed-children.
     */
    private fun shouldReportPurchase(): Boolean {
        if (!mSdkInitialized) {
            Log.d(TAG, "shouldReportPurchase:: can't report purchase since adjust sdk is not initialized")
            return false
        }

        if (!mConnectivityManager.isConnectedToTheInternet()) {
            Log.d(TAG, "shouldReportPurchase:: can't log event since there is no the Internet Connection")
            return false
        }

        val shouldReportPurchase = !shouldSetPlayStoreKids()
        Log.d(TAG, "shouldReportPurchase: $shouldReportPurchase")
        return shouldReportPurchase
    }

    /**
     * With no privacy settings, the audience mode is null and the result is false.
     */
    private fun shouldSetPlayStoreKids(): Boolean {
        return mPrivacySettings?.getAudienceMode()
            .let { audienceMode -> audienceMode == AudienceMode.CHILDREN || audienceMode == AudienceMode.MIXED_CHILDREN }
    }

    /**
     * Returns an empty string when there is no activity or resources, which makes initAdjust skip
     * setFbAppId.
     */
    private fun getMetaAppIdFromStrings(serviceMap: TTPServiceManager.ServiceMap): String {
        val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        val activity = appInfo.activity
        val resources = activity?.resources

        if (activity == null || resources == null)
            return ""

        return resources.getString(R.string.facebook_application_id)
    }

    /**
     * A random UUID, so each new session id is unrelated to the one before.
     */
    private fun generateSessionId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Only writes the event and its parameters to the debug log.
     */
    private fun logAdjustEventForAutomation(eventName: String, jEventData: JSONObject) {
        Log.d(TAG, "event sent = $eventName. params = $jEventData")
    }

    /**
     * optJSONObject gives null when the key is missing or not an object, leaving logCpeEvent with
     * no tokens.
     */
    private fun readCpeEventMap(additionalConfig: JSONObject) {
        mAdjustCpeTokensMap = additionalConfig.optJSONObject("adjust_cpe_tokens")
    }
}
