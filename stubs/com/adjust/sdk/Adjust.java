// Stand-in for the Adjust SDK, which the reachable registry does not serve. It does the SDK's
// work on this device: it starts from the config it is given and tracks a session, events, ad
// revenue and third-party sharing; while offline it holds what is tracked and sends it when back
// online; it forgets the user on gdprForgetMe; and it calls the config's listeners as it sends.
// Adjust's servers are not here: "sent" packages are kept in order (sentPackages), and the adid,
// the attribution and a deferred deep link are only what a run gives through receiveAttribution
// and receiveDeferredDeeplink, never made up.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Adjust {

    private static final String ADID_KEY = "adid";
    private static AdjustConfig sConfig;
    private static boolean sOffline;
    private static boolean sForgotten;
    private static String sAdid;
    private static AdjustAttribution sAttribution;
    private static final List<Object> sQueue = new ArrayList<Object>();
    private static final List<Object> sSent = new ArrayList<Object>();
    private static final List<OnAdidReadListener> sAdidReaders = new ArrayList<OnAdidReadListener>();
    private static final List<OnAttributionReadListener> sAttributionReaders = new ArrayList<OnAttributionReadListener>();

    private static SharedPreferences storage(Context context) {
        return context.getSharedPreferences("AdjustStandIn", Context.MODE_PRIVATE);
    }

    // Each start of the app starts the SDK afresh, with the adid it kept on the device.
    public static synchronized void initSdk(AdjustConfig config) {
        sConfig = config;
        sForgotten = false;
        sAttribution = null;
        sQueue.clear();
        sSent.clear();
        sAdidReaders.clear();
        sAttributionReaders.clear();
        sAdid = storage(config.context).getString(ADID_KEY, null);
        track(config);
    }

    public static void trackEvent(AdjustEvent event) {
        track(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        track(adRevenue);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing thirdPartySharing) {
        track(thirdPartySharing);
    }

    public static synchronized void switchToOfflineMode() {
        sOffline = true;
    }

    public static synchronized void switchBackToOnlineMode() {
        sOffline = false;
        List<Object> held = new ArrayList<Object>(sQueue);
        sQueue.clear();
        for (Object trackedPackage : held) {
            send(trackedPackage);
        }
    }

    public static synchronized void gdprForgetMe(Context context) {
        sForgotten = true;
        sQueue.clear();
        sAdid = null;
        storage(context).edit().clear().apply();
    }

    public static synchronized void getAdid(OnAdidReadListener listener) {
        if (sAdid != null) listener.onAdidRead(sAdid);
        else sAdidReaders.add(listener);
    }

    public static synchronized void getAttribution(OnAttributionReadListener listener) {
        if (sAttribution != null) listener.onAttributionRead(sAttribution);
        else sAttributionReaders.add(listener);
    }

    /**
     * What Adjust's servers answer: the device's adid and the install's attribution.
     */
    public static synchronized void receiveAttribution(String adid, AdjustAttribution attribution) {
        if (sConfig == null || sForgotten) return;
        sAdid = adid;
        storage(sConfig.context).edit().putString(ADID_KEY, adid).apply();
        for (OnAdidReadListener reader : sAdidReaders) reader.onAdidRead(adid);
        sAdidReaders.clear();
        sAttribution = attribution;
        for (OnAttributionReadListener reader : sAttributionReaders) reader.onAttributionRead(attribution);
        sAttributionReaders.clear();
        if (sConfig.attributionChangedListener != null) sConfig.attributionChangedListener.onAttributionChanged(attribution);
    }

    /**
     * A deferred deep link that Adjust's servers found for this install.
     */
    public static synchronized void receiveDeferredDeeplink(Uri deeplink) {
        if (sConfig != null && sConfig.deferredDeeplinkListener != null) {
            sConfig.deferredDeeplinkListener.launchReceivedDeeplink(deeplink);
        }
    }

    public static synchronized List<Object> sentPackages() {
        return new ArrayList<Object>(sSent);
    }

    // Nothing is tracked before the SDK starts or after the user was forgotten.
    private static synchronized void track(Object trackedPackage) {
        if (sConfig == null || sForgotten) return;
        if (sOffline) sQueue.add(trackedPackage);
        else send(trackedPackage);
    }

    private static void send(Object trackedPackage) {
        if (trackedPackage instanceof AdjustEvent) {
            String token = ((AdjustEvent) trackedPackage).getEventToken();
            if (token == null || token.isEmpty()) {
                if (sConfig.eventFailedListener != null) sConfig.eventFailedListener.onEventTrackingFailed(new AdjustEventFailure(token, "invalid event token"));
                return;
            }
            sSent.add(trackedPackage);
            if (sConfig.eventSucceededListener != null) sConfig.eventSucceededListener.onEventTrackingSucceeded(new AdjustEventSuccess(token, sAdid));
            return;
        }
        sSent.add(trackedPackage);
        if (trackedPackage == sConfig && sConfig.sessionSucceededListener != null) {
            sConfig.sessionSucceededListener.onSessionTrackingSucceeded(new AdjustSessionSuccess(sAdid));
        }
    }
}
