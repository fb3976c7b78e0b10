package com.caltavia.ttplugins.core.floorAdjusted

/**
 * The ad units a dynamic-mode algorithm names: its floor units and its no-floor unit, the B2B
 * default. The default units are the floor units followed by the no-floor unit.
 */
class TTPDynamicModeAdUnitConfiguration(val floorAdUnits: List<String>?, val noFloorAdUnit: String?) {
    val defaultAdUnits: List<String>?
        get() = floorAdUnits.orEmpty() + listOfNotNull(noFloorAdUnit)

    val b2bDefaultAdUnit: String?
        get() = noFloorAdUnit
}
