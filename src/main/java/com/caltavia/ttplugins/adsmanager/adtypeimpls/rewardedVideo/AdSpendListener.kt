package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

/**
 * Told when the ad of the "default" location is spent, so that a deferred key or waterfall can
 * take its place.
 */
interface AdSpendListener {
    fun onDefaultLocationAdSpent()
}
