package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class TTPUtils {

    private static final String TAG = TTPUtils.class.getSimpleName();
    private static final String TT_CLIENT_ID_KEY = "ttClientId";
    private static volatile String sAdvertisingId = "";
    private static boolean sAppIsDebugMode;

    // The advertising id is read off the main thread, as Google Play services asks.
    public static void initAdvertisingId(Activity activity) {
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sAdvertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    Log.e(TAG, "initAdvertisingId:: " + e.getMessage());
                }
            }
        }).start();
    }

    public static String getAdvertisingId() {
        return sAdvertisingId;
    }

    public static void setAppIsDebugMode(boolean appIsDebugMode) {
        sAppIsDebugMode = appIsDebugMode;
    }

    // The client id is made once and kept in local storage, so it lasts across starts.
    public static String getTTClientId(TTPLocalStorage localStorage) {
        String clientId = localStorage.getString(TT_CLIENT_ID_KEY);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            localStorage.setString(TT_CLIENT_ID_KEY, clientId);
        }
        return clientId;
    }

    // A version is dot-separated numbers; anything else reads as "N/A".
    public static String parseServiceVersion(String version) {
        return version != null && version.matches("\\d+(\\.\\d+)*") ? version : "N/A";
    }
}
