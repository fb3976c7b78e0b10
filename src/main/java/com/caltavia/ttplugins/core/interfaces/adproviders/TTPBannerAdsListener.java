/*
 * Mediation-side banner callbacks: load failure, load with revenue, ILRD data, and ad-request
 * reporting.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPBannerAdsListener {
    void onAdFailedToLoad(TTPAd ad, String error);

    void onAdLoaded(TTPAd ad, Double revenue);

    void onILRDData(TTPAd ad, TTPILRDData ilrdData);

    void sendAdRequestEvent(String adNetwork, String adRequestId);
}
