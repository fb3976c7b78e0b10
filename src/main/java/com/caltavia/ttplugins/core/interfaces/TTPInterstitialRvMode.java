/*
 * Three interstitial mode constants; the enum carries no data or behavior.
 */
package com.caltavia.ttplugins.core.interfaces;

public enum TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE
}
