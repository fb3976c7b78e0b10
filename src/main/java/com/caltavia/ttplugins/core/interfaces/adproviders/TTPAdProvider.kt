/*
 * Contract of the ad-provider service. It exposes the rewarded, interstitial, banner and app-open
 * providers, the ad history collector, and a dynamic-mode ad-unit configuration for interstitials
 * and for rewarded ads. From a TTPFloorAdjustedConfiguration it builds either a
 * TTPFloorAdjustedCoordinator, stepped through with next, or a TTPDynamicModeCoordinator, which is
 * asked for the floor of each ad unit.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import com.caltavia.ttplugins.adproviders.adHistoryCollector.TTPIAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator

/**
 * The ad-provider service: the rewarded, interstitial, banner and app-open providers, the
 * mediation init, and the floor coordinators.
 */
interface TTPAdProvider {
    val collector: TTPIAdHistoryCollector
    var interAdUnitConfig: TTPDynamicModeAdUnitConfiguration?
    var rvAdUnitConfig: TTPDynamicModeAdUnitConfiguration?
    var rewardedAdsProvider: TTPRewardedAdsProvider?
    var interstitialAdsProvider: TTPInterstitialsProvider?

    fun canCacheWithoutInternet(): Boolean

    fun shouldCacheOnShow(): Boolean

    /**
     * The outcome arrives through DynamicAdUnitsCallback.onSuccess, where false reports that the
     * fetch did not succeed.
     */
    fun fetchDynamicAdUnits(adType: TTPAdType, algorithmPath: String, callback: DynamicAdUnitsCallback)

    fun getAppOpenProvider(): TTPAppOpenProvider

    fun getBannersAdProvider(): TTPBannersAdProvider

    fun isMediationInitiated(): Boolean

    fun makeDynamicCoordinator(configuration: TTPFloorAdjustedConfiguration): TTPDynamicModeCoordinator

    fun makeIterator(configuration: TTPFloorAdjustedConfiguration): TTPFloorAdjustedCoordinator

    fun register(mediationListener: TTPMediationListener)

    interface DynamicAdUnitsCallback {
        fun onSuccess(success: Boolean)
    }
}
