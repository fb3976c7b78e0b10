// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see StandInUnits.java).
// A banner view: it loads when asked and, as the ad shows at once, reports its revenue after
// each load. It doesn't refresh on its own.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void stopAutoRefresh() {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        StandInUnits.load(adUnitId, new StandInUnits.LoadListener() {
            public void onLoaded(MaxAd ad) {
                if (listener != null) listener.onAdLoaded(ad);
                if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            }

            public void onFailed(MaxError error) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }
}
