package com.caltavia.ttplugins.core.interfaces.internal;

/**
 * Sends a message to the game's Unity side: the method name to call and its string argument.
 */
public interface TTPUnityMessenger {
    void unitySendMessage(String methodName, String message);
}
