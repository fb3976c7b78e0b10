/*
 * Turns one paid ad impression into AppsFlyer, revenue and analytics reports, and builds the
 * parameter objects for ad-show, impression, ILRD and show-failure events. Each handler is bound
 * to one ad type and takes its collaborators from the service map when constructed. The session
 * manager and ads manager must be present or construction throws, while analytics, AppsFlyer and
 * the revenue tracker are skipped when absent. trackPaidImpression builds a base from
 * buildAdShowParams and logs it as two adShow events, adds ad_impression for MAX or CloudX, then
 * logs custom_ad_impression from buildFirebaseImpressionParams. The placement and
 * interstitialRvMode fields are read at build time, so set them before tracking.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.enums.TTPMediationType
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.RevenueTracker
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

import org.json.JSONException
import org.json.JSONObject

internal class ImpressionHandler(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adType: TTPAdType,
    private val mediationType: TTPMediationType?,
    private val platformOverride: String?,
    private val defaultNetwork: String?
) {
    /**
     * The !! throws a NullPointerException during construction if no session manager is
     * registered; its sessionNumber is read on every adShow build.
     */
    private val sessionManager = serviceMap.getService<TTPSessionMgr>(TTPSessionMgr::class.java)!!
    private val analytics = serviceMap.getService<Analytics?>(Analytics::class.java)
    private val appsFlyer = serviceMap.getService<AppsFlyer?>(AppsFlyer::class.java)
    private val adsManager = serviceMap.getService<TTPAdsManager>(TTPAdsManager::class.java)!!
    private val revenueTracker = serviceMap.getService<RevenueTracker?>(RevenueTracker::class.java)

    /**
     * Sent as the adShow "location" field; stays "default" until a caller assigns it.
     */
    var placement: String = "default"
    /**
     * Only the two backfill modes add a GameAdTypeMode field; null or any other mode adds nothing.
     */
    var interstitialRvMode: TTPInterstitialRvMode? = null

    fun trackPaidImpression(
        ad: TTPAd,
        data: TTPILRDData,
        adUnitId: String? = null,
        calculatedCPM: Double? = null,
        adUnitCPM: Double? = null
    ) {
        Log.d("TTPImpressionHandler", "request: paidEventHandler block called:adNetwork=${ad.adNetwork} mnAdType=$adType")
        // A mediation type passed to the constructor wins. Otherwise only an exact "max" platform
        // string picks MAX, and every other string falls to ADMOB.
        val resolvedMediation = mediationType ?: if (adsManager.adPlatform == "max") TTPMediationType.MAX else TTPMediationType.ADMOB
        Log.d("TTPImpressionHandler", "handleImpression: mediationType=$resolvedMediation (override=${mediationType != null}) revenue=${data.revenue} adUnitId=$adUnitId")

        // Maps the ad type to a short label; any type other than the four listed is reported as
        // "none".
        appsFlyer?.reportAdView(
            resolvedMediation,
            if (adType == TTPAdType.BANNERS) "banners"
            else if (adType == TTPAdType.INTERSTITIALS) "interstitial"
            else if (adType == TTPAdType.REWARDED_ADS) "rv"
            else if (adType == TTPAdType.APP_OPEN) "appopen" else "none",
            ad.adNetwork,
            data
        )
        analytics?.accumulateRevenue(data.revenue)
        revenueTracker?.trackAdUserProperties(adType, data.revenue)

        val paidEventInfo = buildAdShowParams(ad)
        // Copies the base before any revenue fields are added, so both adShow events share
        // placement and session fields but carry different revenue fields.
        val paidEventInfoFirebase = JSONObject(paidEventInfo.toString())
        // If a put throws, the remaining puts are skipped, yet both events below are still logged
        // with whatever was already added.
        try {
            paidEventInfo.put("ilrd_publisher_revenue", data.revenue)
            paidEventInfo.put("value", data.revenue)
            paidEventInfo.put("currency", "USD")
            paidEventInfo.put("creativeId", data.creativeIdentifier)
            // Precision goes into the first event only for AdMob and CloudX, while the copy always
            // gets it.
            if (resolvedMediation == TTPMediationType.ADMOB || resolvedMediation == TTPMediationType.CLOUDX) {
                paidEventInfo.put("ilrd_precision", data.precision)
            }
            paidEventInfo.put("adRequestId", ad.adRequestId ?: "NA")
            paidEventInfoFirebase.put("ilrd_precision", data.precision)
            paidEventInfoFirebase.put("value", data.revenue)
            paidEventInfoFirebase.put("currency", "USD")

            if (!adUnitId.isNullOrEmpty()) {
                paidEventInfo.put("adUnitId", adUnitId)
                paidEventInfoFirebase.put("adUnitId", adUnitId)
            }
            if (calculatedCPM != null) {
                paidEventInfo.put("calculatedCPM", calculatedCPM)
            }
            if (adUnitCPM != null) {
                paidEventInfo.put("adUnitCPM", adUnitCPM)
            }
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "request: paidEventHandler: can't create paidEventInfo")
            e.printStackTrace()
        }

        // The same event name is logged with 2 for the full params and 1 for the smaller copy.
        analytics?.logEvent(2L, "adShow", paidEventInfo, false)
        analytics?.logEvent(1L, "adShow", paidEventInfoFirebase, false)

        // The platform label is "CloudX" for CloudX and "AppLovin" for MAX; ad fields that return
        // null are sent as "NA".
        if (resolvedMediation == TTPMediationType.MAX || resolvedMediation == TTPMediationType.CLOUDX) {
            val adImpressionEventInfo = JSONObject()
            try {
                adImpressionEventInfo.put("value", data.revenue)
                adImpressionEventInfo.put("currency", "USD")
                adImpressionEventInfo.put("ad_platform", if (resolvedMediation == TTPMediationType.CLOUDX) "CloudX" else "AppLovin")
                adImpressionEventInfo.put("ad_source", ad.adImpressionNetworkName() ?: "NA")
                adImpressionEventInfo.put("ad_unit_name", ad.adImpressionAdUnitId() ?: "NA")
                adImpressionEventInfo.put("ad_format", ad.adImpressionAdFormat() ?: "NA")
            } catch (e: JSONException) {
                Log.e("TTPImpressionHandler", "request: paidEventHandler: can't create paidEventInfo")
                e.printStackTrace()
            }
            analytics?.logEvent(2L, "ad_impression", adImpressionEventInfo, false)
        }

        // Sent for every mediation type, with one more trailing flag than the adShow calls.
        analytics?.logEvent(2L, "custom_ad_impression", buildFirebaseImpressionParams(ad, data), false, true)
    }

    /**
     * Starts from the shared per-ad params, then adds type, network, placement and session index.
     * A null ad gives an empty adProvider, and a JSONException returns the partly filled object.
     */
    fun buildAdShowParams(ad: TTPAd?): JSONObject {
        val params = TTPAdProviderUtils.createParamsForEvent(ad)
        try {
            params.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            params.put("adProvider", ad?.adNetwork ?: "")
            params.put("inHouse", 0)
            params.put("location", placement)
            params.put("sessionIndex", sessionManager.sessionNumber)
            if (interstitialRvMode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL) {
                params.put("GameAdTypeMode", "RV_backfill")
            } else if (interstitialRvMode == TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE) {
                params.put("GameAdTypeMode", "RV_max_value")
            }
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create params for adShow event. exception - $e")
        }
        return params
    }

    /**
     * With null data, value and currency are "NA". The source falls back from the ad's network to
     * defaultNetwork, then to the ads manager's default name, so a null ad and null defaultNetwork
     * give adsManager.defaultNetworkName.
     */
    fun buildFirebaseImpressionParams(ad: TTPAd?, data: TTPILRDData?): JSONObject {
        val params = JSONObject()
        try {
            params.put("value", if (data != null) data.revenue else "NA")
            params.put("currency", if (data != null) data.currency ?: "NA" else "NA")
            params.put("ad_format",
                if (adType == TTPAdType.BANNERS) "Banner"
                else if (adType == TTPAdType.INTERSTITIALS) "Interstitial"
                else if (adType == TTPAdType.REWARDED_ADS) "RewardedVideo"
                else if (adType == TTPAdType.APP_OPEN) "appopen" else "none")
            // platformOverride replaces the ads manager's platform string when set.
            params.put("ad_platform", platformOverride ?: adsManager.adPlatform)
            params.put("ad_source", ad?.adNetwork ?: defaultNetwork ?: adsManager.defaultNetworkName)
            params.put("ad_unit_name", ad?.adImpressionAdUnitId() ?: "NA")
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "createFirebaseAdImpressionEvent: can't create event params")
            e.printStackTrace()
        }
        return params
    }

    /**
     * The network is resolved as networkOverride, then defaultNetwork, then the ads manager's
     * default name. Every other field is copied straight from the ILRD data.
     */
    fun buildIlrdParams(ttpilrdData: TTPILRDData, networkOverride: String?): JSONObject {
        val ilrdEventParams = JSONObject()
        try {
            ilrdEventParams.put("network", networkOverride ?: defaultNetwork ?: adsManager.defaultNetworkName)
            ilrdEventParams.put("revenue", ttpilrdData.revenue)
            ilrdEventParams.put("currency", ttpilrdData.currency)
            ilrdEventParams.put("precision", ttpilrdData.precision)
            ilrdEventParams.put("adUnitID", ttpilrdData.adUnitID)
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create ILRD params. exception - $e")
            e.printStackTrace()
        }
        return ilrdEventParams
    }

    /**
     * The adType parameter shadows the handler's field, so the reported type is the one passed in.
     * A null message becomes "unknown error", and an empty adUnitId is left out.
     */
    fun logAdShowFailed(adType: TTPAdType, errorMessage: String?, adUnitId: String?) {
        try {
            val eventParams = JSONObject()
            eventParams.put("adType", TTPAdProviderUtils.adShowAdType(adType))
            eventParams.put("error", errorMessage ?: "unknown error")
            if (!adUnitId.isNullOrEmpty()) {
                eventParams.put("adUnitId", adUnitId)
            }
            analytics?.logEvent(2L, "adShowFailed", eventParams, false, true)
        } catch (e: JSONException) {
            Log.e("TTPImpressionHandler", "failed to create adShowFailed. exception -$e")
            e.printStackTrace()
        }
    }
}
