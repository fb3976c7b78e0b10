/*
 * Callbacks that report when a rewarded-ad load, identified by its key, starts, ends or cannot
 * start.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads.callbacks

interface TTPRewardedAdCachingCallback {
    fun cachingStarted(key: String?)
    fun cachingFinished(key: String?) // successfully or not
    fun cachingFailedToStart(key: String?)
}
