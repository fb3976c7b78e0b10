// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see mediation/ads/StandInUnits.java).
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extraParameters = new HashMap<String, String>();

    public void setVerboseLogging(boolean verboseLogging) {
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }
}
