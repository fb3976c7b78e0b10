/*
 * Chooses the next ad unit in floor-adjusted mode by running a JS algorithm's `decide` on the ad
 * history for this coordinator's ad type, always with a single unit. At construction and after
 * every updateConfig it also asks the algorithm for its floor ad units through `getAdUnits` and
 * checks each against the eCPM map. It logs missing keys and, when analytics is available, reports
 * them as a floorKeyMismatched event. next hands back the whole decision object, or null to signal
 * that the algorithm has no further ad unit.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator
import com.caltavia.ttplugins.core.interfaces.Analytics
import org.json.JSONObject

/**
 * Floor-adjusted coordinator backed by a JS algorithm: asks the algorithm's `decide`
 * for the next ad unit and checks that the algorithm's floor ad units are present in
 * the eCPM map whenever the configuration is loaded.
 */
internal class FloorAdjustedCoordinatorImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    configuration: TTPFloorAdjustedConfiguration,
    adsCollector: TTPAdHistoryCollector,
    activity: Activity,
) : FloorCoordinatorBase(
    serviceMap = serviceMap,
    configuration = configuration,
    adsCollector = adsCollector,
    activity = activity,
    numUnits = 1,
), TTPFloorAdjustedCoordinator {

    /**
     * May be null; then mismatches are only written to the log.
     */
    private val analytics = serviceMap.getService<Analytics?>(Analytics::class.java)

    /**
     * Runs after the base class is initialised, so the inherited jsExecutionManager and
     * adUnitsEcpmMap exist. analytics is declared above this block, so it is already set as well.
     */
    init {
        loadAndValidateFloorKeys()
    }

    private fun loadAndValidateFloorKeys() {
        fetchFloorAdUnits { floorAdUnits ->
            if (floorAdUnits.isEmpty()) return@fetchFloorAdUnits
            // With floor units [a, b, c] and a map holding only a and c, mismatchedKeys is [b] and
            // the event carries "b"; two misses would be joined as "b,c".
            val mismatchedKeys = floorAdUnits.filter { key -> !adUnitsEcpmMap.has(key) }
            if (mismatchedKeys.isEmpty()) {
                Log.d("TTPFloorAdjustedCoordinatorImpl", "validateFloorKeys: all ${floorAdUnits.size} floor ad units present in eCPM map")
                return@fetchFloorAdUnits
            }
            val adTypeName = TTPAdProviderUtils.adShowAdType(adType)
            Log.d("TTPFloorAdjustedCoordinatorImpl", "validateFloorKeys: floor ad units missing from eCPM map for $adTypeName: $mismatchedKeys")
            val metadata = JSONObject().apply {
                put("adType", adTypeName)
                put("mismatchedKeys", mismatchedKeys.joinToString(","))
            }
            analytics?.logEvent(
                2L,
                "floorKeyMismatched",
                metadata,
                false,
                true,
            )
        }
    }

    /**
     * The callback receives null as the exhausted signal, both for an empty result and for a
     * decision without an adUnit.
     */
    override fun next(callback: AdUnitCallback) {
        Log.d("TTPFloorAdjustedCoordinatorImpl", "next: requesting history for type=$adType")
        adsCollector.getByAdType(adType) { historyCollection ->
            val params = buildRequestParams(historyCollection)
            params.put("mode", "floor_adjusted")
            Log.d("TTPFloorAdjustedCoordinatorImpl", "next: calling JS decide for adType = $adType, params = $params")
            val callStartMs = System.currentTimeMillis()
            jsExecutionManager.call("decide", listOf(params)) { result ->
                Log.d("TTPFloorAdjustedCoordinatorImpl", "next: JS decide duration=${System.currentTimeMillis() - callStartMs}ms")
                if (result.isEmpty()) {
                    Log.d("TTPFloorAdjustedCoordinatorImpl", "next: JS returned empty result, coordinator exhausted")
                    callback(null)
                    return@call
                }
                val decision: JSONObject? = runCatching { JSONObject(result) }.getOrNull()
                // optString returns "" for a missing key, and orEmpty covers a parse failure, so
                // both cases fall into the empty check below.
                val adUnit = decision?.optString("adUnit").orEmpty()
                if (adUnit.isEmpty()) {
                    Log.d("TTPFloorAdjustedCoordinatorImpl", "next: JS returned invalid JSON or missing/empty adUnit, coordinator exhausted")
                    callback(null)
                    return@call
                }
                Log.d("TTPFloorAdjustedCoordinatorImpl", "next: JS decision adUnit=${decision?.optString("adUnit")}, calculatedCPM=${decision?.opt("calculatedCPM")}, adUnitCPM=${decision?.opt("adUnitCPM")}")
                // The full decision object is passed on, not just adUnit, so fields such as
                // calculatedCPM and adUnitCPM reach the caller unchanged.
                callback(decision)
            }
        }
    }

    override fun updateConfig(config: TTPFloorAdjustedConfiguration) {
        Log.d("TTPFloorAdjustedCoordinatorImpl", "updateConfig: algorithmPath=${config.algorithmPath} adUnitsEcpmMap=${config.adUnitsEcpmMap}")
        // The map is replaced before the manager is re-initialised and validation runs, so the new
        // algorithm's floor units are checked against the new map.
        this.adUnitsEcpmMap = config.adUnitsEcpmMap
        jsExecutionManager.initialize(activity, config.algorithmPath, 1)
        loadAndValidateFloorKeys()
    }

    /**
     * Parses like DynamicModeAdUnitFetcher, but it runs on the coordinator's long-lived manager
     * without destroying it and ignores noFloorAdUnit; any failure yields an empty list, and the
     * caller then skips validation.
     */
    private fun fetchFloorAdUnits(callback: (List<String>) -> Unit) {
        jsExecutionManager.call("getAdUnits", emptyList()) { result ->
            if (result.isEmpty()) {
                Log.d("TTPFloorAdjustedCoordinatorImpl", "getAdUnits: JS returned empty result")
                callback(emptyList())
                return@call
            }
            val json = runCatching { JSONObject(result) }.getOrNull()
            if (json == null) {
                Log.d("TTPFloorAdjustedCoordinatorImpl", "getAdUnits: JS returned invalid JSON")
                callback(emptyList())
                return@call
            }
            val floorAdUnitsArray = json.optJSONArray("floorAdUnits")
            val floorAdUnits = if (floorAdUnitsArray != null) {
                (0 until floorAdUnitsArray.length()).mapNotNull { i ->
                    floorAdUnitsArray.optString(i).takeIf { it.isNotEmpty() }
                }
            } else emptyList()
            Log.d("TTPFloorAdjustedCoordinatorImpl", "getAdUnits: floorAdUnits=$floorAdUnits")
            callback(floorAdUnits)
        }
    }
}
