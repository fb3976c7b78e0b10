// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see ads/StandInUnits.java).
package com.applovin.mediation;

public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
