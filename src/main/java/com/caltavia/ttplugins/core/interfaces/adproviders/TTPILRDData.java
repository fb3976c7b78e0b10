/*
 * Value holder for one impression's revenue data. Revenue, currency and creative id are fixed at
 * construction. Network placement, placement, ad unit id and precision are filled in later by
 * setters and stay null until then.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Impression-level revenue data (ILRD) of one paid ad impression.
 */
public class TTPILRDData {

    private final double mRevenue;
    private final String mCurrency;
    private final String mCreativeIdentifier;
    private String mNetworkPlacement;
    private String mPlacement;
    private String mAdUnitID;
    private String mPrecision;

    public TTPILRDData(float revenue, String currency, String creativeIdentifier) {
        // The float revenue is widened to double, so getRevenue returns the float's exact value:
        // 0.1f reads back as 0.10000000149011612.
        mRevenue = revenue;
        mCurrency = currency;
        mCreativeIdentifier = creativeIdentifier;
    }

    /**
     * Sets both placements together; passing null for either clears it.
     */
    public void setAdditionalILRDData(String networkPlacement, String placement) {
        mNetworkPlacement = networkPlacement;
        mPlacement = placement;
    }

    public double getRevenue() {
        return mRevenue;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getCreativeIdentifier() {
        return mCreativeIdentifier;
    }

    public String getNetworkPlacement() {
        return mNetworkPlacement;
    }

    public String getPlacement() {
        return mPlacement;
    }

    public String getPrecision() {
        return mPrecision;
    }

    public void setPrecision(String precision) {
        mPrecision = precision;
    }

    public String getAdUnitID() {
        return mAdUnitID;
    }

    public void setAdUnitID(String adUnitID) {
        mAdUnitID = adUnitID;
    }
}
