package com.caltavia.ttplugins.adproviders.adHistoryCollector

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

/**
 * Keeps each load and show of the ads that the floor algorithms decide for.
 */
interface TTPIAdHistoryCollector {
    fun record(adType: TTPAdType, adUnitKey: String, event: String, revenue: Double)

    /** One event of the history, numbered by a counter that only grows. */
    data class AdHistoryRecord(
        val counter: Long,
        val adUnitKey: String,
        val event: String,
        val revenue: Double,
        val timestamp: Long
    )

    class AdHistoryResult(val records: List<AdHistoryRecord>)
}
