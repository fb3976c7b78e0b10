package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * The game's side of the rewarded-ad events, each with the ad network.
 */
public interface TTPRewardedVideoEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork, String location);

    void onAdClosed(String adNetwork, String placement);

    void onAdFailedToShow(String adNetwork, String error, String placement);

    void onAdRevenueReceived(double revenue);

    void onAdClicked(String adNetwork);

    void onILRD(JSONObject ilrd);

    void disableAd();
}
