/*
 * Keeps at most one TTPInterstitialAd in a FIFO queue. cacheAdIfNeeded builds a new ad with a
 * fresh provider from the TTPAdProvider when the queue is empty, then starts its load. show
 * removes the head and displays it. The status queries read only the queue head. mShowing is set
 * by show and cleared only when a caller invokes setNotShowing.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TTPInterstitialAdsManager {
    private static final String TAG = TTPInterstitialAdsManager.class.getSimpleName();
    /**
     * With a limit of 1, a new ad is created only when the queue is empty; otherwise the queued ad
     * is reused.
     */
    private static final int MAX_QUEUE_SIZE = 1;

    List<TTPInterstitialAd> interstitialAdList =  Collections.synchronizedList(new ArrayList<TTPInterstitialAd>());
    ConcurrentLinkedQueue<TTPInterstitialAd> mInterstitialAdQueue = new ConcurrentLinkedQueue<>();

    private final TTPAdProvider mAdProvider;
    private final Activity mActivity;
    private boolean mEnabled;
    private String mKey;
    private boolean mShowing;
    /**
     * Holds the ad polled by show, so it stays referenced after leaving the queue while it is on
     * screen.
     */
    private TTPInterstitialAd showingInterstitialAd;

    public TTPInterstitialAdsManager(String key, Activity activity, TTPAdProvider adProvider) {
        mKey = key;
        mEnabled = true;
        mShowing = false;
        mActivity = activity;
        mAdProvider = adProvider;
    }

    private TTPInterstitialAd getInterstitialAdShowFromQueue() {
        return mInterstitialAdQueue.poll(); // Always the first element - FIFO
    }

    public void cacheAdIfNeeded(TTPInterstitialAdLoadCallback interstitialAdLoadCallback, TTPInterstitialAdShowCallback interstitialAdShowCallback) {
        Log.d(TAG, "cacheAdIfNeeded::queue=" + mInterstitialAdQueue.size());

        TTPInterstitialAd interstitialAd;
        // Queue size 0 < 1 creates and enqueues a new ad; size 1 reuses the head via peek. The
        // callbacks passed in reach only a newly created ad, and an existing ad keeps the
        // callbacks it was built with.
        if (mInterstitialAdQueue.size() < MAX_QUEUE_SIZE) {
            interstitialAd = new TTPInterstitialAd(getKey(), mActivity, mAdProvider.getNewInterstitialAdProvider(),
                    interstitialAdLoadCallback, interstitialAdShowCallback);
            if (!mInterstitialAdQueue.add(interstitialAd)) {
                Log.d(TAG, "cacheAdIfNeeded::can't add new ad to the queue");
                return;
            }
        }
        else {
            interstitialAd = mInterstitialAdQueue.peek();
        }
        // Skips ads already Caching or Cached. The ad's own cacheAdIfNeeded further checks for an
        // empty key and whether the provider is already loaded.
        if (interstitialAd.notCached()) {
            interstitialAd.cacheAdIfNeeded();
        }
    }

    public boolean cached() {
        TTPInterstitialAd interstitialAd = mInterstitialAdQueue.peek();
        // With an empty queue, cached() returns false, notCached() returns true and
        // canShowWithoutInternetConnection() returns true.
        if (interstitialAd == null) {
            return false;
        }
        return interstitialAd.cached();
    }

    public boolean canShowWithoutInternetConnection() {
        TTPInterstitialAd interstitialAd = mInterstitialAdQueue.peek();
        if (interstitialAd == null) {
            return true;
        }
        return interstitialAd.canShowWithoutInternetConnection();
    }

    public void disable() {
        mEnabled = false;
    }

    public void enable() {
        mEnabled = true;
    }

    public boolean enabled() {
        return mEnabled;
    }

    public String getKey() {
        return mKey;
    }

    public boolean keyIsEmpty() {
        // Trims before checking, so a whitespace-only key counts as empty here but not in
        // TTPInterstitialAd.keyIsEmpty, which uses TextUtils.isEmpty.
        return mKey == null || mKey.trim().length() == 0;
    }

    public boolean notCached() {
        TTPInterstitialAd interstitialAd = mInterstitialAdQueue.peek();
        if (interstitialAd == null) {
            return true;
        }
        return interstitialAd.notCached();
    }

    public void setKey(String key) {
        mKey = key;
    }

    public void setNotShowing() {
        mShowing = false;
    }

    /**
     * Returns the ad network name when display starts, otherwise null. The ad is polled before the
     * loaded check, so an ad that is not loaded is still dropped from the queue, and the next
     * cacheAdIfNeeded creates a replacement. Delegates are notified only in the not-loaded case,
     * not when the queue is empty.
     */
    public String show(String location, List<TTPInterstitialDelegate> delegates) {
        showingInterstitialAd = getInterstitialAdShowFromQueue();
        if(showingInterstitialAd == null){
            Log.d(TAG, "show::nothing to show");
            return null;
        }
        Log.d(TAG, "show::location=" + location);
        if (showingInterstitialAd.isLoaded()) {
            // mShowing becomes true before the posted UI-thread show actually runs.
            mShowing = true;
            showingInterstitialAd.show(location);
            return showingInterstitialAd.getAdNetwork();
        }
        else {
            Log.e(TAG, "show:: isLoaded returned false");
            for (TTPInterstitialDelegate delegate : delegates) {
                delegate.onShowFailed("isLoaded returned false");
            }
            return null;
        }
    }

    public boolean showing() {
        return mShowing;
    }
}
