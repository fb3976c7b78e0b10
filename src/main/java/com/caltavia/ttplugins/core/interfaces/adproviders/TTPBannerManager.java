/*
 * Mediation-side banner loader: the ad key and a request cycle in seconds are set, then requesting
 * starts or stops. The current view and the adaptive size can be read back.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Size;
import android.view.View;

/**
 * The mediation-side banner loader and its view.
 */
public interface TTPBannerManager {
    View getCurrentAdView();

    Size getAdaptiveBannerSize();

    void notifyBannerActive(boolean isActive);

    void setAdKey(String adKey);

    void setRequestCycleInterval(Integer requestCycleInSeconds);

    void startRequesting();

    void stopRequesting();
}
