/*
 * Rewarded-ads service, which is handed the Interstitials service through a setter.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface RewardedAds {
    void setInterstitialService(Interstitials interstitials);
}
