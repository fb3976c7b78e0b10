package com.caltavia.ttplugins.core.common

import android.content.Context
import android.util.Log

/**
 * Collects the plugins' error codes for this app: each code's count is kept in the app's
 * SharedPreferences ("TTPErrorCenter"), under the code's name.
 */
class TTPErrorCenter private constructor() {

    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }

    fun recordErrorCode(errorCode: TTPErrorCode) {
        Log.w(TAG, "recordErrorCode:: $errorCode")
        val preferences = context?.getSharedPreferences(TAG, Context.MODE_PRIVATE) ?: return
        preferences.edit().putInt(errorCode.name, preferences.getInt(errorCode.name, 0) + 1).apply()
    }

    companion object {
        private const val TAG = "TTPErrorCenter"
        private val instance = TTPErrorCenter()

        fun sharedInstance(): TTPErrorCenter = instance
    }
}
