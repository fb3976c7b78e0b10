// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
package com.adjust.sdk;

public class AdjustEventSuccess {
    public final String eventToken;
    public final String adid;

    AdjustEventSuccess(String eventToken, String adid) {
        this.eventToken = eventToken;
        this.adid = adid;
    }

    @Override
    public String toString() {
        return "AdjustEventSuccess eventToken=" + eventToken + " adid=" + adid;
    }
}
