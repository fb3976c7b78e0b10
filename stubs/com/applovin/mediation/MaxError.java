// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see ads/StandInUnits.java).
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    MaxAdWaterfallInfo getWaterfall();
}
