/*
 * Robolectric tests that set up the whole plugin core in an activity launched with a deep link,
 * then check the Adjust module through four outputs: what the Adjust SDK logs, what is sent to the
 * Unity side, the error counters, and the events files. Helpers poll the SDK log for queued
 * packages and pick out one method's Unity messages sent since the test began. Further helpers
 * build extra Adjust modules from the running core's services with their own configuration
 * sections. Other helpers feed the module the session and attribution answers that the servers
 * would give.
 */
package com.caltavia.ttplugins.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustTestOptions;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.Logger;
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
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TTPAdjustImplTest {

    /**
     * The launch intent's data. The deep-link test expects this exact string to be forwarded to
     * the game once.
     */
    private static final String DEEPLINK = "venomsurvive://open?adj_t=abc123";

    private ActivityController<Activity> controller;
    private Activity activity;
    private TTPServiceManager serviceManager;
    private TTPAdjustImpl adjust;
    private Network network;
    private ShadowConnectivityManager connectivity;
    private NetworkCapabilities online;
    /**
     * An index into UnityPlayer's sent-message list. messages() looks only past it, so anything
     * sent before this test is ignored.
     */
    private int firstMessage;
    /**
     * Null unless a test sets it before calling adjustWith, which puts it as it is into the extra
     * module's services.
     */
    private PrivacySettings privacySettings;

    @Before
    public void startTheGame() {
        // Taken before the activity is built because setup itself sends messages, such as the
        // launch deep link the deeplink test expects.
        firstMessage = UnityPlayer.sentMessages().size();
        // Launching with ACTION_VIEW and the deep link makes the activity's intent carry it, as
        // when a link opens the game.
        controller = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK))).setup();
        activity = controller.get();
        // A new process: the SDK starts afresh, and the device grants the install-time permission.
        AdjustTestOptions options = new AdjustTestOptions();
        options.teardown = true;
        options.context = activity.getApplicationContext();
        Adjust.setTestOptions(options);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The SDK keeps its log quiet in production; here it writes every line.
        AdjustFactory.setLogger(new Logger() {
            @Override
            public void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment) {
                // Verbose output no matter what the SDK asks for, because queued() and sdkLogged()
                // read these log lines.
                super.setLogLevel(LogLevel.VERBOSE, false);
            }
        });
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        connectivity = shadowOf(connectivityManager);
        network = connectivityManager.getActiveNetwork();
        // INTERNET on the active network makes the device read as online. Tests go offline by
        // setting an empty capabilities object for the same network.
        online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivity.setNetworkCapabilities(network, online);

        // The core is set up only after the SDK options, logger and network state are in place, so
        // the Adjust module it creates starts against them.
        serviceManager = new TTPServiceManager();
        serviceManager.setup(activity, false);
        // Every test relies on the core's Adjust module being a TTPAdjustImpl; otherwise this cast
        // fails the setup.
        adjust = (TTPAdjustImpl) serviceManager.getAdjust();
        // On a device the SDK's lifecycle provider tells it that the game is in the foreground;
        // Robolectric starts no content provider.
        Adjust.onResume();
    }

    // Adjust's servers are not reached here: the SDK queues each package and logs it, with its
    // parameters as "name value" lines. Waits for the package on that path with those parameters.
    private String queued(String path, String... parameters) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, for about five seconds. Each pass rescans the whole
        // log, so a package logged earlier in the test matches too.
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
                // Collapses runs of spaces and tabs and adds a final newline, so every parameter
                // line, the last included, reads as newline, space, name value, newline. For
                // example, a tab-indented "revenue    4.99000" becomes " revenue 4.99000".
                String sdkPackage = item.msg.replaceAll("[ \t]+", " ") + "\n";
                // The trailing newline makes the path match exactly, so a path that only starts
                // with the wanted one is not taken.
                if (sdkPackage.startsWith("Path: /" + path + "\n")
                        && Arrays.stream(parameters).allMatch(p -> sdkPackage.contains("\n " + p + "\n"))) {
                    return sdkPackage;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + path + " package with " + Arrays.toString(parameters));
    }

    /**
     * Unlike queued(), this checks the log once without waiting, for a substring in any Adjust
     * line.
     */
    private boolean sdkLogged(String text) {
        return ShadowLog.getLogsForTag("Adjust").stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * Reads a per-code counter from the TTPErrorCenter preferences, with 0 when it is absent.
     * Tests compare a count taken before an action with one taken after, so the starting value
     * does not matter.
     */
    private int errorCount(String code) {
        return activity.getSharedPreferences("TTPErrorCenter", Context.MODE_PRIVATE).getInt(code, 0);
    }

    /**
     * Messages are recorded as "GameObject.Method(argument)". Filtering on ".Method(" keeps only
     * that method's calls from this test.
     */
    private List<String> messages(String method) {
        List<String> sent = UnityPlayer.sentMessages();
        return sent.subList(firstMessage, sent.size()).stream().filter(m -> m.contains("." + method + "("))
                .collect(Collectors.toList());
    }

    /**
     * What the core logged under the Adjust tag for one event name, as a JSON array. Tests use its
     * length as the number of reports and an empty array as none.
     */
    private JSONArray adjustEventsFile(String eventName) throws Exception {
        return new JSONArray(serviceManager.getEventsFromLogFile(eventName, "Adjust"));
    }

    /**
     * Only network and campaign are set. The campaign's trailing "(id)" is what the attribution
     * tests expect to be split into id and name.
     */
    private static AdjustAttribution attribution(String network, String campaign) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = network;
        attribution.campaign = campaign;
        // As the SDK reads an answer without cost data.
        attribution.costAmount = Double.NaN;
        return attribution;
    }

    // What the SDK does when Adjust's servers answer: the session brings the adid, then the
    // attribution reaches the module twice, for the read it asked for at start and as a change
    // (both through its listener method here).
    private void serversAnswer(String adid, AdjustAttribution attribution) {
        AdjustSessionSuccess session = new AdjustSessionSuccess();
        session.adid = adid;
        // The adid has to come first: attributionBeforeTheAdidIsKnownIsNotReported expects an
        // attribution without one to be dropped and counted.
        adjust.onSessionTrackingSucceeded(session);
        adjust.onAttributionChanged(attribution);
        adjust.onAttributionChanged(attribution);
    }

    // An Adjust module built from the running program's core, with other configuration sections.
    private TTPAdjustImpl adjustWith(JSONObject adjustSection, JSONObject additionalConfig) {
        HashMap<Class<?>, Object> services = new HashMap<>();
        // Reuses the running core's instances of these services, so what the extra module stores
        // or sends shows up where the helpers look.
        for (Class<?> type : List.of(TTPAppInfo.class, TTPConnectivityManager.class, TTPLocalStorage.class,
                TTPAttribution.class, TTPUnityMessenger.class, TTPAppLifeCycleMgr.class, TTPSessionMgr.class)) {
            services.put(type, serviceManager.getService(type));
        }
        services.put(PrivacySettings.class, privacySettings);
        // Answers the adjust section for the name "adjust" and additionalConfig for every other
        // name.
        services.put(TTPConfiguration.class, new TTPConfiguration((TTPAppInfo) serviceManager.getService(TTPAppInfo.class)) {
            @Override
            public JSONObject getConfiguration(String name) {
                return name.equals("adjust") ? adjustSection : additionalConfig;
            }
        });
        // The module's own config argument is empty. Everything the tests vary comes through the
        // configuration service above.
        return new TTPAdjustImpl(new TTPServiceManager.ServiceMap(services), new JSONObject());
    }

    @Test
    public void adjustStartsInProductionWithTheConfiguredToken() throws Exception {
        // The core's AppsFlyer accessor returns this same Adjust module, so callers of that
        // interface reach Adjust.
        assertTrue(serviceManager.getAppsFlyer() == adjust);
        // The started session must carry the token from the core's configuration and the
        // production environment.
        queued("session", "app_token vs2app7token", "environment production");
        // With no privacy module, the third-party-sharing package must report the user as outside
        // the EEA.
        assertTrue(queued("third_party_sharing").contains("\"eea\":\"0\""));
    }

    @Test
    public void adjustDebugStartsInSandboxAndNoTokenKeepsAdjustOff() throws Exception {
        // adjustDebug true selects the sandbox environment, which the SDK announces in its log.
        adjustWith(new JSONObject("{\"adjustToken\":\"vs2app7token\",\"adjustDebug\":true}"), new JSONObject());
        assertTrue(sdkLogged("SANDBOX: Adjust is running in Sandbox mode"));

        // A section without adjustToken must count one MMP_Token_Missing error.
        int missing = errorCount("MMP_Token_Missing");
        TTPAdjustImpl withoutToken = adjustWith(new JSONObject(), new JSONObject());
        assertEquals(missing + 1, errorCount("MMP_Token_Missing"));
        // Not started: an ad view is not reported.
        withoutToken.reportAdView(TTPMediationType.MAX, "INTER", "AppLovin", new TTPILRDData(0.5f, "USD", "c1"));
        assertEquals(0, adjustEventsFile("reportAdView").length());
    }

    @Test
    public void aConsentUpdateAfterTheStartReachesTheDmaFlags() throws Exception {
        // A one-element array, so the proxy's lambda can read a value the test changes later.
        boolean[] consented = {false};
        // Captures the listeners the module registers, so the test can fire a consent update
        // itself.
        List<PrivacySettings.Listener> listeners = new ArrayList<>();
        // A user in a GDPR region whose audience and consent are known.
        privacySettings = (PrivacySettings) Proxy.newProxyInstance(PrivacySettings.class.getClassLoader(),
                new Class<?>[]{PrivacySettings.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addListener":
                            // Only PrivacySettings.Listener arguments are kept; anything else
                            // passed to addListener is ignored.
                            if (args[0] instanceof PrivacySettings.Listener) listeners.add((PrivacySettings.Listener) args[0]);
                            return null;
                        case "isGdprJurisdiction":
                            return true;
                        case "hasUserConsentedToPersonalizedAds":
                        case "hasUserGrantedConsentToPersonalData":
                            return consented[0];
                        default:
                            return null;
                    }
                });
        adjustWith(new JSONObject("{\"adjustToken\":\"vs2app7token\"}"), new JSONObject());
        // %1$s fills both ad_user_data and ad_personalization, so one format argument sets both
        // flags.
        String dma = "granular_third_party_sharing_options {\"google_dma\":{\"eea\":\"1\",\"ad_user_data\":\"%1$s\",\"ad_personalization\":\"%1$s\"}}";
        queued("third_party_sharing", String.format(dma, "0"));

        // Turning consent on and then notifying the captured listeners must queue a new sharing
        // package with both flags at 1. Because the first package has 0, only a package sent after
        // the update can match.
        consented[0] = true;
        listeners.forEach(PrivacySettings.Listener::onConsentUpdate);
        queued("third_party_sharing", String.format(dma, "1"));
    }

    @Test
    public void purchaseTracksTheRevenueWithThePurchaseToken() throws Exception {
        adjust.reportPurchase(4.99f, "USD", "gems");

        // The SDK log prints revenue with five decimals, so 4.99 is matched as 4.99000.
        queued("event", "event_token venomSurvivePurchaseToken", "revenue 4.99000", "currency USD");
        // The purchase is also written to the events file, with the event token used.
        assertEquals("venomSurvivePurchaseToken", adjustEventsFile("reportPurchase").getJSONObject(0).getString("eventToken"));
    }

    @Test
    public void purchasesWithoutPriceCurrencyTokenOrConnectionAreRefused() throws Exception {
        // Each of these calls lacks one requirement: a zero price, an empty currency, or a null
        // currency.
        adjust.reportPurchase(0f, "USD");
        adjust.reportPurchase(1.99f, "");
        adjust.reportPurchase(1.99f, null);
        // An empty capabilities object drops INTERNET, so the next purchase is made offline.
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        adjust.reportPurchase(1.99f, "USD");
        // None of the refused purchases may reach the events file.
        assertEquals(0, adjustEventsFile("reportPurchase").length());

        int missing = errorCount("MMP_Purchase_Token");
        // A module configured with only adjustToken has no purchase event token, so the purchase
        // must be counted as MMP_Purchase_Token instead of tracked.
        adjustWith(new JSONObject("{\"adjustToken\":\"vs2app7token\"}"), new JSONObject()).reportPurchase(1.99f, "USD");
        assertEquals(missing + 1, errorCount("MMP_Purchase_Token"));
    }

    @Test
    public void unityEventsAreTrackedAndWrittenToTheEventsFile() throws Exception {
        // One revenue event with JSON parameters, one with zero revenue and parameters that are
        // not JSON, and one event without revenue.
        adjust.logEventUnity("levelUp", "{\"level\":3}", 0.5f, "USD");
        adjust.logEventUnity("tutorial", "not json", 0f, "USD");
        adjust.logNonRevenueEventUnity("opened", "{\"screen\":\"shop\"}");

        // Numbers in the parameters reach Adjust as strings, as {"level":"3"}, while the events
        // file keeps 3 as a number.
        queued("event", "event_token levelUp", "revenue 0.50000", "callback_params {\"level\":\"3\"}");
        // Zero revenue must add no revenue line. The spaces on both sides stop this from matching
        // a longer name that ends in revenue.
        assertFalse(queued("event", "event_token tutorial").contains(" revenue "));
        queued("event", "event_token opened", "callback_params {\"screen\":\"shop\"}");

        assertEquals(3, adjustEventsFile("levelUp").getJSONObject(0).getInt("level"));
        // Even the event whose parameters were not JSON is logged, with its currency.
        assertEquals("USD", adjustEventsFile("tutorial").getJSONObject(0).getString("currency"));
        assertEquals("shop", adjustEventsFile("opened").getJSONObject(0).getString("screen"));
    }

    @Test
    public void completedMissionsTrackTheirCpeTokens() throws Exception {
        int unmapped = errorCount("MMP_Event_Token");

        // Mission 10 must track its mapped event token. Mission 11 has no token, so it must count
        // one MMP_Event_Token error.
        serviceManager.setMissionCompletedId("10");
        serviceManager.setMissionCompletedId("11");

        queued("event", "event_token missionTenToken");
        assertEquals(unmapped + 1, errorCount("MMP_Event_Token"));
    }

    @Test
    public void adViewsTrackTheAdRevenueAndAreWrittenToTheEventsFile() throws Exception {
        TTPILRDData ilrd = new TTPILRDData(0.25f, "USD", "creative7");
        // The network placement must appear in the ad_revenue package as a Placement field.
        ilrd.setAdditionalILRDData("networkPlacement1", "levelEnd");

        adjust.reportAdView(TTPMediationType.MAX, "INTER", "AppLovin", ilrd);

        // MAX mediation must map to the applovin_max_sdk source. The ad format and network name
        // pass through unchanged.
        String revenue = queued("ad_revenue", "source applovin_max_sdk", "revenue 0.25", "ad_revenue_unit INTER",
                "ad_revenue_network AppLovin");
        assertTrue(revenue.contains("\"Placement\":\"levelEnd\""));
        assertEquals("AppLovin", adjustEventsFile("reportAdView").getJSONObject(0).getString("NetworkName"));

        // sendAfAdView false in the other configuration sections turns ad-view reporting off, so
        // the events file keeps only the first report.
        TTPAdjustImpl notSending = adjustWith(new JSONObject("{\"adjustToken\":\"vs2app7token\"}"), new JSONObject("{\"sendAfAdView\":false}"));
        notSending.reportAdView(TTPMediationType.ADMOB, "RV", "AdMob", ilrd);
        assertEquals(1, adjustEventsFile("reportAdView").length());
    }

    @Test
    public void attributionIsStoredAndToldToTheGame() throws Exception {
        // "Summer Push (9001)" should split into the name "Summer Push" and the id "9001", and the
        // network becomes the media source.
        serversAnswer("adid-1", attribution("Facebook Installs", "Summer Push (9001)"));

        assertEquals("adid-1", adjust.getAdjustId());
        // The adid answers both getters, so callers asking for an AppsFlyer id get the Adjust id.
        assertEquals("adid-1", adjust.getAppsflyerId());
        // Exactly one installation message, even though the attribution arrived twice.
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
        // No session answer has given an adid in this test, so the attribution must be refused and
        // counted once.
        adjust.onAttributionChanged(attribution("Facebook Installs", "Summer Push (9001)"));
        assertEquals(missing + 1, errorCount("MMP_ADID_Missing"));
        assertTrue(messages("AdjustInstallationReceived").isEmpty());
    }

    @Test
    public void anOrganicInstallAsksTheAttributionServer() throws Exception {
        // A local HTTP server on port 8089 answers from the records file. The organic lookup must
        // find campaign 778 there.
        HttpServer server = AttributionServer.start(8089, "src/test/resources/attribution-records.json");
        try {
            // The server is first asked 20 seconds into the session.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
            // An organic attribution carries no campaign, so the game's installation message must
            // come from the server's answer.
            serversAnswer("adid-organic", attribution("Organic", null));

            String expected = "TTPluginsGameObject.AdjustInstallationReceived("
                    + "{\"campaignId\":\"778\",\"mediaSource\":\"Unity Ads\",\"campaignName\":\"Spring Sale\"})";
            // The answer arrives off the test thread, so the test polls for about five seconds
            // before asserting.
            for (int i = 0; i < 100 && messages("AdjustInstallationReceived").isEmpty(); i++) Thread.sleep(50);
            assertEquals(List.of(expected), messages("AdjustInstallationReceived"));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void parsingSplitsTheCampaignIdOffTheName() throws Exception {
        AppsFlyer mmp = serviceManager.getAppsFlyer();
        // Only the last parenthesised group is taken as the id: "a (b) (c)" gives the id c and the
        // name "a (b)".
        JSONObject parsed = mmp.parseAttributionData(new JSONObject("{\"campaign_name\":\"a (b) (c)\",\"network_name\":\"X\"}"));
        assertEquals("a (b)", parsed.getString("campaign"));
        assertEquals("c", parsed.getString("campaignId"));
        assertEquals("X", parsed.getString("mediaSource"));

        // A campaign that is only "(7)" keeps "(7)" as both campaign and id, and a missing
        // network_name becomes NA.
        parsed = mmp.parseAttributionData(new JSONObject("{\"campaign_name\":\"(7)\"}"));
        assertEquals("(7)", parsed.getString("campaign"));
        assertEquals("(7)", parsed.getString("campaignId"));
        assertEquals("NA", parsed.getString("mediaSource"));
    }

    @Test
    public void deeplinksReachTheGameOnce() {
        String expected = "TTPluginsGameObject.OnAdjustDeeplinkReceived(" + DEEPLINK + ")";
        // The link from the launch intent reached the game during setup.
        assertEquals(List.of(expected), messages("OnAdjustDeeplinkReceived"));

        // Pausing and resuming the same activity must not send the launch link again.
        controller.pause().resume();
        assertEquals(1, messages("OnAdjustDeeplinkReceived").size());

        // A deferred deep link, as the SDK hands it on when Adjust's servers find one.
        adjust.launchReceivedDeeplink(Uri.parse("venomsurvive://reward?adjust_t=xyz"));
        // The deferred link becomes the second deep-link message, after the launch link.
        assertEquals("TTPluginsGameObject.OnAdjustDeeplinkReceived(venomsurvive://reward?adjust_t=xyz)",
                messages("OnAdjustDeeplinkReceived").get(1));
    }

    @Test
    public void theDeeplinkFilterLetsOnlyNewTrackedLinksThrough() {
        AdjustDeeplinkFilter filter = new AdjustDeeplinkFilter();
        // A link without an adjust parameter is dropped. A tracked link passes once and an
        // identical link is dropped. Any change to the URI, here an extra parameter, counts as
        // new.
        assertFalse(filter.acceptNewLink(Uri.parse("venomsurvive://open?level=2")));
        assertTrue(filter.acceptNewLink(Uri.parse("venomsurvive://open?adjust_reftag=r1")));
        assertFalse(filter.acceptNewLink(Uri.parse("venomsurvive://open?adjust_reftag=r1")));
        assertTrue(filter.acceptNewLink(Uri.parse("venomsurvive://open?adjust_reftag=r1&x=1")));
    }

    @Test
    public void connectivitySwitchesAdjustOfflineAndBackAndForgetUserReachesAdjust() throws Exception {
        // The capabilities are emptied before each callback hears the loss, so the module sees the
        // network as offline if it checks.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
            callback.onLost(network);
        }
        adjust.logNonRevenueEventUnity("whileOffline", "{}");
        // An event tracked while offline must be queued with offline mode on.
        queued("event", "event_token whileOffline", "offline_mode_enabled 1");

        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            connectivity.setNetworkCapabilities(network, online);
            callback.onAvailable(network);
        }
        adjust.logNonRevenueEventUnity("backOnline", "{}");
        // After the network is available again, the next event must go out with offline mode off.
        queued("event", "event_token backOnline", "offline_mode_enabled 0");

        adjust.forgetUser();
        // forgetUser must queue the SDK's forget-device request.
        queued("gdpr_forget_device");
    }

    @Test
    public void serverAnswersUpdateTheAdidAndFailuresAreRecorded() {
        AdjustSessionFailure failure = new AdjustSessionFailure();
        // A failed session without an adid leaves the id as NA.
        adjust.onSessionTrackingFailed(failure);
        assertEquals("NA", adjust.getAdjustId());
        failure.adid = "adid-2";
        // A failed session that does carry an adid still updates it.
        adjust.onSessionTrackingFailed(failure);
        assertEquals("adid-2", adjust.getAdjustId());

        int failed = errorCount("MMP_Event_Failed");
        adjust.onEventTrackingFailed(new AdjustEventFailure());
        // Each failed event counts once under MMP_Event_Failed.
        assertEquals(failed + 1, errorCount("MMP_Event_Failed"));
    }
}
