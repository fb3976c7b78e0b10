/*
 * Static helpers shared by the plugins: a cached advertising id, ad-load reports sent as analytics
 * events, a per-install client id kept in TTPLocalStorage, and a check on version strings. The
 * advertising id is shared static state. It is written once by the thread that initAdvertisingId
 * starts. getAdvertisingId returns an empty string until that thread finishes, and keeps returning
 * it if the lookup fails.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TTPUtils {

    private static final String TAG = TTPUtils.class.getSimpleName();
    private static final String TT_CLIENT_ID_KEY = "ttClientId";
    /**
     * Volatile so that a value written by the lookup thread is seen by readers on other threads;
     * it stays empty if the lookup throws.
     */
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

    // Logs which networks the mediation asked for an ad, and how long each took to answer.
    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterResponses, Analytics analytics, String adUnitId) {
        if (analytics == null) return;
        try {
            JSONObject params = new JSONObject().put("adType", adType);
            // The ad unit id is optional; when it is null the key is left out rather than sent as
            // null.
            if (adUnitId != null) params.put("adUnitId", adUnitId);
            JSONArray networks = new JSONArray();
            // Each pair becomes {network, latency}. An empty list, as sendEmptyAdLoadedInfo
            // passes, still sends the event, with an empty networks array.
            for (Pair<String, Long> response : adapterResponses) {
                networks.put(new JSONObject().put("network", response.first).put("latency", response.second));
            }
            params.put("networks", networks);
            analytics.logEvent(2L, "adLoadedInfo", params, false, true);
        } catch (JSONException e) {
            Log.e(TAG, "sendAdLoadedInfo:: " + e.getMessage());
        }
    }

    public static void sendEmptyAdLoadedInfo(String adType, Analytics analytics, String adUnitId) {
        sendAdLoadedInfo(adType, new ArrayList<Pair<String, Long>>(), analytics, adUnitId);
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
        // matches needs the whole string to fit the pattern: "12.4.1" is returned as it is, while
        // "12.4-beta", "1." and null all give "N/A".
        return version != null && version.matches("\\d+(\\.\\d+)*") ? version : "N/A";
    }
}
