// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
package com.adjust.sdk;

public class AdjustSessionFailure {
    public final String adid;

    public AdjustSessionFailure(String adid) {
        this.adid = adid;
    }

    @Override
    public String toString() {
        return "AdjustSessionFailure adid=" + adid;
    }
}
