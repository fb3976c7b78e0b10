/*
 * Every getter asks the activity's package manager again on each call; nothing is cached. A failed
 * lookup gives null for the version but "" for the meta-data values.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's activity and what its package says of the app: id, version, and the Unity build's
 * "unity.build-id" and "unity.version" meta-data.
 */
public class TTPAppInfo {

    private static final String TAG = TTPAppInfo.class.getSimpleName();
    private final Activity mActivity;

    public TTPAppInfo(Activity activity) {
        mActivity = activity;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public String getAppId() {
        return mActivity.getPackageName();
    }

    /**
     * versionName from the package info; null when the package lookup fails.
     */
    public String getAppVer() {
        try {
            return mActivity.getPackageManager().getPackageInfo(getAppId(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVer:: " + e.getMessage());
            return null;
        }
    }

    public String getTTPBuildId() {
        return getMetaData("unity.build-id");
    }

    public String getTTPUnityVersion() {
        return getMetaData("unity.version");
    }

    /**
     * GET_META_DATA is needed or the info's metaData stays null. A missing bundle, a missing key,
     * a value stored as a non-string type, or a failed lookup all read as "".
     */
    private String getMetaData(String name) {
        try {
            ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(getAppId(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(name, "") : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
