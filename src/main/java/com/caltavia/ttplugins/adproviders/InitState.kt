package com.caltavia.ttplugins.adproviders

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shared state of the primary and CloudX mediation inits. Its listeners run on every change.
 */
class InitState(val cloudXExpected: Boolean) {
    @Volatile var primaryInitiated = false
    @Volatile var cloudXInitiated = false
    @Volatile var cloudXFailed = false
    val listeners: MutableList<() -> Unit> = CopyOnWriteArrayList()

    val canStartPrimary: Boolean
        get() = primaryInitiated

    val canStartCloudX: Boolean
        get() = cloudXInitiated

    /** CloudX is waited for first only when it is expected at all. */
    val cloudXFirst: Boolean
        get() = cloudXExpected

    val primaryEnabled: Boolean
        get() = cloudXExpected

    val cloudXInitFailed: Boolean
        get() = cloudXFailed

    fun addInitSettledListener(listener: () -> Unit) {
        listeners.add(listener)
    }
}

/** The side of a head-to-head between the primary platform and CloudX. */
enum class Side { PRIMARY, CLOUDX, NONE }

/** The consent last forwarded to the mediations. */
enum class ConsentMode { UNKNOWN, YES, NO }
