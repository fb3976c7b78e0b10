package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPRvMode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TTPRewardedVideoManager {

    /**
     * Check this before show(), which expects a cached ad and a non-null reward listener.
     */
    boolean isLoaded();

    /**
     * Gets the currently shown rewarded ad.
     */
    TTPAd getShownRewardedAd();

    /**
     * Gets revenue info for the loaded ad; null by default.
     */
    @Nullable
    default TTPLoadedAdInfo getLoadedAdInfo() {
        // Null means no revenue info is available for the loaded ad.
        return null;
    }

    /**
     * Sets mode for caching and rewarding a rewarded video ad.
     */
    void setConfiguration(@Nonnull TTPRvMode interMode);

    /**
     * Start caching an RV ad
     */
    void startCaching();

    /**
     * Shows a cached rewarded video ad
     */
    void show(@Nonnull TTPEarnedRewardListener rewardListener);

}
