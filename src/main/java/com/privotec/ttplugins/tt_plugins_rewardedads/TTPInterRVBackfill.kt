/*
 * Decides whether a rewarded placement can be shown and what to show: a rewarded ad, or an
 * interstitial used as backfill, depending on the mode. Callers push the revenue of the currently
 * loaded ads through the two setters. The value-based modes of show compare these revenues, and a
 * null on either side means no comparison is made. isReady and show query both services' readiness
 * on every call rather than caching it.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.util.Log

import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.Interstitials
import com.privotec.ttplugins.ttpcore.interfaces.TTPInterstitialRvMode

class TTPInterRVBackfill(
    private val rvService: TTPRewardedAdsServiceImpl,
    private val interService: Interstitials
) {
    /**
     * Null until a setter is called; each call replaces the previous value.
     */
    private var loadedInterRevenue: Double? = null
    private var loadedRvRevenue: Double? = null

    fun setLoadedInterRevenue(interRevenue: Double?) {
        loadedInterRevenue = interRevenue
    }

    fun setLoadedRvRevenue(rvRevenue: Double?) {
        loadedRvRevenue = rvRevenue
    }

    fun isReady(location: String?, mode: TTPInterstitialRvMode): Boolean {
        val isRVReady = rvService.adIsLoaded(location)
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(TAG, "isReady called for mode: $mode; isRVReady: $isRVReady; isInterReady: $isInterReady")

        when (mode) {
            // In MAX_VALUE mode isReady looks only at RV, even though show may pick the
            // interstitial when its revenue is higher.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE, TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                return isRVReady
            }

            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL, TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                return isRVReady || isInterReady
            }

            else -> {
                // Any mode not listed here is recorded as a backfill load error and reported as
                // not ready.
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_Backfill_Load)
                Log.e(TAG, "isReady unknown mode!")
                return false
            }
        }
    }

    fun show(location: String?, mode: TTPInterstitialRvMode): Boolean {
        Log.d(TAG, "show called for mode: $mode and location: $location")
        val isRVReady = rvService.adIsLoaded(location)
        val isInterReady = interService.isReadyAsRVBackfill()
        Log.d(TAG, "show called; isRVReady: $isRVReady; isInterReady: $isInterReady")
        when (mode) {
            TTPInterstitialRvMode.TTP_INTER_NORMAL -> {
                if (isRVReady) {
                    return rvService.internalShow(location)
                } else {
                    Log.e(TAG, "show: RV is not ready")
                }
            }

            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL -> {
                // RV always wins when loaded; the interstitial is only a fallback in this mode.
                if (isRVReady) {
                    Log.d(TAG, "show: RV is ready")
                    return rvService.internalShow(location)
                } else if (isInterReady) {
                    Log.d(TAG, "show: inter is ready")
                    return interService.showAsRVBackfill(
                        location,
                        TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
                    )
                } else {
                    Log.e(TAG, "show: inter and RV not ready")
                }
            }

            // Example: inter 0.02 and RV 0.01 shows the interstitial if it is ready, otherwise RV.
            // With equal revenues, or either revenue null, control falls through to the RV-only
            // path below.
            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE -> {
                val interRevenue = loadedInterRevenue
                val rvRevenue = loadedRvRevenue
                if (interRevenue != null && rvRevenue != null) {
                    Log.d(TAG, "show: inter revenue: $interRevenue; rv revenue: $rvRevenue")
                    if (interRevenue > rvRevenue) {
                        Log.d(TAG, "show: inter revenue > rv revenue")
                        if (isInterReady) {
                            Log.d(TAG, "show: showing inter")
                            return interService.showAsRVBackfill(
                                location,
                                TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
                            )
                        } else if (isRVReady) {
                            Log.d(TAG, "show: inter not ready, showing rv")
                            return rvService.internalShow(location)
                        }
                        // The interstitial won on revenue, but neither ad is loaded.
                        return false
                    }
                }
                Log.d(TAG, "show: rv revenue > inter revenue")
                // The && short-circuits, so internalShow runs only when RV is loaded. The
                // interstitial is never used on this path.
                return isRVReady && rvService.internalShow(location)
            }

            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_AND_MAX_VALUE -> {
                val interRevenue = loadedInterRevenue
                val rvRevenue = loadedRvRevenue
                // Same revenue rule as MAX_VALUE. The difference is that when the interstitial
                // does not win, it still backs up RV as plain backfill.
                if (interRevenue != null && rvRevenue != null && interRevenue > rvRevenue) {
                    if (isInterReady) {
                        // A revenue win passes MAX_VALUE to the interstitial, while pure fallback
                        // passes BACKFILL.
                        return interService.showAsRVBackfill(
                            location,
                            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL_MAX_VALUE
                        )
                    } else if (isRVReady) {
                        return rvService.internalShow(location)
                    }
                    return false
                } else {
                    if (isRVReady) {
                        return rvService.internalShow(location)
                    } else if (isInterReady) {
                        return interService.showAsRVBackfill(
                            location,
                            TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL
                        )
                    } else {
                        return false
                    }
                }
            }
        }
        // Reached when the selected branch found nothing ready, for example NORMAL with no RV
        // loaded.
        return false
    }

    companion object {
        const val TAG = "TTPInterRVBackfill"
    }
}
