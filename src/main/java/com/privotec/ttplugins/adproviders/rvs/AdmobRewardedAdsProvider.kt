/*
 * Connects a rewarded-video manager to the plugin's reporting and event layers. The class creates
 * the manager with itself as the manager's listener. It passes configuration, caching and show
 * calls down to the manager. It passes load, show, click, close and revenue callbacks up to an
 * events listener, to the ad provider's reporting methods and to an impression handler. Rewards
 * earned during a show go to a separately set reward listener. The first revenue seen is turned
 * into an eCPM once, stored in local storage and set as an analytics user property, and it is
 * restored at construction when already stored.
 */
package com.privotec.ttplugins.adproviders.rvs

import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.enums.TTPMediationType
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsProvider
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoEventsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import org.json.JSONObject
import kotlin.math.roundToInt

class AdmobRewardedAdsProvider(
    serviceMap: TTPServiceManager.ServiceMap,
    private val adProvider: TTPAdProviderInternal
) : TTPRewardedAdsProvider, TTPRewardedAdsListener {

    /**
     * Null until setListener is called, and every forwarding call uses a safe call, so events that
     * arrive before registration are dropped.
     */
    private var adEventsListener: TTPRewardedVideoEventsListener? = null
    private var earnedRewardListener: TTPEarnedRewardListener? = null
    /**
     * Passing this registers the provider as the manager's TTPRewardedAdsListener, so the override
     * callbacks below are driven by that manager.
     */
    private var rewardedVideoManager: TTPRewardedVideoManager = serviceMap.getService(TTPAdsManager::class.java).createRewardedVideoManager(this)
    private val localStorage = serviceMap.getService(TTPLocalStorage::class.java)
    private val analytics = serviceMap.getService(Analytics::class.java)
    private var adType: TTPAdType = TTPAdType.REWARDED_ADS
    /**
     * The handler's location is written by show and read back in onClosed.
     */
    private var impressionHandler: TTPImpressionHandler = TTPImpressionHandler(serviceMap, adType)
    /**
     * Decided once at construction: any platform string other than "max" yields ADMOB, which picks
     * which revenue callback feeds the first-eCPM logic.
     */
    private val mediationType: TTPMediationType = if (serviceMap.getService(TTPAdsManager::class.java).getAdPlatform() == "max") TTPMediationType.MAX else TTPMediationType.ADMOB

    /**
     * Once true, onFirstAdRevenue returns early, so the eCPM is recorded at most once per
     * instance.
     */
    private var isFirstAdECPMSent = false
    companion object {
        private const val USERPREFS_FIRST_AD_ECPM = "ttpFirstAdECPM"
        private const val TAG = "AdmobRewardedAdsProvider"
    }

    init {
        // -1 means no first-ad eCPM has been stored yet
        localStorage.getFloat(USERPREFS_FIRST_AD_ECPM, -1f).let {
            // For example, a stored 2500f is pushed as the user property "2500" and marks the eCPM
            // as sent, so later revenue callbacks never overwrite it.
            if (it != -1f) {
                setUserPropertyECPM(it)
                isFirstAdECPMSent = true
            }
        }
    }

    override fun disable() {
        rewardedVideoManager.disable()
    }

    override fun disableAd(location: String) {
        adEventsListener?.disableAd(location)
    }

    override fun getKey(): String {
        return rewardedVideoManager.getKey()
    }

    override fun getLocationsWithTheSameKey(location: String): List<String> {
        return rewardedVideoManager.getLocationsWithTheSameKey(location)
    }

    override fun loaded(location: String?) = rewardedVideoManager.isLoaded(location)

    override fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)
    {
        adEventsListener?.onILRD(impressionHandler.createILRDParametersForUnity(ilrdData, ad.getAdNetwork()))
        // Under ADMOB the first-eCPM value comes from the impression-level revenue here; under MAX
        // it comes from onAdRevenueReceived instead.
        if (mediationType == TTPMediationType.ADMOB)
            onFirstAdRevenue(ilrdData.revenue.toFloat())
    }

    override fun onAdRevenueReceived(revenue: Double) {
        Log.d(TAG, "onAdRevenueReceived:${revenue}")
        adEventsListener?.onAdRevenueReceived(revenue)

        // Events are forwarded for both mediation types, but only MAX uses this revenue for the
        // first eCPM.
        if(mediationType == TTPMediationType.MAX)
            onFirstAdRevenue(revenue.toFloat())
    }

    override fun onClick(ad: TTPAd) {
        Log.d(TAG, "onAdClicked")
        adEventsListener?.onAdClicked(ad.getAdNetwork())
    }

    override fun onClosed(ad: TTPAd) {
        Log.d(TAG, "onAdDismissedFullScreenContent")
        // The location is taken from the impression handler, which holds whatever the last show
        // call set.
        adEventsListener?.onAdClosed(ad.getAdNetwork(), impressionHandler.location)
    }

    override fun onFailedToLoad(ad: TTPAd, errorMessage: String, location: String, adUnitId: String?, isLastAdUnit: Boolean, isWaterfall: Boolean) {
        Log.d(TAG, "onAdFailedToLoad:$errorMessage")
        // Every failed ad unit is reported, with the ad unit id attached only in waterfall mode.
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (isWaterfall) adUnitId else null)
        // Only the last ad unit's failure produces a not-ready event and a listener callback, so
        // failures earlier in the waterfall stay internal.
        if (isLastAdUnit) {
            adProvider.sendAdReadyEvent(false, ad.getAdNetwork(), adType, ad, null, errorMessage, null)
            adEventsListener?.onAdFailedToLoad(ad.getAdNetwork(), errorMessage, location)
        }
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData) {
        onILRDDataReceived(ad, ilrdData, null)
    }

    override fun onILRDDataReceived(ad: TTPAd, ilrdData: TTPILRDData, adUnitId: String?) {
        Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${ilrdData.revenue}")

        impressionHandler.handleImpression(ad, ilrdData, adUnitId)
    }

    override fun onLoaded(ad: TTPAd, revenue: Double?, location: String, adUnitId: String?, isWaterfall: Boolean) {
        adProvider.sendAdLoadedInfo(adType, ad.getAdapterResponseInfo(), if (isWaterfall) adUnitId else null)
        adProvider.sendAdReadyEvent(true, ad.getAdNetwork(), adType, ad, revenue, null, adUnitId)
        adEventsListener?.onAdLoaded(ad.getAdNetwork(), location)
    }

    override fun onShowFailed(ad: TTPAd, errorMessage: String?, adUnitId: String?) {
        Log.d(TAG, "onAdFailedToShowFullScreenContent: $errorMessage")
        impressionHandler.sendAdShowFailedEvent(adType, errorMessage, adUnitId)
        // Unlike onClosed, the location here is read from the manager rather than the impression
        // handler.
        adEventsListener?.onAdFailedToShow(ad.getAdNetwork(), errorMessage, rewardedVideoManager.getLocation())
    }

    override fun onShown(ad: TTPAd) {
        Log.d(TAG, "onAdShowedFullScreenContent")
        Log.d("TTPRewardedVideoAd", "onAdShown:location=${impressionHandler.location}")
        // These two lines only log the parameters that the impression handler builds from the
        // currently shown ad; nothing is sent from here.
        Log.d("TTPRewardedVideoAd", "local log - adShow , params - ${getAdShowEventParameters()}")
        Log.d("TTPRewardedVideoAd", "local log - custom_ad_impression , params - ${createFirebaseAdImpressionEvent()}")
        adEventsListener?.onAdShown(ad.getAdNetwork(), rewardedVideoManager.getLocation())
    }

    override fun sendAdRequest(adUnitId: String?, adRequestId: String) {
        adProvider.sendAdRequestEvent(adType, adUnitId, adRequestId)
    }

    override fun setKey(key: String, hadPriorRemoteConfig: Boolean) {
        rewardedVideoManager.setKey(key, hadPriorRemoteConfig)
    }

    override fun setListener(listener: TTPRewardedVideoEventsListener) {
        this.adEventsListener = listener
    }

    override fun setRewardListener(listener: TTPEarnedRewardListener?) {
        this.earnedRewardListener = listener
    }

    override fun setWaterfall(waterfall: List<String>, hadPriorRemoteConfig: Boolean) {
        rewardedVideoManager.setWaterfall(waterfall, hadPriorRemoteConfig)
    }

    override fun show(location: String) {
        // The location is set before showing so that impression and close callbacks for this show
        // see it, and the previous interMode is cleared.
        impressionHandler.location = location
        impressionHandler.interMode = null
        // The lambda reads earnedRewardListener when the reward fires, so a listener replaced or
        // cleared during the show is what receives it.
        rewardedVideoManager.show(location) { rewardType: String, rewardAmount: Int, rewardId: String? ->
            earnedRewardListener?.onUserEarnedReward(
                rewardType, rewardAmount, rewardId
            )
        }
    }

    override fun startCaching() {
        rewardedVideoManager.startCaching()
    }

    override fun updateLocationsConfiguration(configuration: JSONObject?) {
        rewardedVideoManager.updateLocationsConfiguration(configuration)
    }

    private fun createFirebaseAdImpressionEvent(): JSONObject {
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedVideoManager.getShownRewardedAd())
    }

    private fun getAdShowEventParameters() : JSONObject {
        return impressionHandler.getAdShowEventParameters(rewardedVideoManager.getShownRewardedAd())
    }

    private fun onFirstAdRevenue(adECPM: Float) {
        if (isFirstAdECPMSent) {
            return
        }

        // Revenue is scaled by 1000 to give a per-thousand value; for example, 0.0042 is stored as
        // 4.2 and reported as "4".
        localStorage.setFloat(USERPREFS_FIRST_AD_ECPM, adECPM * 1000)
        isFirstAdECPMSent = true
        setUserPropertyECPM(adECPM * 1000)
    }

    private fun setUserPropertyECPM(adECPM: Float){
        Log.d(TAG, "setUserPropertyECPM::adECPM=${adECPM}")
        // If the Analytics service is null, no property is sent. roundToInt throws on a NaN value.
        analytics?.setUserProperties(hashMapOf("adECPM" to adECPM.roundToInt().toString()))
    }
}
