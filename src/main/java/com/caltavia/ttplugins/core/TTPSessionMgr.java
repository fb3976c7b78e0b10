/*
 * TTPAppLifeCycleMgr drives it: onPause stamps the time, and onResume compares the pause with the
 * timeout. When the timeout has passed, onResume starts a new session id and number and answers
 * the state the listeners receive. The id names the session's folder for the events files.
 */
package com.caltavia.ttplugins.core;

import android.os.SystemClock;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Keeps the session id and counts sessions across starts. Each start is a new session, and so is
 * a resume after the game was paused for "sessionTimeout" seconds or more (global config).
 */
public class TTPSessionMgr {

    private static final String TAG = TTPSessionMgr.class.getSimpleName();
    private static final String SESSION_NUMBER_KEY = "ttpSessionNumber";
    private static final long DEFAULT_SESSION_TIMEOUT_SECONDS = 30 * 60;

    public enum SessionState {
        NEW_SESSION,
        SAME_SESSION
    }

    private final TTPLocalStorage mLocalStorage;
    private final long mSessionTimeoutMillis;
    private String mSessionId;
    private long mSessionNumber;
    /**
     * -1 until the first pause, so a resume with no pause before it stays in the same session.
     */
    private long mPausedAt = -1;

    public TTPSessionMgr(JSONObject globalConfig, TTPLocalStorage localStorage) {
        mLocalStorage = localStorage;
        mSessionTimeoutMillis = globalConfig.optLong("sessionTimeout", DEFAULT_SESSION_TIMEOUT_SECONDS) * 1000L;
        startNewSession();
    }

    private void startNewSession() {
        // The count lives in local storage across starts: the first start on a device reads 0 and
        // becomes session 1.
        mSessionNumber = mLocalStorage.getInt(SESSION_NUMBER_KEY, 0) + 1;
        mLocalStorage.setInt(SESSION_NUMBER_KEY, (int) mSessionNumber);
        mSessionId = UUID.randomUUID().toString();
        Log.d(TAG, "startNewSession:: number " + mSessionNumber + ", id " + mSessionId);
    }

    void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }

    SessionState onResume() {
        // elapsedRealtime keeps counting in deep sleep; with the default 1,800,000 ms, a pause at
        // 100,000 and a resume at 1,900,000 differ by exactly the timeout, so a new session
        // starts.
        if (mPausedAt >= 0 && SystemClock.elapsedRealtime() - mPausedAt >= mSessionTimeoutMillis) {
            startNewSession();
            return SessionState.NEW_SESSION;
        }
        return SessionState.SAME_SESSION;
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState == SessionState.NEW_SESSION;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public long getSessionNumber() {
        return mSessionNumber;
    }
}
