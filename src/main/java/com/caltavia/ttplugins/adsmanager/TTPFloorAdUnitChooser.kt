package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * Chooses the ad unit a floor mode loads next: the floor-adjusted coordinator names it from the
 * algorithm's `decide`, while in dynamic mode the mode's key loads at the floor the dynamic
 * coordinator decides. Each load and show goes into the ad history the algorithms read.
 */
class TTPFloorAdUnitChooser(
    adProvider: TTPAdProvider,
    private val adType: TTPAdType,
    algorithmPath: String,
    adUnitsEcpmMap: JSONObject?,
    private val key: String
) {
    private val collector = adProvider.collector
    private val configuration = TTPFloorAdjustedConfiguration(adType, algorithmPath, adUnitsEcpmMap ?: JSONObject())
    private val iterator = if (adUnitsEcpmMap != null) adProvider.makeIterator(configuration) else null
    private val dynamicCoordinator = if (adUnitsEcpmMap == null) adProvider.makeDynamicCoordinator(configuration) else null

    /** Dynamic mode has one ad unit, so its first failure is final. */
    val isDynamic: Boolean
        get() = dynamicCoordinator != null

    /**
     * Answers the ad unit with the decision's calculatedCPM and adUnitCPM (in dynamic mode the
     * coordinator's floor is the adUnitCPM), or a null unit when the algorithm has none left.
     */
    fun next(callback: (adUnit: String?, calculatedCPM: Double?, adUnitCPM: Double?) -> Unit) {
        iterator?.next { decision ->
            callback(decision?.optString("adUnit"), decision?.optDouble("calculatedCPM")?.takeIf { !it.isNaN() },
                decision?.optDouble("adUnitCPM")?.takeIf { !it.isNaN() })
        }
        dynamicCoordinator?.getFloorForAdUnit(key) { floor -> callback(key, null, floor) }
    }

    fun record(adUnit: String, event: String, revenue: Double) = collector.record(adType, adUnit, event, revenue)

    companion object {
        /** A chooser when the program has an ad provider to coordinate through. */
        fun create(serviceMap: TTPServiceManager.ServiceMap, adType: TTPAdType, algorithmPath: String,
                   adUnitsEcpmMap: JSONObject?, key: String): TTPFloorAdUnitChooser? =
            serviceMap.getService<TTPAdProvider?>(TTPAdProvider::class.java)?.let {
                TTPFloorAdUnitChooser(it, adType, algorithmPath, adUnitsEcpmMap, key)
            }
    }
}
