package com.caltavia.ttplugins.core.interfaces.adproviders;

/**
 * Bid type derived from the ad platform name.
 * ADMOB – the "admob" platform.
 * CUSTOM – any other platform.
 */
public enum TTPArbiterBidType {
    ADMOB,
    CUSTOM;

    public static TTPArbiterBidType fromAdPlatform(String adPlatform) {
        // The literal is the receiver, so a null platform gives CUSTOM instead of throwing, and
        // the match ignores case.
        if ("admob".equalsIgnoreCase(adPlatform)) {
            return ADMOB;
        }
        return CUSTOM;
    }
}
