// Stand-in for the Unity player, the host that loads the plugins. Unity is not rebuilt: this
// keeps the messages sent to the game so that a run can show them.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    private static final List<String> sMessages = new ArrayList<String>();

    public static synchronized void UnitySendMessage(String gameObject, String methodName, String message) {
        sMessages.add(gameObject + "." + methodName + "(" + message + ")");
    }

    public static synchronized List<String> sentMessages() {
        return new ArrayList<String>(sMessages);
    }
}
