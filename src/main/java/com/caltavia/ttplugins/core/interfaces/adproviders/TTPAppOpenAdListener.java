/*
 * Mediation-side callbacks for an app-open ad: the load result, revenue and ILRD data, the show
 * outcome, close and click. Most of them carry the TTPAd handle.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPAppOpenAdListener {
    void onFailedToLoad(TTPAd ad, String error);

    void onLoaded(TTPAd ad, Double adValue);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData adValue);

    void onAdRevenueReceived(double adValue);

    void onILRDDataReceived(TTPAd ad, TTPILRDData adValue);

    void onShowFailed(String errorMsg);

    void onShown(TTPAd ad);

    void onClosed(TTPAd ad);

    void onClick(TTPAd ad);
}
