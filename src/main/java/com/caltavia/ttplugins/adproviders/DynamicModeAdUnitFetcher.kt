/*
 * Fetches the floor and no-floor ad unit IDs once from a dynamic mode JS algorithm. Each call
 * creates its own short-lived TTPJsExecutionManager, runs `getAdUnits()`, destroys the manager,
 * and reports a TTPDynamicModeAdUnitConfiguration. Every failure path reports an empty floor list
 * with a null no-floor unit, so callers get exactly one callback and never an exception.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPJsExecutionManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import org.json.JSONObject

/**
 * Encapsulates the transient JS execution needed to fetch the floor/no-floor ad unit IDs
 * from a dynamic mode algorithm. Spins up a separate [TTPJsExecutionManager], calls
 * `getAdUnits()`, parses the result, and tears down the manager.
 */
internal object DynamicModeAdUnitFetcher {

    fun fetchAdUnits(
        activity: Activity,
        algorithmPath: String,
        callback: AdUnitConfigCallback,
    ) {
        Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits algorithmPath=$algorithmPath")
        val manager = TTPJsExecutionManager()
        manager.initialize(activity, algorithmPath, 1)
        // The manager is destroyed first thing in the result callback, before any parsing, so it
        // serves this single call and is released on every path.
        manager.call("getAdUnits", emptyList()) { result ->
            manager.destroy()
            if (result.isEmpty()) {
                Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: JS returned empty result")
                callback(TTPDynamicModeAdUnitConfiguration(emptyList(), null))
                return@call
            }
            val json = runCatching { JSONObject(result) }.getOrNull()
            if (json == null) {
                Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: JS returned invalid JSON")
                callback(TTPDynamicModeAdUnitConfiguration(emptyList(), null))
                return@call
            }
            // A missing array gives an empty list, and empty entries are dropped, so ["a", "",
            // "b"] becomes ["a", "b"].
            val floorAdUnitsArray = json.optJSONArray("floorAdUnits")
            val floorAdUnits = if (floorAdUnitsArray != null) {
                (0 until floorAdUnitsArray.length()).mapNotNull { i -> floorAdUnitsArray.optString(i).takeIf { it.isNotEmpty() } }
            } else emptyList()
            // The no-floor unit is null when the key is absent, set to JSON null, or an empty
            // string.
            val noFloorAdUnit = json.takeIf { !it.isNull("noFloorAdUnit") }?.optString("noFloorAdUnit")?.takeIf { it.isNotEmpty() }
            Log.d("TTPDynamicModeCoordinatorImpl", "fetchAdUnits: floorAdUnits=$floorAdUnits, noFloorAdUnit=$noFloorAdUnit")
            callback(TTPDynamicModeAdUnitConfiguration(floorAdUnits, noFloorAdUnit))
        }
    }
}
