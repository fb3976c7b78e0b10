/*
 * Game-side banner events: load failure, load success, and ILRD as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPBannersEventsListener {
    void onAdFailedToLoad(String error);

    void onAdLoaded();

    void onILRD(JSONObject ilrd);
}
