// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see mediation/ads/StandInUnits.java).
// The SDK starts when initialized and tells its listener on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.WeakHashMap;

public class AppLovinSdk {

    private static final Map<Context, AppLovinSdk> sInstances = new WeakHashMap<Context, AppLovinSdk>();
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkInitializationConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    // One SDK an application.
    public static synchronized AppLovinSdk getInstance(Context context) {
        Context application = context.getApplicationContext();
        AppLovinSdk sdk = sInstances.get(application);
        if (sdk == null) {
            sdk = new AppLovinSdk();
            sInstances.put(application, sdk);
        }
        return sdk;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, final SdkInitializationListener listener) {
        this.configuration = configuration;
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration()));
    }

    public boolean isInitialized() {
        return configuration != null;
    }

    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return configuration;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "showMediationDebugger");
    }
}
