/*
 * Sink the plugins log analytics events to. logEvent has three overloads, and each longer one adds
 * a flag for session or attribution parameters. TTPUtils.sendAdLoadedInfo uses the five-argument
 * form with targets 2, without high priority and with session parameters added.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

import java.util.Map;

public interface Analytics {
    void logEvent(long targets, String eventName, JSONObject params, boolean highPriority);

    void logEvent(long targets, String eventName, JSONObject params, boolean highPriority, boolean addSessionParams);

    void logEvent(long targets, String eventName, JSONObject params, boolean highPriority, boolean addSessionParams, boolean addAttributionParams);

    void setUserProperties(Map<String, String> userProperties);

    void accumulateRevenue(double revenue);

    boolean isDebugEvents();

    void triggerMidSessionConfigFetch(MidSessionFetchTriggerReason reason);

    enum MidSessionFetchTriggerReason {
        MSFTR_ATTRIBUTION
    }
}
