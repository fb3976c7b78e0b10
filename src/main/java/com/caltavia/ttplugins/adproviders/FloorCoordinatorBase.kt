package com.caltavia.ttplugins.adproviders

import android.app.Activity
import com.caltavia.ttplugins.adproviders.adHistoryCollector.TTPIAdHistoryCollector
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPJsExecutionManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONArray
import org.json.JSONObject

/** The floor a dynamic-mode algorithm decides for an ad unit, or null. */
typealias TTPDynamicModeCallback = (Double?) -> Unit

/** The floor-adjusted algorithm's decision, or null when it is exhausted. */
typealias AdUnitCallback = (JSONObject?) -> Unit

/**
 * Runs a floor algorithm's JS for one ad type and builds its `decide` params from the ad history.
 * numUnits is the number of ad units the algorithm decides for at once, and so the number of JS
 * workers; the ad type comes from the configuration.
 */
internal abstract class FloorCoordinatorBase(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    val adsCollector: TTPAdHistoryCollector,
    val activity: Activity,
    numUnits: Int,
) {
    val adType: TTPAdType = configuration.adType
    var adUnitsEcpmMap: JSONObject = configuration.adUnitsEcpmMap
    val jsExecutionManager = TTPJsExecutionManager().also {
        it.initialize(activity, configuration.algorithmPath, numUnits)
    }

    fun buildRequestParams(historyResult: TTPIAdHistoryCollector.AdHistoryResult): JSONObject {
        val history = JSONArray()
        historyResult.records.forEach { record ->
            history.put(
                JSONObject()
                    .put("counter", record.counter)
                    .put("adUnitKey", record.adUnitKey)
                    .put("event", record.event)
                    .put("revenue", record.revenue)
                    .put("timestamp", record.timestamp)
            )
        }
        return JSONObject()
            .put("adType", TTPAdProviderUtils.adShowAdType(adType))
            .put("adUnitsEcpmMap", adUnitsEcpmMap)
            .put("history", history)
    }
}
