/*
 * Rewarded-ad provider contract: separate listeners receive video events and earned rewards,
 * setConfiguration applies an RV mode, startCaching loads an ad and show displays it by placement
 * name. getLoadedAdInfo is nullable and returns null unless overridden.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

import javax.annotation.Nullable;

public interface TTPRewardedAdsProvider {
    boolean loaded();

    void setConfiguration(TTPRvMode rvMode);

    /**
     * Gets revenue info for the loaded ad; null by default.
     */
    @Nullable
    default TTPLoadedAdInfo getLoadedAdInfo() {
        return null;
    }

    void show(String placementName);

    void startCaching();

    void setListener(TTPRewardedVideoEventsListener _listener);

    void setRewardListener(TTPEarnedRewardListener _listener);
}
