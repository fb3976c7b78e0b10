package com.caltavia.ttplugins.core.common;

import android.util.Log;

/**
 * Breadcrumbs that lead up to a crash, and non-fatal exceptions, written to the log where the
 * crash report picks them up.
 */
public class TTPBreadCrumbs {

    private static final String TAG = TTPBreadCrumbs.class.getSimpleName();
    public static final String INTER_CACHED = "interCached";
    public static final String RV_CACHED = "rvCached";

    public static void writeBreadCrumb(String breadCrumb) {
        Log.i(TAG, breadCrumb);
    }

    // A key that the crash report carries with its current value.
    public static void setCustomKey(String key, Object value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void reportNonFatalException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
