package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.adproviders.adHistoryCollector.TTPIAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

/**
 * The ad history that the floor algorithms decide from: each load and show of an ad type.
 */
interface TTPAdHistoryCollector {
    fun getByAdType(adType: TTPAdType, callback: (TTPIAdHistoryCollector.AdHistoryResult) -> Unit)

    fun getByAdType(adType: TTPAdType, adUnitKey: String, callback: (TTPIAdHistoryCollector.AdHistoryResult) -> Unit)
}
