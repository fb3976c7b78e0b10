// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see mediation/ads/StandInUnits.java).
// The consent is kept in the app's storage, where the SDK reads it.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static final String STORAGE = "applovin_privacy";

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit().putBoolean("hasUserConsent", hasUserConsent).apply();
    }

    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).getBoolean("hasUserConsent", false);
    }
}
