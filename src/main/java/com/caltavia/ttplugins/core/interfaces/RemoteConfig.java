/*
 * Declares a configuration source that hands its whole configuration to registered listeners as a
 * JSONObject, along with the string keys and values used for ad-related entries.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RemoteConfig {
    String ADMOB_RV_KEY = "rewardedAdsAdMobKey";
    String ADMOB_INTER_KEY = "interstitialsAdMobKey";

    String CLOUDX_DISABLE = "disableCloudX";
    String CLOUDX_RV_KEY = "rewardedAdsCloudXKey";
    String CLOUDX_INTER_KEY = "interstitialsCloudXKey";

    String CLOUDX_WAIT_FOR_BOTH_ADS_CACHED = "cloudXWaitForBothAdsCached";

    String DISABLE_ALL_ADS = "disableAds";

    String DISABLE_VALUE = "disable";
    
    String RC_INTER_MODE_KEY = "interMode";
    String RC_RV_MODE_KEY = "rvMode";

    String RC_DYNAMIC_MODE_VALUE = "dynamic";
    
    String RC_DYNAMIC_FLOOR_INTER_JS_KEY = "fileConfig_dynamicFloor_inter.js";
    String RC_DYNAMIC_FLOOR_RV_JS_KEY = "fileConfig_dynamicFloor_rv.js";
    
    void addListener(Listener listener);

    boolean isEnabled();

    /**
     * Callback registered through addListener; it receives the full configuration object in one
     * call instead of individual keys.
     */
    interface Listener{
        void onRemoteConfigReady(JSONObject config);
    }
}
