// Stand-in for AppLovin MAX, an ad service that is not rebuilt. It answers from the ad units a run
// gives it in a small settings file on the class path, /applovin-max-units.json:
// {"<ad unit id>": {"fill": true, "network": "...", "revenue": 0.01, "click": false,
//                   "reward": {"amount": 1, "label": "..."}}}.
// A unit that is missing or has no fill fails to load with "No Fill". It loads, shows, and
// reports load, failure, display, revenue, click, reward (only after show) and hide to the
// listeners in that order, each posted to the main looper rather than called inside the call
// that asked.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

final class StandInUnits {

    private static JSONObject sUnits;

    private StandInUnits() {
    }

    static synchronized JSONObject unit(String adUnitId) {
        if (sUnits == null) {
            sUnits = new JSONObject();
            try (InputStream in = StandInUnits.class.getResourceAsStream("/applovin-max-units.json")) {
                if (in != null) sUnits = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                sUnits = new JSONObject();
            }
        }
        JSONObject unit = sUnits.optJSONObject(adUnitId);
        return unit != null ? unit : new JSONObject();
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    interface LoadListener {
        void onLoaded(MaxAd ad);

        void onFailed(MaxError error);
    }

    // Answers a load on the main looper, with the time it took.
    static void load(final String adUnitId, final LoadListener listener) {
        final long requestedAt = SystemClock.elapsedRealtime();
        post(() -> {
            JSONObject unit = unit(adUnitId);
            if (unit.optBoolean("fill", false)) {
                listener.onLoaded(ad(adUnitId, unit, SystemClock.elapsedRealtime() - requestedAt));
            } else {
                listener.onFailed(error("No Fill"));
            }
        });
    }

    static MaxError error(final String message) {
        return new MaxError() {
            public String getMessage() {
                return message;
            }

            public MaxAdWaterfallInfo getWaterfall() {
                return Collections::emptyList;
            }

            @Override
            public String toString() {
                return "MaxError " + message;
            }
        };
    }

    static MaxAd ad(final String adUnitId, final JSONObject unit, final long latencyMillis) {
        final String network = unit.optString("network", "");
        final MaxNetworkResponseInfo response = new MaxNetworkResponseInfo() {
            public MaxMediatedNetworkInfo getMediatedNetwork() {
                return () -> network;
            }

            public long getLatencyMillis() {
                return latencyMillis;
            }
        };
        return new MaxAd() {
            public String getAdUnitId() {
                return adUnitId;
            }

            public String getNetworkName() {
                return network;
            }

            public String getNetworkPlacement() {
                return unit.optString("networkPlacement", "");
            }

            public String getPlacement() {
                return unit.optString("placement", null);
            }

            public String getCreativeId() {
                return unit.optString("creativeId", null);
            }

            public double getRevenue() {
                return unit.optDouble("revenue", 0);
            }

            public MaxAdWaterfallInfo getWaterfall() {
                return () -> List.of(response);
            }
        };
    }
}
