package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;

import javax.annotation.Nonnull;

public interface TTPInterstitialManager {
    /**
     * Check this before show(), which expects a cached ad.
     */
    boolean isLoaded();
    
    /**
     * Gets the currently shown interstitial ad.
     */
    TTPAd getShownInterstitial();

    /**
     * Gets revenue info for the loaded ad; null by default.
     */
    default TTPLoadedAdInfo getLoadedAdInfo() {
        // Null means no revenue info, so callers must null-check, since implementations need not
        // override this.
        return null;
    }

    /**
     * Sets new configuration/settings for the interstitial manager
     */
    void setConfiguration(@Nonnull TTPInterMode interMode);

    /**
     * Starts caching an interstitial ad
     */
    void startCaching();

    /**
     * Shows a cached interstitial ad
     */
    void show();
}
