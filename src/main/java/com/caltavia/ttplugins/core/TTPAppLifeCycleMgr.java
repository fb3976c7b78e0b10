package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the game activity's pause and resume, with the session state the resume starts, and the
 * back button to the registered listeners.
 */
public class TTPAppLifeCycleMgr {

    private final TTPSessionMgr mSessionMgr;
    private final List<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<AppLifeCycleOptionalListener>();

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    void onPause() {
        mSessionMgr.onPause();
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onPaused();
        }
    }

    void onResume() {
        TTPSessionMgr.SessionState sessionState = mSessionMgr.onResume();
        for (AppLifeCycleOptionalListener listener : mListeners) {
            listener.onResume(sessionState);
        }
    }

    // True when a listener handled the back press; the first one that does ends the round.
    public boolean onBackPressed() {
        for (AppLifeCycleOptionalListener listener : mListeners) {
            if (listener.onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
