// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see ads/StandInUnits.java).
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    List<MaxNetworkResponseInfo> getNetworkResponses();
}
