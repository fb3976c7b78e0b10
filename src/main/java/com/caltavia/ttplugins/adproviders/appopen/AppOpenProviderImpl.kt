/*
 * Connects a single app-open ad to the plugin's ad-event reporting and to one listener.
 * Collaborators are resolved from the service map at construction. Every loadAd call takes the ads
 * manager's current app-open ad, tags it with a fresh request id and attaches a callback object.
 * That object turns load, revenue, show, close and click results into provider events, impression
 * tracking and listener calls. The other methods read that ad, falling back when no load has run
 * yet.
 */
package com.caltavia.ttplugins.adproviders.appopen

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.adproviders.ImpressionHandler
import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import java.util.UUID
import org.json.JSONObject

internal class AppOpenProviderImpl(serviceMap: TTPServiceManager.ServiceMap,  private val mAdProvider: TTPAdProviderImpl) :
    TTPAppOpenProvider {

    /**
     * Resolved once at construction; if the service map returns a different type, the cast throws,
     * and this activity is reused for every load and show.
     */
    private val mActivity: Activity = (serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo).activity
    private val mAdsManager : TTPAdsManager = serviceMap.getService(TTPAdsManager::class.java) as TTPAdsManager
    /**
     * Null until loadAd runs, which is why every method below reads it with a safe call or a
     * fallback.
     */
    private var mAppOpenAd: TTPAppOpenAd? = null

    /**
     * Callbacks use safe calls, so events that arrive before setListener is called are dropped
     * rather than queued.
     */
    internal var mAppOpenListener: TTPAppOpenListener? = null
    internal val mAdType = TTPAdType.APP_OPEN
    /**
     * Built once with the fixed app-open type and shared by every load made through this provider.
     */
    internal val mImpressionHandler = ImpressionHandler(serviceMap, mAdType, null, null, null)

    override fun loadAd(adUnit: String?, params: Boolean?, shouldWaitForMediationInit: Boolean?) {
        // The nullable overload forwards to the non-null one, so any null argument throws at the
        // !! before a request id or event is created.
        loadAd(adUnit!!, params!!, shouldWaitForMediationInit!!)
    }

    override fun loadAd(
        key: String,
        landscape: Boolean,
        gotConsent: Boolean
    ) {
        Log.d(TAG, "loadAd::key=$key")
        // Re-read on each call and overwrites the previous reference, so loaded, show and
        // getAdNetwork always refer to the most recent request.
        mAppOpenAd = mAdsManager.appOpenAd
        // A new id per call, captured by the listener below, so load results are stamped with the
        // id of the request that produced them: two loads give two unrelated ids.
        val adRequestId = UUID.randomUUID().toString()
        // The listener is attached before the request event and the load, so results reported
        // during loadAd are not missed.
        mAppOpenAd?.setAdListener(object : TTPAppOpenAdListener{
            override fun onFailedToLoad(ad: TTPAd, error: String) {
                Log.d(TAG, "loadAd::onAdFailedToLoad:error=$error")
                ad.adRequestId = adRequestId
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo, null)
                // The ready event takes its network from getAdNetwork (the ad's network or the
                // manager default), while the listener gets the network reported on the ad itself.
                mAdProvider.sendAdReadyEvent(false, getAdNetwork(), mAdType, ad, null, error)
                mAppOpenListener?.onAdFailedToLoad(ad.adNetwork, error)
            }

            override fun onLoaded(ad: TTPAd, adValue: Double?) {
                Log.d(TAG, "loadAd::onAdLoaded: ")
                ad.adRequestId = adRequestId
                mAdProvider.sendAdLoadedInfo(mAdType, ad.adapterResponseInfo, null)
                mAdProvider.sendAdReadyEvent(true, getAdNetwork(), mAdType, ad,  adValue)
                mAppOpenListener?.onAdLoaded(ad.adNetwork)
            }

            override fun onAdRevenuePaid(ad: TTPAd, adValue: TTPILRDData) {
            }

            override fun onAdRevenueReceived(adValue: Double) {
            }

            override fun onILRDDataReceived(ad: TTPAd, adValue: TTPILRDData) {
                Log.d(TAG, "OnPaidEventListenerOnPaidEventListener::adValue=${adValue.revenue}")
                // Revenue reaches tracking only through this callback: the impression is tracked
                // first, then the same data is reshaped for the listener.
                mImpressionHandler.trackPaidImpression(ad, adValue)
                mAppOpenListener?.onILRD(mImpressionHandler.buildIlrdParams(adValue, ad.adNetwork))
            }

            override fun onShowFailed(errorMsg: String?) {
                mImpressionHandler.logAdShowFailed(TTPAdType.APP_OPEN, errorMsg, null)
                mAppOpenListener?.onAdFailedToShow(errorMsg)
            }

            override fun onShown(ad: TTPAd) {
                // Cleared on each show, so the handler holds no mode for app-open impressions.
                mImpressionHandler.interstitialRvMode = null
                mAppOpenListener?.onAdShown(ad.adNetwork)
            }

            override fun onClosed(ad: TTPAd) {
                mAppOpenListener?.onAdClosed(ad.adNetwork)
            }

            override fun onClick(ad: TTPAd) {
                mAppOpenListener?.onAdClicked(ad.adNetwork)
            }

        })
        // Sent before the load starts, so the request event precedes the ready event that carries
        // the same id.
        mAdProvider.sendAdRequestEvent(mAdType,null,adRequestId)
        mAppOpenAd?.loadAd(mActivity, key)
    }

    override fun getAdShowEventParameters() : JSONObject{
        // Uses the current ad, which is still null if loadAd has never run.
        return mImpressionHandler.buildAdShowParams(mAppOpenAd)
    }

    override fun createFirebaseAdImpressionEvent() : JSONObject{
        return mImpressionHandler.buildFirebaseImpressionParams(mAppOpenAd, null)
    }

    // ============================================================================================
    // Loaded
    // ============================================================================================
    override fun loaded() : Boolean {
        // False before any loadAd, or when the manager supplied no ad object.
        return mAppOpenAd?.isLoaded ?: false
    }

    // ============================================================================================
    // Show
    // ============================================================================================
    override fun show() {
        mAppOpenAd?.show(mActivity)
    }
    // ============================================================================================
    // Listener
    // ============================================================================================
    override fun setListener(appOpenListener: TTPAppOpenListener) {
        mAppOpenListener = appOpenListener
    }

    override fun getAdNetwork(): String {
        // For example, before any load this returns the manager's default network name.
        return mAppOpenAd?.adNetwork ?: mAdsManager.defaultNetworkName
    }

    override fun shouldWaitForMediationInit(): Boolean {
        // The mediation provider decides this, not the ad object or this provider.
        return mAdsManager.mediationProvider.appOpenShouldWaitForMedInit()
    }

    companion object {
        private const val TAG = "AppOpenProviderImpl"
    }
}
