// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustThirdPartySharing {
    private final Boolean isEnabled;
    public final Map<String, Map<String, String>> granularOptions = new LinkedHashMap<String, Map<String, String>>();

    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void addGranularOption(String partnerName, String key, String value) {
        Map<String, String> options = granularOptions.get(partnerName);
        if (options == null) {
            options = new LinkedHashMap<String, String>();
            granularOptions.put(partnerName, options);
        }
        options.put(key, value);
    }
}
