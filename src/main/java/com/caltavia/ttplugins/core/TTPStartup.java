/*
 * Only writes a debug log line when told the service manager was initiated.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

public class TTPStartup {

    private static final String TAG = TTPStartup.class.getSimpleName();

    public void serviceManagerInitiated() {
        Log.d(TAG, "serviceManagerInitiated::");
    }
}
