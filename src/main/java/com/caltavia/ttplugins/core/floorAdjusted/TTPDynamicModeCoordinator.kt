package com.caltavia.ttplugins.core.floorAdjusted

interface TTPDynamicModeCoordinator {
    /**
     * Answers the eCPM floor for the ad unit, or null when the algorithm names none.
     */
    fun getFloorForAdUnit(adUnitKey: String, callback: (Double?) -> Unit)
}
