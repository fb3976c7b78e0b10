/*
 * Mediation-side callbacks for one interstitial manager. They cover each step of an ad: the
 * request, load or load failure, ILRD data, the show or show failure, click and close. Revenue and
 * a debug view of the current ad show, given as lists of ad unit ids, providers and revenues, are
 * reported too.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

/**
 * Hears what the mediation does with the ads of one manager.
 */
public interface TTPInterstitialAdListener {
    void disableAd();

    void onAdIsNotReady(String error, String adNetworkName);

    void onAdIsReady(String adNetworkName);

    void onAdRevenuePaid(TTPAd ad, TTPILRDData ilrdData);

    void onAdRevenueReceived(double revenue);

    void onClick(TTPAd ad);

    void onClosed(TTPAd ad);

    void onDebugCurrentAdShow(List<String> adUnitIds, List<String> adProviders, List<Double> revenues);

    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, boolean debugEvents);

    /**
     * The longer overloads add the price floor and bid as boxed Doubles, so a caller that has
     * neither can pass null.
     */
    void onFailedToLoad(TTPAd ad, String errorMessage, String adUnitId, boolean debugEvents, Double priceFloor, Double bid);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId);

    void onILRDDataReceived(TTPAd ad, TTPILRDData ilrdData, String adUnitId, Double priceFloor, Double bid);

    void onLoaded(TTPAd ad, Double revenue, String adUnitId, boolean debugEvents);

    void onLoaded(TTPAd ad, Double revenue, String adUnitId, boolean debugEvents, Double priceFloor, Double bid);

    void onShowFailed(TTPAd ad, String message, String adUnitId);

    void onShown(TTPAd ad);

    void sendAdRequest(String adNetwork, String adRequestId);

    void sendAdRequest(String adNetwork, String adRequestId, Double priceFloor, Double bid);
}
