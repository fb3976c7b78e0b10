// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see mediation/ads/StandInUnits.java).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
