package com.caltavia.ttplugins.core.common;

import android.os.SystemClock;

import com.caltavia.ttplugins.core.TTPServiceManager;

/**
 * Game time: when the game was first started on this device (kept in local storage) and how long
 * the current session has run.
 */
public class TTPGameTimeManager {

    private static final String INSTALL_TIME_KEY = "ttpInstallTime";
    private final TTPLocalStorage mLocalStorage;
    private final long mSessionStart;

    public TTPGameTimeManager(TTPServiceManager.ServiceMap serviceMap) {
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
        mSessionStart = SystemClock.elapsedRealtime();
        if (mLocalStorage.getString(INSTALL_TIME_KEY) == null) {
            mLocalStorage.setString(INSTALL_TIME_KEY, String.valueOf(now()));
        }
    }

    public long now() {
        return System.currentTimeMillis();
    }

    public long getInstallTime() {
        return Long.parseLong(mLocalStorage.getString(INSTALL_TIME_KEY));
    }

    public long getTimeSinceSessionStart() {
        return SystemClock.elapsedRealtime() - mSessionStart;
    }
}
