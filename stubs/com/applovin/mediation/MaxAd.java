// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see ads/StandInUnits.java).
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();

    double getRevenue();

    MaxAdWaterfallInfo getWaterfall();
}
