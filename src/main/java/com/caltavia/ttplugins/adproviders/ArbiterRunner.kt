package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/**
 * Resolves head-to-head auctions between the primary ad platform and CloudX by asking
 * CloudX to arbitrate the winner.
 */
class ArbiterRunner(
    private val cloudXAdsManager: TTPCloudXAdsManager,
    private val primaryPlatformName: String,
    private val primaryBidType: TTPArbiterBidType,
) {

    /**
     * Both ads have loaded; ask CloudX who won and route to that side. When the arbiter
     * result names neither platform, falls back to comparing the two sides' reported
     * [TTPLoadedAdInfo.revenueUsd] — picks CloudX when its USD beats primary's,
     * otherwise sides with primary.
     */
    fun decideTwoLoaded(
        adType: TTPAdType,
        primaryInfo: TTPLoadedAdInfo?,
        cloudXInfo: TTPLoadedAdInfo?,
        callback: (Side) -> Unit,
    ) {
        Log.d("TTPArbiterRunner", "decideTwoLoaded: adType=$adType primary(revenue=${primaryInfo?.revenueUsd} network=${primaryInfo?.networkName} source=${primaryInfo?.revenueSource} bidType=$primaryBidType) cloudX(revenue=${cloudXInfo?.revenueUsd} network=${cloudXInfo?.networkName})")
        // A missing CloudX revenue becomes NaN. Any comparison with NaN is false, so the local
        // fallback then picks PRIMARY.
        val cloudXRevenue = cloudXInfo?.revenueUsd ?: Double.NaN
        // Never has a NaN revenue. A missing or NaN primary revenue is sent to the arbiter as 0.0.
        val primaryBid = buildPrimaryBid(primaryInfo)
        cloudXAdsManager.arbitrate(adType, primaryPlatformName, primaryBidType, primaryBid) { winner ->
            val adPlatform = cloudXAdsManager.adPlatform
            val side = winner?.let {
                when {
                    // CloudX is matched first, so if both platform names are equal ignoring case,
                    // CloudX wins.
                    it.equals(adPlatform, ignoreCase = true) -> Side.CLOUDX
                    it.equals(primaryPlatformName, ignoreCase = true) -> Side.PRIMARY
                    else -> null
                }
            }?.also {
                Log.d("TTPArbiterRunner", "decideTwoLoaded: arbiter winner=$it ($winner)")
            } ?: run {
                // Only reached when the winner is null or names neither platform. For example,
                // CloudX 0.02 against a missing primary revenue (0.0) gives CLOUDX. A tie goes to
                // PRIMARY.
                val resolved = if (cloudXRevenue > primaryBid.revenueUsd) Side.CLOUDX else Side.PRIMARY
                Log.d("TTPArbiterRunner", "decideTwoLoaded: arbiter returned $winner — local fallback winner=$resolved")
                resolved
            }
            callback(side)
        }
    }

    private fun buildPrimaryBid(info: TTPLoadedAdInfo?): TTPLoadedAdInfo {
        // The revenue is always a number here, so the arbiter and the fallback never see NaN from
        // the primary side.
        val revenue = info?.revenueUsd?.takeIf { !it.isNaN() } ?: 0.0
        Log.d("TTPArbiterRunner", "buildPrimaryBid: revenue=$revenue source=${info?.revenueSource} network=${info?.networkName ?: ""}")
        return TTPLoadedAdInfo(
            revenue,
            info?.networkName ?: "",
            info?.adUnitId ?: "",
            info?.revenueSource,
        )
    }
}
