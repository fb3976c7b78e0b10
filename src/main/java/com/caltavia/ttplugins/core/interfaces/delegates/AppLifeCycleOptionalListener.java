package com.caltavia.ttplugins.core.interfaces.delegates;

import com.caltavia.ttplugins.core.TTPSessionMgr;

/**
 * Hears the game activity's pause and resume through TTPAppLifeCycleMgr. Every method is
 * optional: a listener overrides only what it needs.
 */
public interface AppLifeCycleOptionalListener {
    default void onPaused() {
    }

    default void onResume(TTPSessionMgr.SessionState sessionState) {
    }

    /**
     * @return true when this listener handled the back press.
     */
    default boolean onBackPressed() {
        return false;
    }
}
