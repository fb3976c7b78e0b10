// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see mediation/ads/StandInUnits.java).
package com.applovin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Built from its Builder; this stub reads back only the mediation provider, where AppLovin's class
 * also returns the SDK key and test device ids.
 */
public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;
    private final List<String> testDeviceAdvertisingIds;

    private AppLovinSdkInitializationConfiguration(Builder builder) {
        sdkKey = builder.sdkKey;
        mediationProvider = builder.mediationProvider;
        testDeviceAdvertisingIds = builder.testDeviceAdvertisingIds;
    }

    public static Builder builder(String sdkKey, Context context) {
        return new Builder(sdkKey);
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;
        private List<String> testDeviceAdvertisingIds = new ArrayList<String>();

        private Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String mediationProvider) {
            this.mediationProvider = mediationProvider;
            return this;
        }

        public Builder setTestDeviceAdvertisingIds(List<String> testDeviceAdvertisingIds) {
            this.testDeviceAdvertisingIds = testDeviceAdvertisingIds;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(this);
        }
    }
}
