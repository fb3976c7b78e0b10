package com.caltavia.ttplugins.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import attributionserver.AttributionServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TTPAdjustImplTest {

    private static final String DEEPLINK = "venomsurvive://open?adj_t=abc123";

    private ActivityController<Activity> controller;
    private Activity activity;
    private TTPServiceManager serviceManager;
    private TTPAdjustImpl adjust;
    private Network network;
    private ShadowConnectivityManager connectivity;
    private NetworkCapabilities online;
    private int firstMessage;

    @Before
    public void startTheGame() {
        firstMessage = UnityPlayer.sentMessages().size();
        controller = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK))).setup();
        activity = controller.get();
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        connectivity = shadowOf(connectivityManager);
        network = connectivityManager.getActiveNetwork();
        online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivity.setNetworkCapabilities(network, online);

        serviceManager = new TTPServiceManager();
        serviceManager.setup(activity, false);
        adjust = (TTPAdjustImpl) serviceManager.getAdjust();
    }

    private <T> List<T> sent(Class<T> type) {
        return Adjust.sentPackages().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    private int errorCount(String code) {
        return activity.getSharedPreferences("TTPErrorCenter", Context.MODE_PRIVATE).getInt(code, 0);
    }

    private List<String> messages(String method) {
        List<String> sent = UnityPlayer.sentMessages();
        return sent.subList(firstMessage, sent.size()).stream().filter(m -> m.contains("." + method + "("))
                .collect(Collectors.toList());
    }

    private JSONArray adjustEventsFile() throws Exception {
        return new JSONArray(serviceManager.getEventsFromLogFile(serviceManager.getSessionMgr().getSessionId(), "Adjust"));
    }

    private static AdjustAttribution attribution(String network, String campaign) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = network;
        attribution.campaign = campaign;
        return attribution;
    }

    // An Adjust module built from the running program's core, with other configuration sections.
    private TTPAdjustImpl adjustWith(JSONObject adjustSection, JSONObject additionalConfig) {
        HashMap<Class<?>, Object> services = new HashMap<>();
        for (Class<?> type : List.of(TTPAppInfo.class, TTPConnectivityManager.class, TTPLocalStorage.class,
                TTPAttribution.class, TTPUnityMessenger.class, TTPAppLifeCycleMgr.class, TTPSessionMgr.class)) {
            services.put(type, serviceManager.getService(type));
        }
        services.put(TTPConfiguration.class, new TTPConfiguration((TTPAppInfo) serviceManager.getService(TTPAppInfo.class)) {
            @Override
            public JSONObject getConfiguration(String name) {
                return name.equals("adjust") ? adjustSection : additionalConfig;
            }
        });
        return new TTPAdjustImpl(new TTPServiceManager.ServiceMap(services), new JSONObject());
    }

    @Test
    public void adjustStartsInProductionWithTheConfiguredToken() {
        assertTrue(serviceManager.getAppsFlyer() == adjust);
        AdjustConfig session = sent(AdjustConfig.class).get(0);
        assertEquals("venomSurviveAppToken", session.getAppToken());
        assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, session.getEnvironment());
        assertEquals("0", sent(AdjustThirdPartySharing.class).get(0).granularOptions.get("google_dma").get("eea"));
    }

    @Test
    public void adjustDebugStartsInSandboxAndNoTokenKeepsAdjustOff() throws Exception {
        adjustWith(new JSONObject("{\"adjustToken\":\"tok\",\"adjustDebug\":true}"), new JSONObject());
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, sent(AdjustConfig.class).get(0).getEnvironment());

        int missing = errorCount("MMP_Token_Missing");
        TTPAdjustImpl withoutToken = adjustWith(new JSONObject(), new JSONObject());
        assertEquals(missing + 1, errorCount("MMP_Token_Missing"));
        // Not started: an ad view is not reported.
        withoutToken.reportAdView(TTPMediationType.MAX, "INTER", "AppLovin", new TTPILRDData(0.5f, "USD", "c1"));
        assertTrue(sent(AdjustAdRevenue.class).isEmpty());
    }

    @Test
    public void purchaseTracksTheRevenueWithThePurchaseToken() {
        adjust.reportPurchase(4.99f, "USD", "gems");

        AdjustEvent purchase = sent(AdjustEvent.class).get(0);
        assertEquals("venomSurvivePurchaseToken", purchase.getEventToken());
        assertEquals(4.99, purchase.getRevenue(), 0.001);
        assertEquals("USD", purchase.getCurrency());
    }

    @Test
    public void purchasesWithoutPriceCurrencyTokenOrConnectionAreRefused() throws Exception {
        adjust.reportPurchase(0f, "USD");
        adjust.reportPurchase(1.99f, "");
        adjust.reportPurchase(1.99f, null);
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        adjust.reportPurchase(1.99f, "USD");
        assertTrue(sent(AdjustEvent.class).isEmpty());

        int missing = errorCount("MMP_Purchase_Token");
        adjustWith(new JSONObject("{\"adjustToken\":\"tok\"}"), new JSONObject()).reportPurchase(1.99f, "USD");
        assertEquals(missing + 1, errorCount("MMP_Purchase_Token"));
    }

    @Test
    public void unityEventsAreTrackedAndWrittenToTheEventsFile() throws Exception {
        adjust.logEventUnity("levelUp", "{\"level\":3}", 0.5f, "USD");
        adjust.logEventUnity("tutorial", "not json", 0f, "USD");
        adjust.logNonRevenueEventUnity("opened", "{\"screen\":\"shop\"}");

        List<AdjustEvent> events = sent(AdjustEvent.class);
        assertEquals("levelUp", events.get(0).getEventToken());
        assertEquals(0.5, events.get(0).getRevenue(), 0.001);
        assertEquals("3", events.get(0).getCallbackParameters().get("level"));
        assertEquals("tutorial", events.get(1).getEventToken());
        assertNull(events.get(1).getRevenue());
        assertEquals("shop", events.get(2).getCallbackParameters().get("screen"));

        JSONArray written = adjustEventsFile();
        assertEquals(3, written.length());
        assertEquals(3, written.getJSONObject(0).getInt("level"));
        assertEquals("USD", written.getJSONObject(1).getString("currency"));
        assertEquals("shop", written.getJSONObject(2).getString("screen"));
    }

    @Test
    public void anEventTheSdkRefusesIsRecorded() throws Exception {
        int failed = errorCount("MMP_Event_Failed");
        adjust.logNonRevenueEventUnity("", "{}");
        assertEquals(failed + 1, errorCount("MMP_Event_Failed"));
    }

    @Test
    public void completedMissionsTrackTheirCpeTokens() {
        int unmapped = errorCount("MMP_Event_Token");

        serviceManager.setMissionCompletedId("10");
        serviceManager.setMissionCompletedId("11");

        assertEquals("missionTenToken", sent(AdjustEvent.class).get(0).getEventToken());
        assertEquals(1, sent(AdjustEvent.class).size());
        assertEquals(unmapped + 1, errorCount("MMP_Event_Token"));
    }

    @Test
    public void adViewsTrackTheAdRevenueAndAreWrittenToTheEventsFile() throws Exception {
        TTPILRDData ilrd = new TTPILRDData(0.25f, "USD", "creative7");
        ilrd.setAdditionalILRDData("networkPlacement1", "levelEnd");

        adjust.reportAdView(TTPMediationType.MAX, "INTER", "AppLovin", ilrd);

        AdjustAdRevenue revenue = sent(AdjustAdRevenue.class).get(0);
        assertEquals("applovin_max_sdk", revenue.getSource());
        assertEquals(0.25, revenue.getRevenue(), 0.001);
        assertEquals("INTER", revenue.getAdRevenueUnit());
        assertEquals("AppLovin", revenue.getAdRevenueNetwork());
        assertEquals("levelEnd", revenue.getPartnerParameters().get("Placement"));
        assertEquals("AppLovin", adjustEventsFile().getJSONObject(0).getString("NetworkName"));

        TTPAdjustImpl notSending = adjustWith(new JSONObject("{\"adjustToken\":\"tok\"}"), new JSONObject("{\"sendAfAdView\":false}"));
        notSending.reportAdView(TTPMediationType.ADMOB, "RV", "AdMob", ilrd);
        assertTrue(sent(AdjustAdRevenue.class).isEmpty());
    }

    @Test
    public void attributionIsStoredAndToldToTheGame() throws Exception {
        Adjust.receiveAttribution("adid-1", attribution("Facebook Installs", "Summer Push (9001)"));

        assertEquals("adid-1", adjust.getAdjustId());
        assertEquals("adid-1", adjust.getAppsflyerId());
        assertEquals(List.of("TTPluginsGameObject.AdjustInstallationReceived("
                + "{\"campaignId\":\"9001\",\"mediaSource\":\"Facebook Installs\",\"campaignName\":\"Summer Push\"})"),
                messages("AdjustInstallationReceived"));
        JSONObject stored = new JSONObject(adjust.getAdjustAttributionData());
        assertEquals("9001", stored.getString("campaignId"));
        assertEquals("Facebook Installs", stored.getString("mediaSource"));
        assertEquals("Summer Push", stored.getString("campaignName"));
        assertTrue(messages("OnAdjustIdReceived").contains("TTPluginsGameObject.OnAdjustIdReceived(adid-1)"));
        // Analytics gets the attribution event and the adjustId user property.
        String analytics = serviceManager.getEventsFromLogFile(serviceManager.getSessionMgr().getSessionId(), "Analytics");
        assertTrue(analytics.contains("\"event\":\"appsFlyerAttribution\""));
        assertTrue(analytics.contains("\"adjustId\":\"adid-1\""));
    }

    @Test
    public void attributionBeforeTheAdidIsKnownIsNotReported() {
        int missing = errorCount("MMP_ADID_Missing");
        adjust.onAttributionChanged(attribution("Facebook Installs", "Summer Push (9001)"));
        assertEquals(missing + 1, errorCount("MMP_ADID_Missing"));
        assertTrue(messages("AdjustInstallationReceived").isEmpty());
    }

    @Test
    public void anOrganicInstallAsksTheAttributionServer() throws Exception {
        HttpServer server = AttributionServer.start(8089, "src/test/resources/attribution-records.json");
        try {
            // The server is first asked 20 seconds into the session.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
            Adjust.receiveAttribution("adid-organic", attribution("Organic", null));

            String expected = "TTPluginsGameObject.AdjustInstallationReceived("
                    + "{\"campaignId\":\"778\",\"mediaSource\":\"Unity Ads\",\"campaignName\":\"Spring Sale\"})";
            for (int i = 0; i < 100 && messages("AdjustInstallationReceived").isEmpty(); i++) Thread.sleep(50);
            assertEquals(List.of(expected), messages("AdjustInstallationReceived"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parsingSplitsTheCampaignIdOffTheName() throws Exception {
        AppsFlyer mmp = serviceManager.getAppsFlyer();
        JSONObject parsed = mmp.parseAttributionData(new JSONObject("{\"campaign_name\":\"a (b) (c)\",\"network_name\":\"X\"}"));
        assertEquals("a (b)", parsed.getString("campaign"));
        assertEquals("c", parsed.getString("campaignId"));
        assertEquals("X", parsed.getString("mediaSource"));

        parsed = mmp.parseAttributionData(new JSONObject("{\"campaign_name\":\"(7)\"}"));
        assertEquals("(7)", parsed.getString("campaign"));
        assertEquals("(7)", parsed.getString("campaignId"));
        assertEquals("NA", parsed.getString("mediaSource"));
    }

    @Test
    public void deeplinksReachTheGameOnce() {
        String expected = "TTPluginsGameObject.OnAdjustDeeplinkReceived(" + DEEPLINK + ")";
        assertEquals(List.of(expected), messages("OnAdjustDeeplinkReceived"));

        controller.pause().resume();
        assertEquals(1, messages("OnAdjustDeeplinkReceived").size());

        Adjust.receiveDeferredDeeplink(Uri.parse("venomsurvive://reward?adjust_t=xyz"));
        assertEquals("TTPluginsGameObject.OnAdjustDeeplinkReceived(venomsurvive://reward?adjust_t=xyz)",
                messages("OnAdjustDeeplinkReceived").get(1));
    }

    @Test
    public void theDeeplinkFilterLetsOnlyNewTrackedLinksThrough() {
        AdjustDeeplinkFilter filter = new AdjustDeeplinkFilter();
        assertFalse(filter.acceptNewLink(Uri.parse("venomsurvive://open?level=2")));
        assertTrue(filter.acceptNewLink(Uri.parse("venomsurvive://open?adjust_reftag=r1")));
        assertFalse(filter.acceptNewLink(Uri.parse("venomsurvive://open?adjust_reftag=r1")));
        assertTrue(filter.acceptNewLink(Uri.parse("venomsurvive://open?adjust_reftag=r1&x=1")));
    }

    @Test
    public void offlineHoldsTrackingUntilOnlineAndForgetUserStopsIt() throws Exception {
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
            callback.onLost(network);
        }
        adjust.logNonRevenueEventUnity("whileOffline", "{}");
        assertTrue(sent(AdjustEvent.class).isEmpty());

        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            connectivity.setNetworkCapabilities(network, online);
            callback.onAvailable(network);
        }
        assertEquals("whileOffline", sent(AdjustEvent.class).get(0).getEventToken());

        adjust.forgetUser();
        adjust.logNonRevenueEventUnity("afterForget", "{}");
        assertEquals(1, sent(AdjustEvent.class).size());
    }

    @Test
    public void sessionResultsUpdateTheAdid() {
        adjust.onSessionTrackingFailed(new AdjustSessionFailure(""));
        assertEquals("NA", adjust.getAdjustId());
        adjust.onSessionTrackingFailed(new AdjustSessionFailure("adid-2"));
        assertEquals("adid-2", adjust.getAdjustId());
    }
}
