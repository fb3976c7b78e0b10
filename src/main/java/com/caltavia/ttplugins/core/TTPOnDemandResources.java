package com.caltavia.ttplugins.core;

import android.app.Activity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/**
 * On-demand resources of the game; this build downloads none.
 */
public class TTPOnDemandResources {

    public TTPOnDemandResources(Activity activity, TTPUnityMessenger unityMessenger) {
    }
}
