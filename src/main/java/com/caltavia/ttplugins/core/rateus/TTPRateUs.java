package com.caltavia.ttplugins.core.rateus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPAppInfo;

/**
 * Asks the player to rate the game on the store's page for it.
 */
public class TTPRateUs {

    private static final String TAG = TTPRateUs.class.getSimpleName();
    private final TTPAppInfo mAppInfo;

    public TTPRateUs(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public void CheckAndShowRateUs() {
        Activity activity = mAppInfo.getActivity();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mAppInfo.getAppId())));
        } catch (ActivityNotFoundException e) {
            // Devices without a store have no handler for market URIs, so the failure ends as a
            // warning instead of a crash.
            Log.w(TAG, "CheckAndShowRateUs:: no store on this device");
        }
    }
}
