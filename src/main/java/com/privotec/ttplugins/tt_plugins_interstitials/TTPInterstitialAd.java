/*
 * Wraps one interstitial provider in a status machine that moves NotCached → Caching → Cached →
 * Showing → NotCached. Callers drive it with cacheAd/cacheAdIfNeeded and show, and the provider
 * drives it through the listener registered in the constructor. Each provider event updates the
 * status first and then forwards to the load or show callback. Every status change goes through
 * setStatus, which also records a cached/not-cached breadcrumb. An ad counts as ready only when
 * the provider reports loaded and the status is Cached.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdLoadCallback;
import com.privotec.ttplugins.tt_plugins_interstitials.callbacks.TTPInterstitialAdShowCallback;
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdEventsListener;
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPInterstitialsProvider;

import org.json.JSONObject;

public class TTPInterstitialAd {
    private final static String TAG = TTPInterstitialAd.class.getSimpleName();

    private String mKey;
    private boolean mEnabled;
    private TTPInterstitialStatus mStatus;
    private final Activity mActivity;
    private final TTPInterstitialAdLoadCallback mInterstitialAdLoadCallback;
    private final TTPInterstitialAdShowCallback mInterstitialAdShowCallback;
    private final TTPInterstitialsProvider mInterstitialsProvider;

    public TTPInterstitialAd(String key, Activity activity, TTPInterstitialsProvider interstitialsProvider,
                             TTPInterstitialAdLoadCallback interstitialAdLoadCallback, TTPInterstitialAdShowCallback interstitialAdShowCallback) {
        Log.d(TAG, "init:key=" + key);
        mKey = key;
        mEnabled = true;
        mActivity = activity;
        setStatus(TTPInterstitialStatus.NotCached);
        mInterstitialsProvider = interstitialsProvider;
        mInterstitialAdLoadCallback = interstitialAdLoadCallback;
        mInterstitialAdShowCallback = interstitialAdShowCallback;

        // Each handler sets the status before notifying, so a callback that queries cached() or
        // notCached() sees the new state. Load results and revenue go to the load callback;
        // clicks, display results and paid events go to the show callback.
        mInterstitialsProvider.setListener(new TTPAdEventsListener() {
            @Override
            public void onAdClicked(String adNetwork) {
                mInterstitialAdShowCallback.onAdClicked(adNetwork);
            }

            @Override
            public void onAdClosed(String adNetwork) {
                // Resetting to NotCached on close lets the next cacheAdIfNeeded request a fresh
                // ad.
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.NotCached);
                }
                mInterstitialAdShowCallback.onAdDismissedFullScreenContent(adNetwork);
            }

            @Override
            public void onAdFailedToLoad(String adNetwork, String message) {
                Log.d(TAG, "onAdFailedToLoad:" + message);
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.NotCached);
                }
                mInterstitialAdLoadCallback.onAdFailedToLoad(adNetwork, message);
            }

            @Override
            public void onAdFailedToShow(String adNetwork) {
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.NotCached);
                }
                mInterstitialAdShowCallback.onAdFailedToShowFullScreenContent(adNetwork);
            }

            @Override
            public void onAdLoaded(String adNetwork) {
                Log.d(TAG, "onAdLoaded:");
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.Cached);
                }
                mInterstitialAdLoadCallback.onAdLoaded(adNetwork);
            }

            @Override
            public void onAdShown(String adNetwork) {
                // A successful show leaves the status at Showing; it returns to NotCached only on
                // close or show failure.
                Log.v(TAG, "local log - adShow , params - " + mInterstitialsProvider.getAdShowEventParameters());
                Log.v(TAG, "local log - custom_ad_impression , params - " +  mInterstitialsProvider.createFirebaseAdImpressionEvent());
                mInterstitialAdShowCallback.onAdShowedFullScreenContent(adNetwork);
            }


            @Override
            public void onILRD(JSONObject ilrdData) {
                mInterstitialAdShowCallback.onPaidEvent(ilrdData);
            }

            @Override
            public void onAdRevenueReceived(double value) {
                Log.d(TAG, "onAdRevenueReceived: " +value);
                mInterstitialAdLoadCallback.onAdRevenueReceived(value);
            }
        });
    }

    private void setStatus(TTPInterstitialStatus status) {
        // The breadcrumb is "true" only for Cached; NotCached, Caching and Showing all record
        // "false".
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, status == TTPInterstitialStatus.Cached ? "true" : "false");
        synchronized (this) {
            mStatus = status;
        }
    }

    /**
     * Sets Caching before calling loadAd, so a cacheAdIfNeeded arriving meanwhile sees notCached()
     * false and does not start a second request. onRequest fires before the provider load begins.
     * Unlike cacheAdIfNeeded, this method does not check the key.
     */
    public void cacheAd() {
        Log.d(TAG, "cacheAd:");
        setStatus(TTPInterstitialStatus.Caching);
        mInterstitialAdLoadCallback.onRequest();
        mInterstitialsProvider.loadAd(mKey);
    }

    public void cacheAdIfNeeded() {
        Log.d(TAG, "cacheAdIfNeeded:");
        if (keyIsEmpty()) {
            Log.d(TAG, "Missing interstitial key - ad will not load");
            return;
        }
        // Both conditions must hold. For example, if the status is NotCached but the provider
        // still reports loaded, no new load is started; a Caching or Cached status also skips the
        // load.
        if (notCached() && !isLoaded()) {
            cacheAd();
        }
    }

    public synchronized boolean cached() {
        return mStatus == TTPInterstitialStatus.Cached;
    }

    public boolean canShowWithoutInternetConnection() {
        return mInterstitialsProvider.canShowWithoutInternetConnection();
    }

    public boolean enabled() {
        return mEnabled;
    }

    public String getAdNetwork() {
        return mInterstitialsProvider.getAdNetwork();
    }

    public String getKey() {
        return mKey;
    }

    public TTPInterstitialStatus getStatus() {
        return mStatus;
    }

    public boolean isLoaded() {
        return mInterstitialsProvider.loaded();
    }

    /**
     * Combines the provider's own loaded flag with the local status, so a Cached status alone is
     * not enough.
     */
    public boolean isReady() {
        return isLoaded() && cached();
    }

    /**
     * True from the moment the posted show task runs until a close or show-failure event resets
     * the status.
     */
    public synchronized boolean isViewVisible() {
        return mStatus == TTPInterstitialStatus.Showing;
    }

    public boolean keyIsEmpty() {
        return TextUtils.isEmpty(mKey);
    }

    public synchronized boolean notCached() {
        return mStatus == TTPInterstitialStatus.NotCached;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public synchronized void setStatusNotCached() {
        setStatus(TTPInterstitialStatus.NotCached);
    }

    public void show(final String location) {
        // The work is posted to the UI thread, so the status is not yet Showing when show()
        // returns; it becomes Showing just before the provider's show is called.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    setStatus(TTPInterstitialStatus.Showing);
                }
                mInterstitialsProvider.show(location);
            }
        });
    }
}
