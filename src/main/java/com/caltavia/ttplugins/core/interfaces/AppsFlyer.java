package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

import org.json.JSONObject;

/**
 * The measurement partner (MMP) that the game reports to, whichever SDK stands behind it.
 */
public interface AppsFlyer {
    String getAppsFlyerAttributionData();

    String getAppsflyerId();

    String getNameForFirebaseUserProperty();

    String getMmpType();

    /**
     * Tracks the CPE event configured for the given name.
     */
    void logCpeEvent(String eventName);

    boolean logEvent(String eventName, JSONObject params);

    /**
     * Maps the partner's attribution data to the keys the game reads: mediaSource, campaign,
     * campaignId.
     */
    JSONObject parseAttributionData(JSONObject attributionData);

    void reportAccumulatedAdRevenue(float accumulatedRevenue);

    void reportAdView(TTPMediationType mediation, String adRevenueUnit, String adRevenueNetwork, TTPILRDData ilrdData);

    void reportPurchase(float price, String currency);

    void reportPurchase(float price, String currency, String productId);
}
