/*
 * Records a start time per name on the elapsed-realtime clock, which keeps counting through deep
 * sleep, and turns it into an interval when that name is stopped. Both maps are concurrent, so
 * different threads may start and stop names.
 */
package com.caltavia.ttplugins.core.stopwatch

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Times named intervals, from start(name) to stop(name), across the plugins.
 */
class Stopwatch {

    class Interval(private val startedAt: Long, private val stoppedAt: Long) {
        fun inMillis(): Long = stoppedAt - startedAt
    }

    private val started = ConcurrentHashMap<String, Long>()
    private val finished = ConcurrentHashMap<String, Interval>()

    fun start(name: String) {
        // Starting a name that is already running replaces its start time.
        started[name] = SystemClock.elapsedRealtime()
    }

    fun stop(name: String): Interval? {
        // A stop without a start, or a second stop for the same name, returns null and leaves the
        // last finished interval in place.
        val startedAt = started.remove(name) ?: return null
        return Interval(startedAt, SystemClock.elapsedRealtime()).also { finished[name] = it }
    }

    fun getFinished(name: String): Interval? = finished[name]

    companion object {
        private val instance = Stopwatch()

        fun getStopwatchInstance(): Stopwatch = instance
    }
}
