/*
 * Loads all stored history records for one ad type, matched by the enum's ordinal.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

import kotlinx.coroutines.sync.withLock

class GetByAdTypeLambda(
    private val collector: AdHistoryCollector,
    private val requestedAdType: TTPAdType,
    private val callback: (TTPIAdHistoryCollector.AdHistoryResult) -> Unit
) {
    suspend operator fun invoke() {
        // Only the database read is done under the lock.
        val records = collector.mutex.withLock {
            collector.dao.getByAdType(requestedAdType.ordinal)
        }
        Log.d("TTPAdHistoryCollectorImpl", "getByAdType:: adType=${requestedAdType} records=${records.size}")
        // The callback runs after the lock is released, and it is still called when the query
        // returns no records.
        callback(collector.toHistoryResult(records))
    }
}
