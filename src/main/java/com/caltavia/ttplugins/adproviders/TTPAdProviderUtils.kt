package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

internal object TTPAdProviderUtils {
    /** The ad type as the ad events name it. */
    fun adShowAdType(adType: TTPAdType): String = when (adType) {
        TTPAdType.BANNERS -> "banners"
        TTPAdType.INTERSTITIALS -> "interstitial"
        TTPAdType.REWARDED_ADS -> "rv"
        TTPAdType.APP_OPEN -> "appopen"
    }

    /** The params every ad event starts from: what the impression says of the ad. */
    fun createParamsForEvent(ad: TTPAd?): JSONObject {
        val params = JSONObject()
        if (ad != null) {
            params.put("networkName", ad.adImpressionNetworkName())
            params.put("adFormat", ad.adImpressionAdFormat())
        }
        return params
    }
}
