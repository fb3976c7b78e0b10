// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
// What Adjust's servers attributed the install to; this device only receives it.
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String costType;
    public double costAmount = Double.NaN;
    public String costCurrency;
    public String fbInstallReferrer;

    @Override
    public String toString() {
        return "AdjustAttribution network=" + network + " campaign=" + campaign + " tracker=" + trackerName;
    }
}
