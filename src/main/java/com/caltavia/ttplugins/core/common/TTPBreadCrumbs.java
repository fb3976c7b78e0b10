package com.caltavia.ttplugins.core.common;

import android.util.Log;

/**
 * Breadcrumbs that lead up to a crash, and non-fatal exceptions, written to the log where the
 * crash report picks them up.
 */
public class TTPBreadCrumbs {

    private static final String TAG = TTPBreadCrumbs.class.getSimpleName();

    public static void writeBreadCrumb(String breadCrumb) {
        Log.i(TAG, breadCrumb);
    }

    public static void reportNonFatalException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
