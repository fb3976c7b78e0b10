package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Lightweight revenue info for a loaded (cached) ad.
 */
public class TTPLoadedAdInfo {

    public static final String REVENUE_SOURCE_AD_VALUE = "ad_value";
    public static final String REVENUE_SOURCE_NO_VALUE = "no_value";

    /**
     * Estimated revenue in USD.
     */
    public final double revenueUsd;

    /**
     * Network name of the loaded ad.
     */
    public final String networkName;

    /**
     * Ad unit ID of the loaded ad.
     */
    public final String adUnitId;

    /**
     * Where {@link #revenueUsd} came from: {@link #REVENUE_SOURCE_AD_VALUE} for a real
     * value, or {@link #REVENUE_SOURCE_NO_VALUE} when no value was available.
     */
    public final String revenueSource;

    /**
     * Fields are final and set only here. revenueSource is not checked, so any string, including
     * null, is stored.
     */
    public TTPLoadedAdInfo(double revenueUsd, String networkName,
                           String adUnitId, String revenueSource) {
        this.revenueUsd = revenueUsd;
        this.networkName = networkName;
        this.adUnitId = adUnitId;
        this.revenueSource = revenueSource;
    }

    /**
     * @return true if this ad was loaded with a real revenue value.
     */
    public boolean hasRealRevenueValue() {
        // The constant is on the left, so a null revenueSource gives false instead of throwing.
        // Any other string, including no_value, also gives false.
        return REVENUE_SOURCE_AD_VALUE.equals(revenueSource);
    }
}
