/*
 * Moves the collector's counter past the largest counter stored in the database, using 0 when none
 * exists.
 */
package com.caltavia.ttplugins.adproviders.adHistoryCollector

class CounterSeedLambda(private val collector: AdHistoryCollector) {
    suspend operator fun invoke() {
        val max = collector.dao.getMaxCounter() ?: 0L
        if (max >= collector.counter.get()) {
            collector.counter.set(max + 1L)
        }
    }
}
