/*
 * Game-facing banner provider. setAdRequestParameters takes the ad key and the request cycle in
 * seconds in one call. Events go to TTPBannersEventsListener.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Size;
import android.view.View;

public interface TTPBannersAdProvider {
    View getAdView();

    Size getAdaptiveBannerSize();

    void notifyIsBannerActive(boolean isActive);

    void setAdRequestParameters(String adKey, Integer requestCycleInSeconds);

    void setListener(TTPBannersEventsListener listener);

    void startRequesting();

    void stopRequesting();
}
