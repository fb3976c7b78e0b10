/*
 * Game-facing app-open events, each named by the ad network. Revenue arrives as ILRD JSON, and a
 * show failure carries only its error.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * The game's side of the app-open ad events.
 */
public interface TTPAppOpenListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onILRD(JSONObject ilrd);

    void onAdShown(String adNetwork);

    void onAdFailedToShow(String error);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);
}
