/*
 * Turns each call into one JSON line appended to the "Analytics" file of the current session's
 * folder. record puts its key and value into the given object and hands it to
 * TTPEventsFileHandler; the event overloads build that object through recordEvent. The debug flag
 * is read once, at construction.
 */
package com.caltavia.ttplugins.analytics;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The analytics module. The analytics backends are outside services that this build doesn't
 * reach, so each event and user property is recorded in the session's "Analytics" events file,
 * where getEventsFromLogFile reads it back.
 */
public class TTPAnalytics implements Analytics {

    private static final String TAG = TTPAnalytics.class.getSimpleName();
    private static final String EVENTS_FILE = "Analytics";
    private final TTPSessionMgr mSessionMgr;
    private final boolean mDebugEvents;

    TTPAnalytics(TTPServiceManager.ServiceMap serviceMap, JSONObject globalConfig) {
        mSessionMgr = serviceMap.getService(TTPSessionMgr.class);
        TTPConfiguration configuration = serviceMap.getService(TTPConfiguration.class);
        // TTPConfiguration answers a missing "additionalConfig" with an empty object, so the flag
        // then reads false.
        mDebugEvents = configuration.getConfiguration("additionalConfig").optBoolean("debugEvents", false);
    }

    /**
     * A failed put is logged and nothing is written; org.json rejects a NaN or infinite number, so
     * accumulateRevenue(NaN) takes this path.
     */
    private void record(String key, Object value, JSONObject record) {
        try {
            record.put(key, value);
            // The session id is read on each write, so after a resume past the timeout the lines
            // go to the new session's folder.
            TTPEventsFileHandler.getInstance().writeEvent(mSessionMgr.getSessionId(), EVENTS_FILE, record);
        } catch (JSONException e) {
            Log.e(TAG, "record:: " + e.getMessage());
        }
    }

    private void recordEvent(long targets, String eventName, JSONObject params) {
        try {
            // An event line looks like {"targets":3,"params":{...},"event":"levelUp"}; org.json
            // leaves out the "params" key when params is null.
            record("event", eventName, new JSONObject().put("targets", targets).put("params", params));
        } catch (JSONException e) {
            Log.e(TAG, "recordEvent:: " + e.getMessage());
        }
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject params, boolean highPriority) {
        // All three overloads write the same line; the priority, session and attribution flags
        // don't enter it.
        recordEvent(targets, eventName, params);
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject params, boolean highPriority, boolean addSessionParams) {
        recordEvent(targets, eventName, params);
    }

    @Override
    public void logEvent(long targets, String eventName, JSONObject params, boolean highPriority, boolean addSessionParams, boolean addAttributionParams) {
        recordEvent(targets, eventName, params);
    }

    @Override
    public void setUserProperties(Map<String, String> userProperties) {
        record("userProperties", new JSONObject(userProperties), new JSONObject());
    }

    @Override
    public void accumulateRevenue(double revenue) {
        record("accumulatedRevenue", revenue, new JSONObject());
    }

    @Override
    public boolean isDebugEvents() {
        return mDebugEvents;
    }

    // There is no remote config module to fetch from.
    @Override
    public void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason) {
        Log.d(TAG, "triggerMidSessionConfigFetch:: " + reason);
    }
}
