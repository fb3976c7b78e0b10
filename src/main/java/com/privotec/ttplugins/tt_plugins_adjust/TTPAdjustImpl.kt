/*
 * Connects the plugin framework's attribution interfaces to the Adjust SDK. The constructor
 * collects services and configuration from the service map, then calls initAdjust, which starts
 * the SDK only after the audience mode and consent are known. After start, asynchronous SDK
 * callbacks fill the shared fields mAdId and mAdjustAttribution, and the attribution reports go
 * out only once both are present. Purchases, ad views, CPE events and Unity events become Adjust
 * events, and most of these paths are guarded by mSdkInitialized and the children-audience check.
 * Notifications for the game go through an optional Unity delegate.
 */
package com.privotec.ttplugins.tt_plugins_adjust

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
import com.privotec.ttplugins.tt_plugins_adjust.unity.TTPUnityAdjustDelegate
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPAttribution
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.common.TTPEventsFileHandler
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.enums.AudienceMode
import com.privotec.ttplugins.ttpcore.enums.ConsentType
import com.privotec.ttplugins.ttpcore.enums.TTPMMPType
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.interfaces.Adjust
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.AppsFlyer
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings
import com.privotec.ttplugins.ttpcore.interfaces.TTPIageSetListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPService
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

import java.util.HashMap
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements both the Adjust and AppsFlyer facades, so callers written against either interface
 * get Adjust values. The listener interfaces let this one instance be handed to AdjustConfig as
 * the receiver of every SDK callback.
 */
public class TTPAdjustImpl :
    AppLifeCycleOptionalListener,
    TTPService,
    AppsFlyer,
    Adjust,
    OnSessionTrackingSucceededListener,
    OnSessionTrackingFailedListener,
    OnAttributionChangedListener,
    OnEventTrackingSucceededListener,
    OnEventTrackingFailedListener,
    OnDeferredDeeplinkResponseListener {

    /**
     * Order matters here: services, config values and both listener lambdas are assigned before
     * initAdjust runs at the end. initAdjust reads the token, the privacy settings and the stored
     * ad id, and it may register ttpAgeSetListener.
     */
    constructor(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : super() {
        // Casting to a non-null type makes construction throw if the service is missing.
        // PrivacySettings, Analytics and the ads manager are cast as nullable, so those three may
        // be absent.
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        mPrivacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        mConnectivityManager = serviceMap.getService(TTPConnectivityManager::class.java) as TTPConnectivityManager
        mAnalytics = serviceMap.getService(Analytics::class.java) as Analytics?
        mLocalStorage = serviceMap.getService(TTPLocalStorage::class.java) as TTPLocalStorage
        adsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager?

        deepLinkValidator = TTPAdjustDeepLinkValidator()
        // Neither listener does any work of its own. Each one calls initAdjust again, and
        // initAdjust decides whether the new state is enough to start the SDK or only to resend
        // third-party sharing.
        ttpAgeSetListener = TTPIageSetListener {
            Log.d(TAG, "ageWasSetInMixedMode")
            initAdjust()
        }
        consentListener = PrivacySettings.Listener {
            Log.d(TAG, "onConsentUpdate")
            initAdjust()
        }

        mTTPAttribution = serviceMap.getService(TTPAttribution::class.java) as TTPAttribution

        // Two sections are read. The "adjust" section holds the tokens and the debug flag, and
        // "additionalConfig" holds the ad-view switch and the CPE token map. optString returns ""
        // for a missing token, and later guards treat "" as not configured.
        val config: JSONObject = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(CONFIG_NAME)
        val serviceConfig: JSONObject = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
        mAdjustToken = config.optString("adjustToken")
        mAdjustDebug = config.optBoolean("adjustDebug", false)
        mPurchaseEventToken = config.optString("adjustPurchaseEventToken")
        mAccumRevEventToken = config.optString("adjustUserAdRevenueToken")
        // Ad-view reporting stays on when the key is absent from additionalConfig.
        mSendAfAdView = serviceConfig.optBoolean(SEND_AF_AD_VIEW, true)
        mMetaAppId = getMetaAppIdFromStrings(serviceMap)
        Log.d(TAG, "init:token=" + mAdjustToken + " debug=" + mAdjustDebug + " sendAfAdView=" + mSendAfAdView)

        // The delegate is created only when a Unity messenger is registered. Every delegate call
        // uses ?., so without a messenger those notifications are skipped.
        val unityMessenger = serviceMap.getService(TTPUnityMessenger::class.java) as TTPUnityMessenger?
        unityMessenger?.let {
            mAdjustDelegate = TTPUnityAdjustDelegate(unityMessenger)
        }

        // An ad id persisted by an earlier run lets initAdjust skip the asynchronous getAdid
        // request and set user properties at once.
        mAdId = mLocalStorage.getString(PERSISTENCY_KEY_ADJUST_AD_ID)

        val lifecycleMgr = serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        // Registering makes onResume run on resume, and onResume is where mSessionId is assigned
        // for the attribution report.
        lifecycleMgr.register(this)

        // The SDK is switched offline or online on each connectivity change, even before
        // initAdjust has started it.
        mConnectivityManager.addListener { connected ->
            Log.d(TAG, "onConnectivityChanged:: connected - $connected")
            if (!connected) {
                com.adjust.sdk.Adjust.switchToOfflineMode()
            } else {
                com.adjust.sdk.Adjust.switchBackToOnlineMode()
            }
        }

        // Consent changes re-run initAdjust. This is the only retry path when initAdjust returned
        // early because consent was unknown.
        mPrivacySettings?.addListener(consentListener)

        // When the ads manager is not registered yet, it is picked up once the service manager
        // finishes setup. Until then, the null-safe call skips setting the "sot" ad-request
        // keyword.
        if (adsManager == null) {
            val serviceManager = serviceMap.getService(TTPServiceManager::class.java) as TTPServiceManager
            serviceManager.addSetupListener { services ->
                adsManager = services.getService(TTPAdsManager::class.java) as TTPAdsManager?
            }
        }

        readCpeEventMap(serviceConfig)

        initAdjust()
    }

    /**
     * Copies each top-level key of the params JSON into an Adjust callback parameter as a string.
     * For example, {"level":5,"mode":"hard"} gives level="5" and mode="hard". Invalid JSON is
     * printed and yields an event that carries only the token.
     */
    private fun createAdjustEvent(eventToken: String, params: String) : AdjustEvent {
        val adjustEvent = AdjustEvent(eventToken)
        val jsonParams = try {
            JSONObject(params)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
        jsonParams?.keys()?.forEach() {
            val value = jsonParams.get(it)
            adjustEvent.addCallbackParameter(it, value.toString())
        }
        return adjustEvent
    }

    /**
     * Reads the data URI of the activity's launch Intent and forwards it to the Unity delegate
     * only if TTPAdjustDeepLinkValidator accepts it. The same Intent is checked once after SDK
     * start and again on later resumes, so the validator decides whether a URI is passed on more
     * than once.
     */
    private fun extractIntentDeepLink() {
        var intentDeeplink = mAppInfo.activity.intent?.data
        Log.d(TAG, "extractDeepLink::" + intentDeeplink)
        if (intentDeeplink == null) {
            return
        }

        if (deepLinkValidator.validate(intentDeeplink)) {
            mAdjustDelegate?.onAdjustDeeplinkReceived(intentDeeplink.toString())
        } else {
            Log.d(TAG, "extractDeepLink::URL is used or is not valid.")
        }
    }

    private fun generateSessionId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Returns the facebook_application_id string resource, or "" when the activity or its
     * resources are null. initAdjust then skips setFbAppId.
     */
    private fun getMetaAppIdFromStrings(serviceMap: TTPServiceManager.ServiceMap) : String {
        val appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        if(appInfo.activity != null && appInfo.activity.resources != null) {
            return appInfo.activity.resources.getString(R.string.facebook_application_id)
        }

        return ""
    }

    /**
     * This runs from the constructor and again from the age and consent listeners. The token and
     * privacy checks come before the mSdkInitialized guard. A missing token is therefore recorded
     * as an error on every call, while a second successful pass only resends the third-party
     * sharing with the current consent.
     */
    private fun initAdjust() {
        Log.d(TAG, "initAdjust:mSdkInitialized=" + mSdkInitialized)
        if (mAdjustToken.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Token_Missing)
            Log.d(TAG, "initAdjust:token is empty")
            return
        }
        if (mPrivacySettings != null) {
            // With a mixed audience of unknown age, start is deferred and the age listener is
            // attached. This addListener call is made again on every such deferred attempt.
            if (mPrivacySettings!!.getAudienceMode() === AudienceMode.MIXED_UNKNOWN) {
                Log.d(TAG, "initAdjust:: age is mixed unknown. will not initiate")
                mPrivacySettings!!.addListener(ttpAgeSetListener)
                return
            }
            // Unknown consent returns without attaching anything. The consent listener added in
            // the constructor is what triggers the retry.
            if (mPrivacySettings!!.consent === ConsentType.UNKNOWN) {
                Log.d(TAG, "initAdjust:: consent is unknown. will not initiate")
                return
            }
        }
        if (mSdkInitialized) {
            setupAdjustThirdPartySharing()
            return
        }
        // The debug flag chooses the sandbox environment and passes false as the fourth
        // AdjustConfig argument. Otherwise the production environment is used and true is passed.
        val environment: String = if (mAdjustDebug) {
            AdjustConfig.ENVIRONMENT_SANDBOX
        } else {
            AdjustConfig.ENVIRONMENT_PRODUCTION
        }
        val adjustConfig = AdjustConfig(mAppInfo.activity, mAdjustToken, environment, !mAdjustDebug)
        adjustConfig.setLogLevel(LogLevel.DEBUG)
        adjustConfig.enableCostDataInAttribution()
        adjustConfig.enableSendingInBackground()
        if(mMetaAppId.isNotEmpty()) {
            adjustConfig.setFbAppId(mMetaAppId)
            Log.d(TAG, "initAdjust:setFbAppId metaAppId=" + mMetaAppId)
        } else {
            Log.d(TAG, "initAdjust:not setting setFbAppId since metaAppId is null or empty")
        }
        // All SDK callbacks are routed to this instance. They are set on the config before initSdk
        // receives it.
        adjustConfig.setOnSessionTrackingSucceededListener(this)
        adjustConfig.setOnSessionTrackingFailedListener(this)
        adjustConfig.setOnAttributionChangedListener(this)
        adjustConfig.setOnEventTrackingSucceededListener(this)
        adjustConfig.setOnEventTrackingFailedListener(this)
        adjustConfig.setOnDeferredDeeplinkResponseListener(this)
        adjustConfig.setExternalDeviceId(TTPUtils.getTTClientId(mLocalStorage))

        // Children and mixed-children audiences enable both COPPA and Play Store kids compliance
        // before start. The SDK is started only once, so a later change of audience mode does not
        // reconfigure these settings.
        if (shouldSetPlayStoreKids()) {
            adjustConfig.enableCoppaCompliance()
            adjustConfig.enablePlayStoreKidsCompliance()
        }
        com.adjust.sdk.Adjust.initSdk(adjustConfig)
        // The flag is set right after initSdk, so the age and consent listeners re-entering
        // initAdjust take the sharing-only path.
        mSdkInitialized = true
        extractIntentDeepLink()
        // Without a stored ad id, the SDK is asked for one. The callback sets user properties and
        // retries the attribution report with whatever attribution is cached by then. This is
        // needed because the getAdid and getAttribution callbacks may finish in either order.
        if (mAdId == null || mAdId!!.isEmpty()) {
            com.adjust.sdk.Adjust.getAdid { mAdId: String? ->
                this.mAdId = mAdId
                setUserProperties()
                reportAttributionEvent(mAdjustAttribution)
            }
        } else {
            setUserProperties()
        }

        // The attribution callback caches its data so that a later getAdid callback can report it.
        // If the ad id has not arrived yet, reportAttributionEvent drops this call.
        com.adjust.sdk.Adjust.getAttribution { attributionData ->
            mAdjustAttribution = attributionData
            reportAttributionEvent(attributionData)
        }
        setupAdjustThirdPartySharing()
    }

    /**
     * True only when the SDK has been started and the connectivity manager reports an internet
     * connection.
     */
    private fun initializedAndConnected(): Boolean {
        if (!mSdkInitialized) {
            Log.d(TAG, "initializedAndConnected::sdk is not initialized")
            return false
        }
        if (!mConnectivityManager.isConnectedToTheInternet()) {
            Log.d(TAG, "initializedAndConnected::there is no the Internet Connection")
            return false
        }
        return true
    }

    /**
     * Writes the event name and parameters to logcat only. Nothing is sent anywhere.
     */
    private fun logAdjustEventForAutomation(eventName:String, params: JSONObject?) {
        Log.d(TAG,"event sent = $eventName. params = $params")
    }

    /**
     * Keeps the "adjust_cpe_tokens" object, which maps CPE event names to Adjust event tokens. It
     * is null when absent, and then every logCpeEvent call records a token error.
     */
    private fun readCpeEventMap(additionalConfig: JSONObject) {
        mAdjustCpeTokensMap = additionalConfig.optJSONObject("adjust_cpe_tokens")
    }

    /**
     * Maps the Unity integer mediation code: 0 becomes ADMOB and any other value, such as 1,
     * becomes MAX. The float revenue is widened to Double, so 0.1f arrives as about 0.10000000149.
     */
    private fun reportAdViewUnity(
        mediation: Int,
        revenue: Float,
        currency: String,
        adunitId: String,
        network: String,
        networkPlacement: String,
        placement: String,
        creativeId: String
    ) {
        val ilrdData = TTPILRDData(revenue.toDouble(), currency, creativeId)
        ilrdData.setAdditionalILRDData(networkPlacement, placement)
        reportAdView(
            if (mediation == 0) TTPMediationType.ADMOB else TTPMediationType.MAX,
            adunitId, network, ilrdData
        )
    }

    /**
     * Needs both the attribution data and the ad id; a missing ad id records MMP_ADID_Missing.
     * This method is reached from the getAdid callback, the getAttribution callback and
     * onAttributionChanged, so it can run several times. Each of the two reports below keeps its
     * own once-per-instance flag.
     */
    private fun reportAttributionEvent(attributionData: AdjustAttribution?) {
        Log.d(TAG, "reportAttributionEvent::" + attributionData)
        if (attributionData == null) {
            Log.e(TAG, "reportAttributionEvent:: attribution data is not fetched")
            return
        }
        if (mAdId == null) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_ADID_Missing)
            Log.e(TAG, "reportAttributionEvent:: adid is not fetched")
            return
        }
        reportAttributionEventToDDNA(attributionData)
        reportAttributionEventToFirebase(attributionData)
    }

    private fun reportAttributionEventToDDNA(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToDDNA")
        // The flag is set before the mAnalytics check, so when no Analytics service exists the
        // report still counts as done and is not retried.
        if (mAttributionReportedToDDNA) {
            Log.e(TAG, "reportAttributionEvent:: attribution already reported")
            return
        }
        mAttributionReportedToDDNA = true
        if (mAnalytics == null) {
            return
        }
        try {
            val isFacebook = attributionData.fbInstallReferrer?.isNotEmpty() ?: false
            val params = JSONObject()
            // A null or empty network becomes "ORGANIC". For example, a network of "" gives
            // "ORGANIC", while a network of "x" stays "x".
            val campaign = attributionData.network?.let {
                if (it.isNotEmpty()) attributionData.network else "ORGANIC"
            } ?: "ORGANIC"
            val adId = mAdId ?: ""
            // AppsFlyer-style key names are filled from Adjust fields. The network goes to both
            // the channel and the media source, and creative, click label, cost amount and cost
            // currency go to afAttrSub1 through afAttrSub4.
            params.put("acquisitionChannel", campaign)
            params.put("afKeywords", "")
            params.put("afAttrStatus", "")
            params.put("afAttrMessage", "")
            params.put("afAttrMediaSource", campaign)
            params.put("afAttrCampaign", attributionData.campaign ?: "")
            params.put("afAttrSiteID", "")
            params.put("afAttrSub1", attributionData.creative ?: "")
            params.put("afAttrSub2", attributionData.clickLabel ?: "")
            // costAmount is NaN when no cost data came with the attribution. In that case an empty
            // string is sent instead of the number.
            params.put("afAttrSub3", if (!attributionData.costAmount.isNaN()) attributionData.costAmount else "")
            params.put("afAttrSub4", attributionData.costCurrency ?: "")
            params.put("afAttrSub5", "")
            params.put("afAttrClickTime", "")
            params.put("afAttrInstallTime", "")
            params.put("afAttrAgency", "")
            params.put("afAttrCostModel", attributionData.costType ?: "")
            params.put("afAttrIsFacebook", isFacebook)
            params.put("adName","")
            params.put("afAttrAdgroupName", attributionData.adgroup ?: "")
            params.put("afAttrAdgroupID","")
            params.put("afAttrCampaignID","")
            params.put("afAttrAdsetName",attributionData.trackerName ?: "")
            params.put("afAttrAdsetID",attributionData.trackerToken ?: "")
            params.put("afAttrAdID",adId)
            mAnalytics.logEvent(3L,"appsFlyerAttribution",params, false, true, true)
        } catch (e: Exception) {
            Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.message)
        }
    }

    /**
     * The persisted counter below is updated on every call and survives across launches. Values 0,
     * 1 and 2 advance by one, and 3 stays 3. With a stored 0, the first call only writes 1. The
     * next call, possibly in a later launch, sees 1, hands attribution to the game through
     * mTTPAttribution and writes 2. Later calls reach 3 and leave it there.
     */
    private fun reportAttributionEventToFirebase(attributionData: AdjustAttribution) {
        Log.d(TAG, "reportAttributionEventToFirebase")
        val campaign = attributionData.network?.let {
            if (it.isNotEmpty()) attributionData.network else "ORGANIC"
        } ?: "ORGANIC"

        // The parser's offer id and offer name are used only in the game handoff below.
        val adjustCampaignParser = TTPAdjustCampaignParser(attributionData.campaign)
        var offerId = adjustCampaignParser.getOfferIdOrName()

        val campaignName = adjustCampaignParser.getOfferName()
        var reportedCounter = mLocalStorage.getInt(REPORTED_TO_FIREBASE_COUNTER, 0)

        if (reportedCounter == 1) {
            mTTPAttribution.handleAttributionReportToGame(mAdjustDelegate, getAdjustId(), offerId, campaignName, campaign)
        }

        reportedCounter = if (reportedCounter < 3) reportedCounter + 1 else reportedCounter
        mLocalStorage.setInt(REPORTED_TO_FIREBASE_COUNTER, reportedCounter)

        // The flag check comes after the counter update, so a repeated call within one instance
        // still advances the stored counter.
        if (mAttributionReportedToFirebase) {
            Log.e(TAG, "reportAttributionEvent:: attribution already reported")
            return
        }
        mAttributionReportedToFirebase = true

        // The resolved source, for example "ORGANIC", becomes the "sot" ad-request keyword when an
        // ads manager is available.
        adsManager?.setKeywordForRequest("sot", campaign)

        if (mAnalytics == null) {
            return
        }

        try {
            val attributionDataParams = JSONObject()
            val attributionDataParams1 = JSONObject()

            val attributionCampaign = attributionData.campaign ?: ""
            val adId = mAdId ?: ""
            // The key layout matches the other report, but several keys carry different Adjust
            // fields here: cost type goes to adName, click label to afAttrSub5, cost currency to
            // afAttrAgency and cost amount to afAttrCampaignID. sessionId comes from onResume.
            attributionDataParams.put("afAttrMediaSource",campaign)
            attributionDataParams.put("afAttrCampaign",attributionCampaign)
            attributionDataParams.put("afAttrAdsetName",attributionData.trackerName ?: "")
            attributionDataParams.put("adName",attributionData.costType ?: "")
            attributionDataParams.put("afAttrSiteID","")
            attributionDataParams.put("acquisitionChannel", "")
            attributionDataParams.put("afKeywords", "")
            attributionDataParams.put("afAttrSub1", attributionData.creative ?: "")
            attributionDataParams.put("afAttrSub5", attributionData.clickLabel ?: "")
            attributionDataParams.put("afAttrAgency",attributionData.costCurrency ?: "")
            attributionDataParams.put("afAttrCampaignID", if (!attributionData.costAmount.isNaN()) attributionData.costAmount else "")
            attributionDataParams.put("afAttrAdsetID",attributionData.trackerToken ?: "")
            attributionDataParams.put("afAttrAdID",adId)
            attributionDataParams.put("afAttrAdgroupName",attributionData.adgroup ?: "")
            attributionDataParams.put("afAttrAdgroupID","")
            attributionDataParams.put("sessionId",mSessionId)
            attributionDataParams.put("mmp", "adjust")
            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData=" + attributionDataParams)

            attributionDataParams1.put("cost_cents_USD", "")
            attributionDataParams1.put("af_cpi", "")
            attributionDataParams1.put("is_first_launch", "")
            attributionDataParams1.put("af_ad_type", "")
            attributionDataParams1.put("af_status", "")
            attributionDataParams1.put("af_message", "")
            attributionDataParams1.put("af_sub2", "")
            attributionDataParams1.put("af_sub3", "")
            attributionDataParams1.put("af_sub4", "")
            attributionDataParams1.put("af_video_total_length", "")
            attributionDataParams1.put("af_video_played_length", "")
            attributionDataParams1.put("af_playable_played_length", "")
            attributionDataParams1.put("af_ad_time_viewed", "")
            attributionDataParams1.put("sessionId",mSessionId)
            Log.d(TAG, "reportAttributionEventToFirebase:reporting attributionData1=" + attributionDataParams1)
            mAnalytics.logEvent(4L,"appsFlyerAttribution",attributionDataParams, false, true, true)
        } catch (e: Exception) {
            Log.e(TAG, "failed to send attribution data to firebase. Exception - " + e.message)
        }
    }

    /**
     * The delegate first receives the current id, or "NA" when there is none, even if the id is
     * then rejected as missing. A non-empty id is persisted so later launches can skip getAdid,
     * and it is set as the "adjustId" user property.
     */
    private fun setUserProperties() {
        Log.d(TAG, "setUserProperties::" + mAdId)
        mAdjustDelegate?.onAdjustIdReceived(getAdjustId())
        if (mAdId == null || mAdId!!.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_ADID_Missing)
            return
        }
        mLocalStorage.setString(PERSISTENCY_KEY_ADJUST_AD_ID, mAdId)
        val userProperties: MutableMap<String, String> = HashMap()
        if (mAdId != null) {
            userProperties["adjustId"] = mAdId!!
        }
        if (mAnalytics != null) {
            mAnalytics.setUserProperties(userProperties)
        }
    }

    private fun setupAdjustThirdPartySharing() {
        Log.d(TAG, "setupAdjustThirdPartySharing:: ")

        // A new sharing object is built with sharing enabled on every call. It is sent both at
        // first start and on every later initAdjust pass.
        val adjustThirdPartySharing = AdjustThirdPartySharing(true)

        val privacy = mPrivacySettings
        // Inside a GDPR jurisdiction, eea is "1" and the two flags follow consent. For example,
        // consent to personalised ads but not to personal data gives ad_personalization "1" and
        // ad_user_data "0". Outside a GDPR jurisdiction, or with no privacy settings, eea is "0"
        // and both flags are "1".
        if (privacy != null && privacy.isGdprJurisdiction) {
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "1")
            val adPersonalization: String = if (privacy.hasUserConsentedToPersonalizedAds()) "1" else "0"
            val adUserData: String = if (privacy.hasUserGrantedConsentToPersonalData()) "1" else "0"
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", adPersonalization)
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", adUserData)
        } else {
            adjustThirdPartySharing.addGranularOption("google_dma", "eea", "0")
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", "1")
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", "1")
        }
        Log.d(TAG, "setupAdjustThirdPartySharing::" + adjustThirdPartySharing.granularOptions)
        com.adjust.sdk.Adjust.trackThirdPartySharing(adjustThirdPartySharing)
    }

    /**
     * True only when the SDK is started, the device is online, and the audience is neither
     * children nor mixed children.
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
        var shouldSetPlayStoreKids = shouldSetPlayStoreKids()
        Log.d(TAG,"shouldReportPurchase: ${shouldSetPlayStoreKids.not()}")
        return shouldSetPlayStoreKids.not()
    }

    /**
     * Null privacy settings count as a non-children audience.
     */
    private fun shouldSetPlayStoreKids(): Boolean {
        return mPrivacySettings != null && (mPrivacySettings!!.getAudienceMode() === AudienceMode.CHILDREN || mPrivacySettings!!.getAudienceMode() === AudienceMode.MIXED_CHILDREN)
    }

    /**
     * Passes the current activity to Adjust.gdprForgetMe.
     */
    override fun forgetUser() {
        Log.d(TAG, "forgetUser::")
        com.adjust.sdk.Adjust.gdprForgetMe(mAppInfo.activity)
    }

    /**
     * Builds JSON from three stored values and substitutes "NA" for each one that is null or
     * empty. For example, nothing stored gives
     * {"campaignId":"NA","mediaSource":"NA","campaignName":"NA"}. The JSONException branch returns
     * "{}".
     */
    override fun getAdjustAttributionData(): String {
        var campaign = mLocalStorage.getString(SAVED_UA_CAMPAIGN)
        var mediaSource = mLocalStorage.getString(SAVED_MEDIA_SOURCE)
        val campaignName = mLocalStorage.getString(SAVED_CAMPAIGN_NAME)

        if (campaign.isNullOrEmpty()) campaign = "NA"
        if (mediaSource.isNullOrEmpty()) mediaSource = "NA"
        val campaignNameValue = if (campaignName.isNullOrEmpty()) "NA" else campaignName

        return try {
            val jsonObject = JSONObject()
            jsonObject.put("campaignId", campaign)
            jsonObject.put("mediaSource", mediaSource)
            jsonObject.put("campaignName", campaignNameValue)
            jsonObject.toString()
        } catch (e: JSONException) {
            Log.e(TAG, "Error creating JSON object for getAttributionData", e)
            "{}"
        }
    }

    /**
     * Returns "NA" until an ad id is known from storage, getAdid or a session callback.
     */
    override fun getAdjustId(): String {
        return mAdId ?: "NA"
    }

    override fun getAppsFlyerAttributionData(): String {
        Log.e(TAG,"getAppsFlyerAttributionData:: Shouldn't be called for games that are using Adjust")
        return "{}"
    }

    /**
     * Callers using the AppsFlyer interface receive the Adjust ad id, with the same "NA" fallback.
     */
    override fun getAppsflyerId(): String {
        return mAdId ?: "NA";
    }

    /**
     * Returns the enum constant's position as a string, so reordering TTPMMPType changes this
     * value.
     */
    override fun getMmpType(): String {
        return TTPMMPType.TTP_MMP_ADJUST.ordinal.toString()
    }


    override fun getNameForFirebaseUserProperty() : String {
        return "adjustId";
    }

    override fun getServiceVersion(): String {
        return TTPUtils.parseServiceVersion("0.0.0.0.47")
    }

    override fun isAdjustIncluded(): Boolean {
        return true;
    }

    /**
     * Forwards any non-null link to the delegate without the validator used for launch Intents. It
     * always returns false.
     */
    override fun launchReceivedDeeplink(deeplink: Uri?): Boolean {
        Log.d(TAG, "launchReceivedDeeplink::" + deeplink)
        if (deeplink != null) {
            mAdjustDelegate?.onAdjustDeeplinkReceived(deeplink.toString())
        }
        return false
    }

    /**
     * Resolves the event name through the configured token map and sends a token-only event. For
     * example, with {"level_10":"tok"}, logCpeEvent("level_10") tracks token "tok". An unmapped
     * name, or no map at all, records MMP_Event_Token. Initialization and connectivity are not
     * checked here.
     */
    override fun logCpeEvent(eventName: String) {
        Log.d(TAG, "logCpeEvent eventName = $eventName")
        val eventTokenFromAdditionalConfigMap = mAdjustCpeTokensMap?.optString(eventName)
        if (eventTokenFromAdditionalConfigMap.isNullOrEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Event_Token)
            Log.d(TAG, "logCpeEvent:: event token is not configured in additional config for the event $eventName")
            return
        }
        Log.d(TAG, "logCpeEvent:: logCpeEvent to Adjust for eventToken = $eventTokenFromAdditionalConfigMap")

        val adjustEvent = AdjustEvent(eventTokenFromAdditionalConfigMap)
        com.adjust.sdk.Adjust.trackEvent(adjustEvent)
    }

    override fun logEvent(log: String, params: JSONObject?): Boolean {
        Log.d(TAG, "logEvent::" + log + " params=" + params)
        initializedAndConnected()
        return false
    }

    /**
     * The events file record gets revenue and currency but not eventToken, which is added
     * afterwards only for the logcat line. The Adjust event is built from the original params
     * string, so revenue and currency are not callback parameters. Revenue is attached only when
     * positive; for example, 0 or -1 sends the event without revenue.
     */
    fun logEventUnity(eventToken: String, params: String, revenue: Float, currency: String) {
        Log.d(TAG, "logEvent::" + eventToken + " params=" + params + " revenue=" + revenue + " currency=" + currency)
        val paramsObject = try {
            JSONObject(params)
        } catch(e: JSONException) {
            Log.d(TAG,"logEventUnity:$e")
            JSONObject()
        }
        val revenueDoubleVersion = revenue.toDouble()
        paramsObject.put("revenue", revenueDoubleVersion)
        paramsObject.put("currency", currency)
        TTPEventsFileHandler.getInstance().writeEvent(eventToken, "Adjust", paramsObject)
        paramsObject.put("eventToken",eventToken)
        logAdjustEventForAutomation("logEventUnity",paramsObject)

        val adjustEvent = createAdjustEvent(eventToken, params)
        if (revenue > 0) {
            adjustEvent.setRevenue(revenueDoubleVersion, currency)
        }
        com.adjust.sdk.Adjust.trackEvent(adjustEvent)
    }

    /**
     * Follows the same flow as logEventUnity, without any revenue or currency handling.
     */
    fun logNonRevenueEventUnity(eventToken: String, params: String): Unit {
        Log.d(TAG, "logEvent::" + eventToken + " params=" + params)
        val paramsObject = try {
            JSONObject(params)
        } catch(e: JSONException) {
            Log.d(TAG,"logNonRevenueEventUnity:$e")
            JSONObject()
        }
        TTPEventsFileHandler.getInstance().writeEvent(eventToken, "Adjust", paramsObject)
        paramsObject.put("eventToken",eventToken)
        logAdjustEventForAutomation("logNonRevenueEventUnity",paramsObject)

        val adjustEvent = createAdjustEvent(eventToken, params)
        com.adjust.sdk.Adjust.trackEvent(adjustEvent)
    }

    /**
     * Caches and reports the new attribution. If the ad id is still missing, the later getAdid
     * callback reuses this cached value.
     */
    override fun onAttributionChanged(attributionData: AdjustAttribution) {
        Log.d(TAG, "onAttributionChanged:" + attributionData)
        mAdjustAttribution = attributionData
        reportAttributionEvent(attributionData)
    }

    /**
     * A failed event only records MMP_Event_Failed. Nothing is retried.
     */
    override fun onEventTrackingFailed(eventFailureResponseData: AdjustEventFailure) {
        TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Event_Failed)
        Log.d(TAG, "onFinishedEventTrackingFailed::" + eventFailureResponseData)
    }

    override fun onEventTrackingSucceeded(eventSuccessResponseData: AdjustEventSuccess) {
        Log.d(TAG, "onFinishedEventTrackingSucceeded::" + eventSuccessResponseData)
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused")
    }

    /**
     * A new session always gets a fresh UUID. Otherwise the existing id is kept unless it is
     * empty.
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
        // Deep links are checked on resume only after start, because initAdjust performs the first
        // check itself right after initSdk.
        if (!mSdkInitialized) {
            return
        }
        extractIntentDeepLink()
    }

    /**
     * A failed session may still carry an adid, and only a non-empty one replaces mAdId.
     */
    override fun onSessionTrackingFailed(sessionFailureResponseData: AdjustSessionFailure) {
        TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Session_Tracking_Failed)
        Log.d(TAG, "onFinishedSessionTrackingFailed::" + sessionFailureResponseData)
        if (!sessionFailureResponseData.adid.isNullOrEmpty()) {
            mAdId = sessionFailureResponseData.adid
            setUserProperties()
        }
    }

    /**
     * The adid is taken as given, even null. setUserProperties then records MMP_ADID_Missing for a
     * null or empty id.
     */
    override fun onSessionTrackingSucceeded(sessionSuccessResponseData: AdjustSessionSuccess) {
        Log.d(TAG, "onFinishedSessionTrackingSucceeded::" + sessionSuccessResponseData)
        mAdId = sessionSuccessResponseData.adid
        setUserProperties()
    }

    /**
     * Reads network_name and campaign_name, using "NA" when the input is null or a key is absent.
     * The campaign name is then run through TTPAdjustCampaignParser.
     */
    override fun parseAttributionData(attributionData: JSONObject?): JSONObject {
        val parsedData = JSONObject()

        val networkName = attributionData?.optString("network_name", "NA") ?: "NA"
        val campaignName = attributionData?.optString("campaign_name", "NA") ?: "NA"

        val adjustCampaignParser = TTPAdjustCampaignParser(campaignName)
        val offerId = adjustCampaignParser.getOfferIdOrName()
        val offerName = adjustCampaignParser.getOfferName()

        parsedData.put("mediaSource", networkName)
        parsedData.put("campaign", offerId)
        parsedData.put("campaignId", offerName)

        return parsedData
    }

    override fun reportAccumulatedAdRevenue(revenue: Float) {
        Log.d(TAG, "reportAccumulatedAdRevenue: feature not available for Adjust");
    }

    /**
     * Guards run in order: the config switch, then the children audience, then SDK start.
     * Connectivity is not checked. The same fields go to the local events file and, as partner
     * parameters, to the SDK ad revenue, and a null network becomes "NA" in both.
     */
    override fun reportAdView(mediation: TTPMediationType, type: String?, network: String?, ilrdData: TTPILRDData?) {
        Log.d(TAG, "reportAdView:$mediation type=$type network=$network ilrdData=$ilrdData")
        if (!mSendAfAdView) {
            Log.d(TAG, "reportAdView called for $type but configured to not send - ignoring")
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
        // ADMOB maps to "admob_sdk". Every other mediation type maps to the MAX source string.
        val source = if (mediation == TTPMediationType.ADMOB) "admob_sdk" else "applovin_max_sdk"

        var eventParams = JSONObject()
        eventParams.put("mediationType", source)
        eventParams.put("revenue", ilrdData?.getRevenue())
        eventParams.put("currency", ilrdData?.getCurrency())
        eventParams.put("adRevenueUnit", type)
        eventParams.put("adRevenueNetwork", network ?: "NA")
        eventParams.put("AdFormat", type)
        eventParams.put("NetworkName", network ?: "NA")
        val networkPlacement = ilrdData?.getNetworkPlacement() ?: "NA"
        eventParams.put("NetworkPlacement", networkPlacement)
        val placement = ilrdData?.getPlacement() ?: "NA"
        eventParams.put("Placement", placement)
        val creativeIdentifier = ilrdData?.getCreativeIdentifier() ?: "NA"
        eventParams.put("CreativeIdentifier", creativeIdentifier)
        logAdjustEventForAutomation("reportAdView",eventParams)
        TTPEventsFileHandler.getInstance().writeEvent("reportAdView", "Adjust", eventParams)

        val adRevenue = AdjustAdRevenue(source)
        adRevenue.setRevenue(ilrdData?.getRevenue(), ilrdData?.getCurrency())
        adRevenue.setAdRevenueUnit(type)
        adRevenue.setAdRevenueNetwork(network ?: "NA")
        adRevenue.addPartnerParameter("AdFormat", type)
        adRevenue.addPartnerParameter("NetworkName", network ?: "NA")
        adRevenue.addPartnerParameter("NetworkPlacement", networkPlacement)
        adRevenue.addPartnerParameter("Placement", placement)
        adRevenue.addPartnerParameter("CreativeIdentifier", creativeIdentifier)

        com.adjust.sdk.Adjust.trackAdRevenue(adRevenue)
    }

    /**
     * This overload has no product id and delegates with null.
     */
    override fun reportPurchase(price: Float, currency: String?) {
        reportPurchase(price, currency, null)
    }
    /**
     * Checks run in order. A missing token records MMP_Purchase_Token. Next come start,
     * connectivity and audience through shouldReportPurchase. A price of exactly 0f and a null or
     * empty currency are then dropped without an error record. productId is only logged.
     */
    override fun reportPurchase(price: Float, currency: String?, productId: String?) {
        Log.d(TAG, "reportPurchase: price=$price currency=$currency productId=$productId");
        if (mPurchaseEventToken.isEmpty()) {
            TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Purchase_Token)
            Log.d(TAG, "reportPurchase: Can't report purchase since purchaseEventToken is empty");
            return;
        }
        if (!shouldReportPurchase()) {
            return;
        }
        if (price == 0f) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since price is zero");
            return;
        }
        if (currency.isNullOrEmpty()) {
            Log.d(TAG, "reportPurchase: Ignoring purchase report since currency is missing");
            return;
        }
        var eventParams = JSONObject()
        eventParams.put("eventToken", mPurchaseEventToken)
        eventParams.put("price", price)
        eventParams.put("currency", currency)
        logAdjustEventForAutomation("reportPurchase",eventParams)
        TTPEventsFileHandler.getInstance().writeEvent("reportPurchase", "Adjust", eventParams)

        val event = AdjustEvent(mPurchaseEventToken)
        event.setRevenue(price.toDouble(), currency)
        com.adjust.sdk.Adjust.trackEvent(event)
    }

    private lateinit var mAppInfo: TTPAppInfo

    /**
     * Holds the last attribution from getAttribution or onAttributionChanged, reused when the ad
     * id arrives later.
     */
    private var mAdjustAttribution : AdjustAttribution? = null
    /**
     * Null means no ad id is known yet. It is filled from storage, getAdid or the session
     * callbacks.
     */
    private var mAdId: String? = null
    private var mAdjustDebug = false
    /**
     * Stays null unless a Unity messenger service existed at construction.
     */
    private var mAdjustDelegate: TTPUnityAdjustDelegate? = null
    private var mAdjustCpeTokensMap : JSONObject? = null
    private var mAdjustToken: String
    private val mAnalytics: Analytics?
    private var mAttributionReportedToDDNA = false
    private var mAttributionReportedToFirebase = false
    private var mConnectivityManager: TTPConnectivityManager
    private var mLocalStorage: TTPLocalStorage


    /**
     * Set only after initSdk has been called, and never cleared.
     */
    private var mSdkInitialized : Boolean = false
    /**
     * Assigned in onResume before it is read by the report that uses it.
     */
    private lateinit var mSessionId : String
    private var mAccumRevEventToken : String = ""
    /**
     * Overwritten in the constructor from additionalConfig, where a missing key means true.
     */
    private var mSendAfAdView = false
    private var mMetaAppId = ""
    private val mPrivacySettings: PrivacySettings?

    private var adsManager: TTPAdsManager?

    private val deepLinkValidator: TTPAdjustDeepLinkValidator

    /**
     * Kept as fields so that the same listener objects are handed to addListener on each attempt.
     */
    private val ttpAgeSetListener: TTPIageSetListener

    private val consentListener: PrivacySettings.Listener

    private lateinit var mTTPAttribution: TTPAttribution

    private var mPurchaseEventToken: String = ""

    /**
     * Configuration and local-storage keys. The counter key and the ad-id key persist across
     * processes, so renaming them resets the handoff counter and drops the cached ad id.
     */
    companion object {
        private const val SEND_AF_AD_VIEW = "sendAfAdView"
        private const val CONFIG_NAME = "adjust"
        private const val SAVED_UA_CAMPAIGN = "savedUaCampaign"
        private const val SAVED_MEDIA_SOURCE = "savedMediaSource"
        private const val SAVED_CAMPAIGN_NAME = "savedCampaignName"
        private const val REPORTED_TO_FIREBASE_COUNTER = "reportedToFirebaseCounter"
        private const val TAG = "TTPAdjustImpl"
        private const val PERSISTENCY_KEY_ADJUST_AD_ID = "AdjustAdId"
    }

}
