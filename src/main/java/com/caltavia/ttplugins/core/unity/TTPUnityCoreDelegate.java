package com.caltavia.ttplugins.core.unity;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

/**
 * Tells the game's Unity side what the core learns.
 */
public class TTPUnityCoreDelegate implements AppLifeCycleOptionalListener {

    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnityCoreDelegate(TTPUnityMessenger unityMessenger) {
        mUnityMessenger = unityMessenger;
    }

    // A null config (no remote config module) reaches the game as an empty object.
    public void onRemoteConfigUpdate(JSONObject config) {
        if (mUnityMessenger != null) {
            mUnityMessenger.unitySendMessage("OnRemoteConfigUpdate", config != null ? config.toString() : "{}");
        }
    }
}
