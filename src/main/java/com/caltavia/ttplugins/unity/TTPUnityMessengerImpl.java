package com.caltavia.ttplugins.unity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Hands each message to the Unity player, addressed to the game object that listens for the
 * plugins.
 */
public class TTPUnityMessengerImpl implements TTPUnityMessenger {

    private static final String GAME_OBJECT = "TTPluginsGameObject";

    TTPUnityMessengerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
    }

    @Override
    public void unitySendMessage(String methodName, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, methodName, message);
    }
}
