/*
 * Contract for a CloudX ad manager. Callers can ask whether it is disabled, configured or enabled
 * for an ad type, and can get interstitial and rewarded managers bound to their listeners. They
 * can also ask it to arbitrate a loaded ad. The arbitration result comes back through
 * ArbiterListener instead of a return value. Primary-ad revenue reporting does nothing unless an
 * implementation overrides it.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPCloudXAdsManager {
    boolean isDisabled();
    boolean isConfigured();
    boolean waitForBothAdsCached();
    boolean isAdTypeEnabled(TTPAdType adType);
    String getAdPlatform();

    String getDefaultNetworkName();

    TTPMediationProvider getMediationProvider();
    
    TTPForwardConsent getForwardConsent();

    TTPInterstitialManager createInterstitialManager(TTPInterstitialAdListener _listener);

    TTPRewardedVideoManager createRewardedVideoManager(TTPRewardedAdsListener _listener);

    /**
     * Runs the CloudX arbiter for the loaded ad and passes the result to the listener.
     */
    void arbitrate(TTPAdType adType,
                   String adPlaceName,
                   TTPArbiterBidType arbiterBidType,
                   TTPLoadedAdInfo loadedAdInfo,
                   ArbiterListener listener);

    /**
     * Reports a primary-ad impression's revenue. No-op by default.
     */
    default void reportPrimaryRevenue(TTPAdType adType,
                                      String adPlaceName,
                                      TTPArbiterBidType arbiterBidType,
                                      String networkName,
                                      TTPILRDData ilrdData) {
    }

    /**
     * Receives the arbiter's outcome as a single string.
     */
    interface ArbiterListener {
        void onArbiterCompleted(String result);
    }
}
