// Part of the stand-in for Amazon APS, an ad service that is not rebuilt (see DTBAdRequest.java).
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static String sAppId;

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        sAppId = appId;
        return new AdRegistration();
    }

    public static boolean isInitialized() {
        return sAppId != null;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }
}
