package com.caltavia.ttplugins.core.common

import android.content.Context

/**
 * Collects the plugins' error codes for this app.
 */
class TTPErrorCenter private constructor() {

    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }

    companion object {
        private val instance = TTPErrorCenter()

        fun sharedInstance(): TTPErrorCenter = instance
    }
}
