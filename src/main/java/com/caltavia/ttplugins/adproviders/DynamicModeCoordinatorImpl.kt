/*
 * Computes the eCPM floor for one named ad unit in dynamic mode. For each request it fetches ad
 * history for the coordinator's adType and the given key, builds parameters with the inherited
 * buildRequestParams, tags them with mode "dynamic" and the key, and runs the JS `decide` function
 * on the shared inherited jsExecutionManager. The callback receives the numeric `adUnitCPM`, or
 * null when the algorithm gives nothing usable.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import org.json.JSONObject

/**
 * Coordinator for dynamic mode: decides the eCPM floor (`adUnitCPM`) for each ad unit.
 */
internal class DynamicModeCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity,
    numUnits: Int,
) : FloorCoordinatorBase(
    serviceMap = serviceMap,
    configuration = configuration,
    adsCollector = adsCollector,
    activity = activity,
    numUnits = numUnits,
), TTPDynamicModeCoordinator {

    /**
     * The result arrives asynchronously after two chained callbacks (history, then JS), and every
     * path ends in exactly one call to callback.
     */
    override fun getFloorForAdUnit(adUnitKey: String, callback: TTPDynamicModeCallback) {
        adsCollector.getByAdType(adType, adUnitKey) { historyCollection ->
            val params = buildRequestParams(historyCollection)
            params.put("mode", "dynamic")
            params.put("adUnitKey", adUnitKey)
            // Timing starts after history is collected, so the logged duration covers only the JS
            // decide call.
            val callStartMs = System.currentTimeMillis()
            Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: calling JS decide for adUnitKey=$adUnitKey with params=$params")
            jsExecutionManager.call("decide", listOf(params)) { result ->
                Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: JS decide duration=${System.currentTimeMillis() - callStartMs}ms adUnitKey=$adUnitKey")
                if (result.isEmpty()) {
                    Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: JS returned empty result for adUnitKey=$adUnitKey")
                    callback(null)
                    return@call
                }
                val json = runCatching { JSONObject(result) }.getOrNull()
                // optDouble gives NaN for a missing or non-numeric value, and takeIf maps that to
                // null; a result that is not valid JSON also ends here as null. So
                // {"adUnitCPM":2.5} yields 2.5, {"adUnitCPM":"abc"} yields null, and 0.0 passes
                // through as a valid floor.
                val adUnitCPM = json?.optDouble("adUnitCPM")?.takeIf { !it.isNaN() }
                if (adUnitCPM == null) {
                    Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: JS returned invalid/missing adUnitCPM for adUnitKey=$adUnitKey")
                    callback(null)
                    return@call
                }
                Log.d("TTPDynamicModeCoordinatorImpl", "getFloorForAdUnit: adUnitKey=$adUnitKey adUnitCPM=$adUnitCPM")
                callback(adUnitCPM)
            }
        }
    }
}
