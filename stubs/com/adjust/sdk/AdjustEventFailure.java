// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
package com.adjust.sdk;

public class AdjustEventFailure {
    public final String eventToken;
    public final String message;

    AdjustEventFailure(String eventToken, String message) {
        this.eventToken = eventToken;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdjustEventFailure eventToken=" + eventToken + " message=" + message;
    }
}
