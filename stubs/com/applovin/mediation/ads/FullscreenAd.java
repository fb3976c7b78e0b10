// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see StandInUnits.java).
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

abstract class FullscreenAd {
    private final String adUnitId;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    final Map<String, Object> localExtraParameters = new HashMap<String, Object>();
    final Map<String, String> extraParameters = new HashMap<String, String>();
    MaxAd loadedAd;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    public void loadAd() {
        StandInUnits.load(adUnitId, new StandInUnits.LoadListener() {
            public void onLoaded(MaxAd ad) {
                loadedAd = ad;
                if (listener != null) listener.onAdLoaded(ad);
            }

            public void onFailed(MaxError error) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    public void showAd() {
        final MaxAd ad = loadedAd;
        loadedAd = null;
        if (ad == null) {
            final MaxAd notLoaded = StandInUnits.ad(adUnitId, StandInUnits.unit(adUnitId), 0);
            StandInUnits.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(notLoaded, StandInUnits.error("Ad not ready"));
            });
            return;
        }
        StandInUnits.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        StandInUnits.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        if (StandInUnits.unit(adUnitId).optBoolean("click", false)) {
            StandInUnits.post(() -> {
                if (listener != null) listener.onAdClicked(ad);
            });
        }
        onShown(ad);
        // The hide is posted right behind display, revenue and any click, so the ad closes with no
        // user action in this stub, unlike AppLovin MAX, where onAdHidden comes only when the user
        // dismisses the ad.
        StandInUnits.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    // What a format adds between display and hide.
    void onShown(MaxAd ad) {
    }
}
