/*
 * Extends TTPAd with loading by ad unit id and showing, both given an Activity; its events go to
 * the set TTPAppOpenAdListener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

/**
 * The mediation's app-open ad.
 */
public interface TTPAppOpenAd extends TTPAd {
    void setAdListener(TTPAppOpenAdListener listener);

    void loadAd(Activity activity, String adUnitId);

    void show(Activity activity);
}
