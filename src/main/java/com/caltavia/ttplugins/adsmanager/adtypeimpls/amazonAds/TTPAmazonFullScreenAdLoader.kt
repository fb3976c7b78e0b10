package com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds

import android.content.Context
import android.util.Log
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.caltavia.ttplugins.core.common.TTPConsentData
import org.json.JSONObject

/**
 * Asks Amazon APS for a bid on a full-screen slot; MAX then loads with the answer as a local extra.
 */
class TTPAmazonFullScreenAdLoader(
    context: Context,
    private val slotId: String,
    globalConfig: JSONObject?,
    consentData: TTPConsentData
) {
    fun loadAd(callback: DTBAdCallback) {
        Log.d(TAG, "loadAd: slotId=$slotId")
        val request = DTBAdRequest()
        request.setSizes(DTBAdSize.DTBInterstitialAdSize(slotId))
        request.loadAd(callback)
    }

    companion object {
        private const val TAG = "TTPAmazonFullScreenAdLoader"
    }
}
