package com.caltavia.ttplugins.core.floorAdjusted

import org.json.JSONObject

interface TTPFloorAdjustedCoordinator {
    /**
     * Answers the algorithm's decision (adUnit, calculatedCPM, adUnitCPM), or null when it is
     * exhausted.
     */
    fun next(callback: (JSONObject?) -> Unit)

    fun updateConfig(config: TTPFloorAdjustedConfiguration)
}
