package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/**
 * The measurement partner (MMP) that the game reports to, whichever SDK stands behind it.
 */
public interface AppsFlyer {
    /**
     * Tracks the CPE event configured for the given name.
     */
    void logCpeEvent(String eventName);

    /**
     * Maps the partner's attribution data to the keys the game reads: mediaSource, campaign,
     * campaignId.
     */
    JSONObject parseAttributionData(JSONObject attributionData);
}
