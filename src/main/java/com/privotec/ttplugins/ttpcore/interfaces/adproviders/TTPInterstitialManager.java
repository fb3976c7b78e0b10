/*
 * A contract for an interstitial ad manager identified by a key and fed an ordered waterfall,
 * which caches, shows and reports loaded state.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import java.util.List;

import javax.annotation.Nonnull;

public interface TTPInterstitialManager {
    String getKey();

    void setKey(@Nonnull String key);

    void setWaterfall(@Nonnull List<String> waterfall);

    void startCaching();

    void show();

    boolean isLoaded();

    TTPAd getShownInterstitial();

    void disable();
}
