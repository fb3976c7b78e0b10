package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * The primary mediation platform: it makes the ad managers of each ad type.
 */
public interface TTPAdsManager {
    String getAdPlatform();

    String getDefaultNetworkName();

    TTPMediationProvider getMediationProvider();

    TTPForwardConsent getForwardConsent();

    boolean canCacheWithoutInternet();

    boolean shouldCacheOnShow();

    TTPBannerManager createBannerManager(TTPBannerAdsListener listener);

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener listener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener listener);

    TTPAppOpenAd getAppOpenAd();
}
