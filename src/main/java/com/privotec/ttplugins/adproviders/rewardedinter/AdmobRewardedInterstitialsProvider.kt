/*
 * Connects a rewarded interstitial ad to the plugin's ad-event reporting and to an optional
 * listener. Activity and ads manager are fetched from the service map once. Each loadAd call takes
 * the manager's current rewarded interstitial, stamps a new request id on it and installs
 * callbacks. Those callbacks send ready events, track paid impressions and forward results to the
 * listener. show records the placement on the impression handler before displaying the ad and
 * relays earned rewards. Every other method reads the latest ad and falls back when it is absent.
 */
package com.privotec.ttplugins.adproviders.rewardedinter

import android.app.Activity
import android.util.Log
import com.privotec.ttplugins.adproviders.TTPAdProviderInternal
import com.privotec.ttplugins.adproviders.TTPImpressionHandler
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdType
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdsManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialAdListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedInterstitialsProvider
import java.util.UUID
import org.json.JSONObject

class AdmobRewardedInterstitialsProvider(serviceMap: TTPServiceManager.ServiceMap, private val adProvider: TTPAdProviderInternal) :
    TTPRewardedInterstitialsProvider {

    /**
     * Fetched once at construction; a service of another type makes the cast throw, and this
     * activity is used for every show.
     */
    private val activity: Activity = (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).activity
    private val adsManager : TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    private var rewardedInterstitialAd: TTPRewardedInterstitialAd? = null

    internal var rewardedInterstitialListener: TTPRewardedInterstitialsListener? = null
    /**
     * Although this is a var, the handler below copies its value at construction, so reassigning
     * it later changes the events this class sends but not the handler's type.
     */
    internal var adType = TTPAdType.REWARDED_INTERSTITIAL
    internal var impressionHandler = TTPImpressionHandler(serviceMap, adType)

    override fun loadAd(key: String) {
        Log.d(TAG, "loadAd::key=$key")
        // Replaced on each call, so later calls to show and loaded act on the newest ad object
        // from the manager.
        rewardedInterstitialAd = adsManager.rewardedInterstitialAd
        // A fresh id per load, captured by the callbacks, so a result is matched to its own
        // request even when loads overlap.
        val adRequestId = UUID.randomUUID().toString()
        // Callbacks go on before the request event and the load, so nothing reported during loadAd
        // is lost.
        rewardedInterstitialAd?.setAdListener(object : TTPRewardedInterstitialAdListener {
            override fun onFailedToLoad(ad: TTPAd, error: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$error")
                ad.adRequestId = adRequestId
                adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo)
                // The failure is reported as a ready event with false and the error text, using
                // getAdNetwork, which falls back to the manager's default name.
                adProvider.sendAdReadyEvent(false, getAdNetwork(), adType, ad, null, error)
                rewardedInterstitialListener?.onAdFailedToLoad(ad.adNetwork, error)
            }

            override fun onLoaded(ad: TTPAd, adValue: Double?) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                ad.adRequestId = adRequestId
                adProvider.sendAdLoadedInfo(adType, ad.adapterResponseInfo)
                adProvider.sendAdReadyEvent(true, getAdNetwork(), adType, ad,  adValue)
                rewardedInterstitialListener?.onAdLoaded(ad.adNetwork)
            }

            override fun onAdRevenuePaid(ad: TTPAd, adValue: TTPILRDData) {
            }

            override fun onAdRevenueReceived(adValue: Double) {
            }

            override fun onILRDDataReceived(ad: TTPAd, adValue: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${adValue.revenue}")
                // The impression is recorded first, then the ILRD data is reshaped into the
                // parameters handed to the listener.
                impressionHandler.handleImpression(ad, adValue)
                rewardedInterstitialListener?.onILRD(impressionHandler.createILRDParametersForUnity(adValue, ad.adNetwork))
            }

            override fun onShowFailed(errorMsg: String?) {
                impressionHandler.sendAdShowFailedEvent(adType, errorMsg)
                rewardedInterstitialListener?.onAdFailedToShow(errorMsg)
            }

            override fun onShown(ad: TTPAd) {
                rewardedInterstitialListener?.onAdShown(ad.adNetwork)
            }

            override fun onClosed(ad: TTPAd) {
                rewardedInterstitialListener?.onAdClosed(ad.adNetwork)
            }

            override fun onClick(ad: TTPAd) {
                rewardedInterstitialListener?.onAdClicked(ad.adNetwork)
            }
        })
        // Emitted before the load begins, so it always precedes the matching ready event with the
        // same id.
        adProvider.sendAdRequestEvent(adType,null,adRequestId)
        rewardedInterstitialAd?.loadAd(key)
    }

    override fun getAdShowEventParameters() : JSONObject{
        // Reads the current ad, which is null if no load has happened.
        return impressionHandler.getAdShowEventParameters(rewardedInterstitialAd)
    }

    override fun createFirebaseAdImpressionEvent() : JSONObject{
        // Unlike the show parameters, this passes null ahead of the ad.
        return impressionHandler.createFirebaseCustomAdImpressionEvent(null, rewardedInterstitialAd)
    }

    // ============================================================================================
    // Loaded
    // ============================================================================================
    override fun loaded() : Boolean {
        // Stays false until a load has stored an ad that reports itself loaded.
        return rewardedInterstitialAd?.isLoaded ?: false
    }

    // ============================================================================================
    // Show
    // ============================================================================================
    override fun show(location: String) {
        // Location and inter mode are set on the handler before display, so impression events
        // raised by this show carry them.
        impressionHandler.setLocation(location)
        impressionHandler.setInterMode(null)
        // The reward callback is the only path by which amount, reward type and adapter network
        // reach the listener; with no stored ad, nothing is shown or rewarded.
        rewardedInterstitialAd?.show(activity) { amount, rewardType, adapterNetwork ->
            rewardedInterstitialListener?.onUserEarnedReward(amount, rewardType, adapterNetwork)
        }
    }
    // ============================================================================================
    // Listener
    // ============================================================================================
    override fun setListener(listener: TTPRewardedInterstitialsListener?) {
        // Passing null detaches the listener, and later callbacks are then silently skipped.
        rewardedInterstitialListener= listener
    }

    override fun getAdNetwork(): String {
        // Returns the ad's network when one is stored, otherwise the manager's default network
        // name.
        return rewardedInterstitialAd?.adNetwork ?: adsManager.defaultNetworkName
    }

    companion object {
        private const val TAG = "AdmobRewardedInterstitialsProvider"
    }
}
