/*
 * Four ad formats, keying ad history, floor configurations and revenue tracking.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS,
    APP_OPEN
}
