// Part of the stand-in for Amazon APS, an ad service that is not rebuilt (see DTBAdRequest.java).
package com.amazon.device.ads;

public class DTBAdSize {
    DTBAdSize(String slotUUID) {
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        public DTBInterstitialAdSize(String slotUUID) {
            super(slotUUID);
        }
    }
}
