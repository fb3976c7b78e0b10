package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/**
 * The game's side of the interstitial events, each with the ad network.
 */
public interface TTPInterstitialEventsListener {
    void onAdLoaded(String adNetwork);

    void onAdFailedToLoad(String adNetwork, String error);

    void onAdShown(String adNetwork);

    void onAdFailedToShow(String adNetwork, String error);

    void onAdRevenueReceived(double revenue);

    void onAdClosed(String adNetwork);

    void onAdClicked(String adNetwork);

    void onILRD(JSONObject ilrd);

    void disableAd();
}
