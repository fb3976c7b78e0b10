/*
 * Interstitial provider contract: a listener is set, setConfiguration applies an inter mode,
 * startCaching loads an ad, and show displays it by placement name, optionally with a mode.
 * getLoadedAdInfo returns null unless overridden.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;

public interface TTPInterstitialsProvider {
    boolean loaded();

    /**
     * Gets revenue info for the loaded ad; null by default.
     */
    default TTPLoadedAdInfo getLoadedAdInfo() {
        return null;
    }

    void show(String placementName);

    void show(String placementName, TTPInterstitialRvMode mode);

    void startCaching();

    void setConfiguration(TTPInterMode interMode);

    void setListener(TTPInterstitialEventsListener _listener);
}
