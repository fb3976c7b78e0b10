/*
 * Reads the history records for one ad type and ad unit key, then passes the converted result to
 * the callback. The query matches by the enum's ordinal, so reordering TTPAdType would change
 * which stored rows match.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

import android.util.Log

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

import kotlinx.coroutines.sync.withLock

class GetByAdTypeAndKeyLambda(
    private val collector: AdHistoryCollector,
    private val requestedAdType: TTPAdType,
    private val adUnitKey: String,
    private val callback: (TTPIAdHistoryCollector.AdHistoryResult) -> Unit
) {
    suspend operator fun invoke() {
        // Only the database read is done under the lock.
        val records = collector.mutex.withLock {
            collector.dao.getByAdTypeAndKey(requestedAdType.ordinal, adUnitKey)
        }
        Log.d("TTPAdHistoryCollectorImpl", "getByAdType:: adType=${requestedAdType} adUnitKey=${adUnitKey} records=${records.size}")
        callback(collector.toHistoryResult(records))
    }
}
