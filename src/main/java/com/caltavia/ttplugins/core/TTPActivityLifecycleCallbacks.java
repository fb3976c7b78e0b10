package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * Registered on the Application: passes the game activity's pause and resume to the lifecycle
 * manager. Other activities (an ad's screen, say) are not the game's own pause.
 */
public class TTPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final Activity mActivity;
    private final TTPAppLifeCycleMgr mAppLifeCycleMgr;

    public TTPActivityLifecycleCallbacks(Activity activity, TTPAppLifeCycleMgr appLifeCycleMgr, TTPUnityMessenger unityMessenger) {
        mActivity = activity;
        mAppLifeCycleMgr = appLifeCycleMgr;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == mActivity) mAppLifeCycleMgr.onPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == mActivity) mAppLifeCycleMgr.onResume();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
