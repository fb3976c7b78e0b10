/*
 * Wraps an AppLovin MAX interstitial behind the TTPInterstitialAd interface and forwards MAX load,
 * display, click, hide and revenue callbacks to one TTPInterstitialAdListener. The first loadAd on
 * an instance asks Amazon for a bid first if a slot id is configured, and then loads MAX either
 * way, passing Amazon's response or error as a local extra. Later loads go straight to MAX. Each
 * load creates a new MaxInterstitialAd, and isLoaded, show and maxAdUnitId read the most recent
 * one.
 */
package com.privotec.adsmanager.adtypeimpls

import android.app.Activity
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.privotec.adsmanager.TTPAdmobBaseAd
import com.privotec.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPILRDData
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialAdListener
import org.json.JSONObject

open class TTPInterstitialAdImpl(serviceMap: TTPServiceManager.ServiceMap):
    TTPAdmobBaseAd(serviceMap), TTPInterstitialAd {

    companion object {
        const val TAG = "TTPInterstitialAdImpl"
    }

    private var mInterstitialAd: MaxInterstitialAd? = null
    var mInterstitialAdListener: TTPInterstitialAdListener? = null

    //region Consts - Amazon keys
    private val amazonInterstitialSlotIdKey = "amazonInterstitialSlotId"
    //endregion

    private var additionalConfig: JSONObject
    private var globalConfig: JSONObject
    /**
     * Starts as "max" and is replaced by the network name of the last ad that was displayed.
     */
    private var maxNetworkName = "max"

    //region Vars
    // The first load goes through Amazon before falling back to MAX
    private var isFirstLoad = true
    /**
     * The Mintegral ROAS postback is skipped when this instance is a
     * TTPRewardedInterstitialAdImpl, which is a subclass.
     */
    protected val maxAdRevenueListener = MaxAdRevenueListener() { mAd ->
        val ilrdData = createILRDData(mAd)

        mInterstitialAdListener?.onAdRevenuePaid(this, ilrdData)

        if (this !is TTPRewardedInterstitialAdImpl)
            mintegralROASDataPostback(mAd)
    }
    protected val maxAdListener = object : MaxAdListener {
        override fun onAdLoaded(ad: MaxAd) {
            // Network and waterfall are stored before the listener is notified, so they already
            // hold this ad's values when onLoaded runs.
            mAdNetwork = extractAdNetwork(ad)

            maxWaterfall = ad.waterfall

            mInterstitialAdListener?.onLoaded(this@TTPInterstitialAdImpl, ad.revenue)

            // The same ad.revenue value goes to the listener twice, once through onLoaded and once
            // here.
            mInterstitialAdListener?.onAdRevenueReceived(ad.revenue)
        }

        override fun onAdDisplayed(ad: MaxAd) {
            val ilrdData: TTPILRDData = createILRDData(ad)
            maxNetworkName = ad.networkName

            mInterstitialAdListener?.onILRDDataReceived(this@TTPInterstitialAdImpl, ilrdData)

            mInterstitialAdListener?.onShown(this@TTPInterstitialAdImpl)
        }

        override fun onAdHidden(ad: MaxAd) {
            mInterstitialAdListener?.onClosed(this@TTPInterstitialAdImpl)
        }

        override fun onAdClicked(ad: MaxAd) {
            mInterstitialAdListener?.onClick(this@TTPInterstitialAdImpl)
        }

        override fun onAdLoadFailed(ad: String, error: MaxError) {
            error.apply {
                maxWaterfall = waterfall
                // Replaces the network and waterfall from the last successful load, so a failure
                // does not leave stale values behind.
                mAdNetwork = "max-unknown"

                mInterstitialAdListener?.onFailedToLoad(this@TTPInterstitialAdImpl, message)
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            error.apply {
                mInterstitialAdListener?.onShowFailed(message)
            }
        }
    }
    //endregion

    init {
        // The `as` cast throws during construction if the service is not a TTPConfiguration.
        additionalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
        globalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")
    }

    override fun loadAd(key: String) {
        if (isFirstLoad) {
            loadAmazonAd(key)
            // The flag is cleared as soon as the Amazon request starts. A second loadAd made
            // before Amazon answers therefore goes straight to MAX.
            isFirstLoad = false
        } else {
            loadMaxAd(key, null)
        }
    }

    private fun loadMaxAd(key: String, extras: Pair<String, Any>?) {
        Log.d(TAG, "loadMaxAd:key=${key}")
        // Replaces any earlier instance, so isLoaded, show and maxAdUnitId only ever see the
        // newest load.
        mInterstitialAd = MaxInterstitialAd(key, mAppInfo.activity)
        mInterstitialAd?.setListener(maxAdListener)
        mInterstitialAd?.setRevenueListener(maxAdRevenueListener)

        // Extras are non-null only on the Amazon path.
        extras?.let { mInterstitialAd?.setLocalExtraParameter(it.first, it.second) }

        mInterstitialAd?.loadAd()
    }

    private fun loadAmazonAd(key: String) {
        // A missing key yields "", which takes the plain MAX branch below.
        val interAdUnitId = additionalConfig.optString(amazonInterstitialSlotIdKey, "")
        if (interAdUnitId.isNotEmpty()) {
            Log.d(TAG, "loadAmazonAd:loadAmazonAd interAdUnitId = $interAdUnitId")
            val amazonLoader = TTPAmazonFullScreenAdLoader(
                mAppInfo.activity.applicationContext,
                interAdUnitId,
                globalConfig,
                consentData
            )
            amazonLoader.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: AdError) {
                    Log.d(TAG, "loadAmazonAd:loadAmazonAd:onFailure error = $adError")
                    // A failed bid still continues with MAX. The error is passed under the same
                    // extra key that a successful response uses.
                    loadMaxAd(key, Pair("amazon_ad_response", adError))
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    Log.d(TAG, "loadAmazonAd:onSuccess")
                    loadMaxAd(key, Pair("amazon_ad_response", dtbAdResponse))
                }
            })
        } else {
            loadMaxAd(key, null)
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
        }

    }

    override fun setAdListener(listener: TTPInterstitialAdListener?) {
        mInterstitialAdListener = listener
    }

    /**
     * Returns false before any load, because the ad is still null.
     */
    override fun isLoaded(): Boolean = mInterstitialAd?.isReady ?: false
    override fun maxAdFormat(): String = MaxAdFormat.INTERSTITIAL.label
    override fun maxAdUnitId(): String? = mInterstitialAd?.adUnitId
    override fun maxNetworkName(): String = maxNetworkName

    /**
     * The activity argument is not used. showAd is posted to the UI thread of mAppInfo.activity
     * and does nothing if no ad was created.
     */
    override fun show(activity: Activity) {
        mAppInfo.activity.runOnUiThread {
            mInterstitialAd?.showAd()
        }
    }

    override fun getTag(): String {
        return TAG
    }
}
