// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
package com.adjust.sdk;

public class AdjustSessionSuccess {
    public final String adid;

    public AdjustSessionSuccess(String adid) {
        this.adid = adid;
    }

    @Override
    public String toString() {
        return "AdjustSessionSuccess adid=" + adid;
    }
}
