/*
 * Robolectric tests that set up the whole plugin core and drive its ad provider through the
 * AppLovin SDK. The tests expect units named rv-fill, inter-fill, banner-fill and appopen-fill to
 * load and no-fill to fail. Game listeners are dynamic proxies that record each call's name and
 * first string argument in order. Modules that other parts would supply are proxies answering from
 * a map. Results are read from that record, the analytics and Adjust events files, local storage,
 * AppLovin's settings and the ad-history collector. Work posted to the main looper runs only when
 * a test idles it.
 */
package com.caltavia.ttplugins.adproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.caltavia.ttplugins.adproviders.adHistoryCollector.AdHistoryCollector;
import com.caltavia.ttplugins.adproviders.adHistoryCollector.TTPIAdHistoryCollector;
import com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.enums.TTPRvMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAppOpenProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersEventsListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoEventsListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TTPAdProviderImplTest {

    private Activity activity;
    private TTPServiceManager serviceManager;
    private TTPAdProvider adProvider;
    /**
     * A shared, ordered record for every recorder proxy and reward lambda. Tests clear it between
     * phases.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startTheGame() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        serviceManager = new TTPServiceManager();
        serviceManager.setup(activity, false);
        // The core's own provider. Its mediation starts during setup, so tests that need it up
        // wait on isMediationInitiated.
        adProvider = (TTPAdProvider) serviceManager.getService(TTPAdProvider.class);
    }

    // The game's listener: it notes each call with its first argument.
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Records "name:firstArg" when the first argument is a String and just the name
            // otherwise, including for calls with no arguments. For example, onAdLoaded("Unity
            // Ads") gives "onAdLoaded:Unity Ads" and onAdRevenueReceived(0.05) gives
            // "onAdRevenueReceived".
            heard.add(method.getName() + (args != null && args[0] instanceof String ? ":" + args[0] : ""));
            return null;
        }));
    }

    // A module the game or another service hands in, answering null (or the given value) to all.
    private static <T> T module(Class<T> type, Map<String, Object> answers) {
        // Each call answers the map's value for the method's name, and null for any name not in
        // the map.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answers.get(method.getName())));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs the main looper and sleeps 10 ms up to 1000 times, about ten seconds, so both
        // posted main-thread work and background threads can progress. The final assert fails the
        // test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs only what is already due on the main looper. Unlike waitFor, it neither sleeps nor
        // waits for background work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray analyticsEvents() throws Exception {
        // All analytics events the core logged under the current session id, as one array.
        return new JSONArray(serviceManager.getEventsFromLogFile(serviceManager.getSessionMgr().getSessionId(), "Analytics"));
    }

    private List<JSONObject> analyticsEvents(String name) throws Exception {
        // Collects the params object of each event whose "event" field matches the name, in logged
        // order. An event without params adds null.
        JSONArray events = analyticsEvents();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            if (name.equals(events.getJSONObject(i).optString("event"))) found.add(events.getJSONObject(i).optJSONObject("params"));
        }
        return found;
    }

    private static String jsFile(String source) throws Exception {
        // The mode configurations take a script path, so each source is written to a temp file and
        // its path is returned.
        File file = File.createTempFile("algorithm", ".js");
        Files.writeString(file.toPath(), source);
        return file.getPath();
    }

    // An ad provider on the running program's core, with a fresh MAX ads manager and the modules
    // that another part of the game hands in.
    private TTPAdProviderImpl providerWith(PrivacySettings privacySettings, RemoteConfig remoteConfig) {
        // Reuses the core's services. Privacy and remote config are added only when given, so a
        // null argument means that module is absent.
        HashMap<Class<?>, Object> services = new HashMap<>();
        for (Class<?> type : List.of(TTPAppInfo.class, TTPConfiguration.class, TTPLocalStorage.class, TTPSessionMgr.class,
                TTPConnectivityManager.class, TTPAppLifeCycleMgr.class, Analytics.class)) {
            services.put(type, serviceManager.getService(type));
        }
        if (privacySettings != null) services.put(PrivacySettings.class, privacySettings);
        if (remoteConfig != null) services.put(RemoteConfig.class, remoteConfig);
        TTPServiceManager.ServiceMap serviceMap = new TTPServiceManager.ServiceMap(services);
        // The ads manager is built with the service map and then put into the same HashMap, before
        // the provider is created.
        services.put(TTPAdsManager.class, new TTPAdsManagerImpl(serviceMap, new JSONObject()));
        return new TTPAdProviderImpl(serviceMap, new JSONObject());
    }

    @Test
    public void mediationStartsAtSetupAndItsListenersHearItOnce() throws Exception {
        int[] inits = {0};
        // Counts calls to a registered init callback. The extra 50 ms and looper run leave time
        // for a second call to land before the test checks for exactly one.
        adProvider.register(() -> inits[0]++);
        waitFor(adProvider::isMediationInitiated);
        Thread.sleep(50);
        idle();
        assertEquals(1, inits[0]);
        // Without a privacy module, no consent is forwarded as given.
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void withRemoteConfigMediationWaitsForItAndConsentComesFromThePrivacyMap() throws Exception {
        // The privacy module answers a map with gotConsent true, and remote config reports itself
        // enabled.
        PrivacySettings privacy = module(PrivacySettings.class, Map.of("getPrivacyMap", Map.of("gotConsent", true)));
        RemoteConfig remoteConfig = module(RemoteConfig.class, Map.of("isEnabled", true));
        TTPAdProviderImpl provider = providerWith(privacy, remoteConfig);
        Thread.sleep(100);
        idle();
        // With remote config enabled, mediation must still be down after 100 ms and a looper run.
        assertFalse(provider.isMediationInitiated());

        // An empty config is enough to let mediation start.
        provider.onRemoteConfigReady(new JSONObject());
        waitFor(provider::isMediationInitiated);
        // The consent from the privacy map must be forwarded to AppLovin.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    @Test
    public void aRewardedAdIsCachedShownAndRewarded() throws Exception {
        TTPRewardedAdsProvider rewarded = adProvider.getRewardedAdsProvider();
        rewarded.setListener(recorder(TTPRewardedVideoEventsListener.class));
        rewarded.setRewardListener((amount, label, network) -> heard.add("reward:" + amount + ":" + label));
        rewarded.setConfiguration(new TTPRvMode.SingleCaching("rv-fill"));
        rewarded.startCaching();
        idle();
        // Caching must bring a load event with the network name and then a revenue event, in that
        // order.
        assertEquals(List.of("onAdLoaded:Unity Ads", "onAdRevenueReceived"), heard);
        assertTrue(rewarded.loaded());

        heard.clear();
        rewarded.show("shop");
        idle();
        // subList(0, 4) checks the order of show, impression data, the reward of 5 coins and
        // close, and ignores any events after them.
        assertEquals(List.of("onAdShown:Unity Ads", "onILRD", "reward:5:coins", "onAdClosed:Unity Ads"), heard.subList(0, 4));

        // The shown ad must reach the Adjust reportAdView file as the unit rv with revenue 0.05.
        JSONObject adView = new JSONArray(serviceManager.getEventsFromLogFile("reportAdView", "Adjust")).getJSONObject(0);
        assertEquals("rv", adView.getString("adRevenueUnit"));
        assertEquals(0.05, adView.getDouble("revenue"), 1e-6);
        assertEquals(true, analyticsEvents("adIsReady").get(0).getBoolean("isReady"));
        // The first ad's eCPM (0.05 * 1000) is kept and set as a user property once.
        assertEquals(50f, activity.getSharedPreferences("TTPLocalStorage", Context.MODE_PRIVATE).getFloat("ttpFirstAdECPM", -1f), 0.01f);
        String events = analyticsEvents().toString();
        // The same index from both ends means adECPM 50 was not logged twice.
        assertEquals(events.indexOf("\"adECPM\":\"50\""), events.lastIndexOf("\"adECPM\":\"50\""));
        // After one ad, the accumulated revenue equals that ad's 0.05.
        assertTrue(events.contains("\"accumulatedRevenue\":0.05"));
    }

    @Test
    public void anInterstitialIsCachedAndShownInBothModes() throws Exception {
        TTPInterstitialsProvider interstitials = adProvider.getInterstitialAdsProvider();
        interstitials.setListener(recorder(TTPInterstitialEventsListener.class));
        interstitials.setConfiguration(new TTPInterMode.SingleCaching("inter-fill"));
        interstitials.startCaching();
        idle();
        assertEquals(List.of("onAdLoaded:AppLovin", "onAdRevenueReceived"), heard);

        heard.clear();
        interstitials.show("levelEnd");
        idle();
        // After the close the interstitial caches again, so a new load and revenue event follow in
        // the same list.
        assertEquals(List.of("onAdShown:AppLovin", "onILRD", "onAdClicked:AppLovin", "onAdClosed:AppLovin",
                "onAdLoaded:AppLovin", "onAdRevenueReceived"), heard);

        heard.clear();
        // The backfill mode must show the interstitial that was reloaded after the first close.
        interstitials.show("levelEnd", TTPInterstitialRvMode.TTP_INTER_RV_BACKFILL);
        idle();
        assertEquals("onAdShown:AppLovin", heard.get(0));
    }

    @Test
    public void bannersWaitForMediationThenLoadUntilStopped() throws Exception {
        TTPBannersAdProvider banners = adProvider.getBannersAdProvider();
        banners.setAdRequestParameters("banner-fill", 10);
        banners.setListener(recorder(TTPBannersEventsListener.class));
        banners.startRequesting();
        // startRequesting is called with mediation possibly still starting, so the test waits for
        // the first load.
        waitFor(() -> heard.contains("onAdLoaded"));
        assertEquals(List.of("onAdLoaded", "onILRD"), heard);
        assertNotNull(banners.getAdView());

        banners.stopRequesting();
        // After stopRequesting, 30 seconds on the clock bring no new load, so heard keeps its two
        // entries.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        idle();
        assertEquals(2, heard.size());
    }

    @Test
    public void bannersStoppedBeforeMediationIsUpStayStopped() throws Exception {
        TTPBannersAdProvider banners = adProvider.getBannersAdProvider();
        banners.setAdRequestParameters("banner-fill", 10);
        banners.setListener(recorder(TTPBannersEventsListener.class));
        assertFalse(adProvider.isMediationInitiated());
        // A stop made before mediation is up must hold. Even after init and 30 seconds, nothing is
        // heard.
        banners.startRequesting();
        banners.stopRequesting();

        waitFor(adProvider::isMediationInitiated);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        idle();
        assertEquals(List.of(), heard);
    }

    @Test
    public void anAppOpenAdLoadsAndShowsOnceMediationIsUp() throws Exception {
        TTPAppOpenProvider appOpen = adProvider.getAppOpenProvider();
        // App-open ads wait for mediation init, so the test waits before loading one.
        assertTrue(appOpen.shouldWaitForMediationInit());
        waitFor(adProvider::isMediationInitiated);
        appOpen.setListener(recorder(TTPAppOpenListener.class));

        appOpen.loadAd("appopen-fill", false, true);
        idle();
        assertEquals(List.of("onAdLoaded:Pangle"), heard);
        assertTrue(appOpen.loaded());

        appOpen.show();
        idle();
        // heard was not cleared, so the load is still first.
        assertEquals(List.of("onAdLoaded:Pangle", "onAdShown:Pangle", "onILRD", "onAdClosed:Pangle"), heard);
    }

    @Test
    public void aUnitWithNoFillIsNotReadyAndShowingNothingFails() throws Exception {
        TTPRewardedAdsProvider rewarded = adProvider.getRewardedAdsProvider();
        rewarded.setListener(recorder(TTPRewardedVideoEventsListener.class));
        rewarded.setConfiguration(new TTPRvMode.SingleCaching("no-fill"));
        rewarded.startCaching();
        idle();
        // With no fill, the failure reports max-unknown as the network.
        assertEquals(List.of("onAdFailedToLoad:max-unknown"), heard);

        rewarded.show("shop");
        idle();
        // Showing with nothing loaded must fail, as the second entry heard.
        assertEquals("onAdFailedToShow:max-unknown", heard.get(1));
    }

    /**
     * getAdUnits names inter-fill, an empty entry and a no-floor unit. decide gives inter-fill a
     * CPM of 3.5 and any other key 1.
     */
    private static final String DYNAMIC_JS = "const mode = \"dynamic\";\n"
            + "function getAdUnits() { return {floorAdUnits: [\"inter-fill\", \"\"], noFloorAdUnit: \"b2b-unit\"}; }\n"
            + "function decide(params) { return {adUnitCPM: params.adUnitKey == \"inter-fill\" ? 3.5 : 1}; }\n";

    @Test
    public void dynamicFloorsFetchTheirAdUnitsBeforeMediationStarts() throws Exception {
        TTPAdProviderImpl provider = providerWith(null, module(RemoteConfig.class, Map.of("isEnabled", true)));
        String algorithm = jsFile(DYNAMIC_JS);
        // interMode dynamic and the script path in the remote config make the ad units be fetched
        // before mediation starts.
        provider.onRemoteConfigReady(new JSONObject().put("interMode", "dynamic").put("fileConfig_dynamicFloor_inter.js", algorithm));
        waitFor(provider::isMediationInitiated);
        // The no-floor unit must end up as AppLovin's disable_b2b_ad_unit_ids extra parameter.
        assertEquals("b2b-unit", AppLovinSdk.getInstance(activity).getSettings().getExtraParameters().get("disable_b2b_ad_unit_ids"));

        // Flags set by the asynchronous callbacks. The second flag is set when the fetch fails.
        boolean[] answers = new boolean[2];
        provider.fetchDynamicAdUnits(TTPAdType.INTERSTITIALS, algorithm, success -> answers[0] = success);
        waitFor(() -> answers[0]);
        // The empty string from getAdUnits is dropped, which leaves only inter-fill.
        assertEquals(List.of("inter-fill"), provider.getInterAdUnitConfig().getFloorAdUnits());

        // A script that returns no units must report failure and leave the rewarded config null.
        provider.fetchDynamicAdUnits(TTPAdType.REWARDED_ADS, jsFile("function getAdUnits() { return {}; }"), success -> answers[1] = !success);
        waitFor(() -> answers[1]);
        assertNull(provider.getRvAdUnitConfig());
    }

    /**
     * decide picks units by the number of failures so far: no-fill with none, inter-fill after
     * one, and an empty object after two. getAdUnits also names ghost.
     */
    private static final String FLOOR_JS = "const mode = \"floorAdjusted\";\n"
            + "function getAdUnits() { return {floorAdUnits: [\"no-fill\", \"inter-fill\", \"ghost\"]}; }\n"
            + "function decide(params) {\n"
            + "  var units = [\"no-fill\", \"inter-fill\"];\n"
            + "  var fails = params.history.filter(function (r) { return r.event == \"fail\"; }).length;\n"
            + "  return fails < units.length ? {adUnit: units[fails], calculatedCPM: 1.5, adUnitCPM: 2} : {};\n"
            + "}\n";

    @Test
    public void floorAdjustedLoadsTheUnitsTheAlgorithmNamesAndKeepsTheHistory() throws Exception {
        waitFor(adProvider::isMediationInitiated);
        TTPInterstitialsProvider interstitials = adProvider.getInterstitialAdsProvider();
        interstitials.setListener(recorder(TTPInterstitialEventsListener.class));
        // eCPMs per unit. ghost has none, and the floorKeyMismatched event is expected to report
        // it.
        JSONObject ecpm = new JSONObject().put("no-fill", 2).put("inter-fill", 1.5);
        interstitials.setConfiguration(new TTPInterMode.FloorAdjusted(jsFile(FLOOR_JS), ecpm, "inter-fill"));
        interstitials.startCaching();
        // no-fill is tried first and fails. The next decision names inter-fill, which loads.
        waitFor(() -> heard.contains("onAdLoaded:AppLovin"));
        interstitials.show("levelEnd");
        idle();

        List<String> history = new ArrayList<>();
        ((AdHistoryCollector) adProvider.getCollector()).getByAdType(TTPAdType.INTERSTITIALS, result -> {
            for (TTPIAdHistoryCollector.AdHistoryRecord record : result.getRecords()) history.add(record.getEvent() + ":" + record.getAdUnitKey());
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> history.size() >= 3);
        // The history holds fail, load and show, each with its unit, in that order.
        assertEquals(List.of("fail:no-fill", "load:inter-fill", "show:inter-fill"), history.subList(0, 3));
        JSONObject request = analyticsEvents("adRequest").get(analyticsEvents("adRequest").size() - 1);
        // The last adRequest carries both CPMs from decide: 1.5 calculated and 2 for the unit.
        assertEquals(1.5, request.getDouble("calculatedCPM"), 0);
        assertEquals(2, request.getDouble("adUnitCPM"), 0);
        assertEquals("ghost", analyticsEvents("floorKeyMismatched").get(0).getString("mismatchedKeys"));
    }

    @Test
    public void anExhaustedFloorAlgorithmReportsTheLastFailure() throws Exception {
        TTPRewardedAdsProvider rewarded = adProvider.getRewardedAdsProvider();
        rewarded.setListener(recorder(TTPRewardedVideoEventsListener.class));
        // decide returns an empty object and so names no unit. The test expects a single load
        // failure.
        rewarded.setConfiguration(new TTPRvMode.FloorAdjusted(jsFile("function decide() { return {}; }"), new JSONObject(), "rv-fill"));
        rewarded.startCaching();
        waitFor(() -> !heard.isEmpty());
        assertEquals(List.of("onAdFailedToLoad:max-unknown"), heard);

        // No ad unit was ever loaded: a show fails, and the format can still be turned off.
        rewarded.show("shop");
        rewarded.setConfiguration(new TTPRvMode.Disabled("rv-fill"));
        // Only the callback name is compared, whatever network the failure names.
        assertEquals("onAdFailedToShow", heard.get(1).split(":")[0]);
        assertFalse(rewarded.loaded());
    }

    @Test
    public void dynamicModeLoadsItsKeyAtTheDecidedFloor() throws Exception {
        TTPInterstitialsProvider interstitials = adProvider.getInterstitialAdsProvider();
        interstitials.setListener(recorder(TTPInterstitialEventsListener.class));
        interstitials.setConfiguration(new TTPInterMode.Dynamic(jsFile(DYNAMIC_JS), "inter-fill"));
        interstitials.startCaching();
        waitFor(() -> heard.contains("onAdLoaded:AppLovin"));
        JSONObject request = analyticsEvents("adRequest").get(analyticsEvents("adRequest").size() - 1);
        // Dynamic mode loads its key inter-fill at the 3.5 that decide gives it, and unlike
        // floor-adjusted mode it sends no calculatedCPM.
        assertEquals(3.5, request.getDouble("adUnitCPM"), 0);
        assertFalse(request.has("calculatedCPM"));
    }

    @Test
    public void longDebugShowEventsAreSplitAtOneHundredCharacters() throws Exception {
        // Each id is 51 characters: "ca-app-pub/" plus 40 u's.
        String id = "ca-app-pub/" + "u".repeat(40);
        ((TTPAdProviderImpl) adProvider).sendDebugCurrentAdShowEvent(List.of(id, id, id), List.of("a", "b", "c"),
                List.of(0.1, 0.2, 0.3), "INTERSTITIAL");
        List<JSONObject> events = analyticsEvents("debugCurrentAdShow");
        // Once the prefix is dropped, two ids joined with a comma make 81 characters and three
        // would make 122, past 100. The expected split is therefore a and b in the first event and
        // c in the second.
        assertEquals(2, events.size());
        assertEquals("a,b", events.get(0).getString("adProvider"));
        assertEquals("c", events.get(1).getString("adProvider"));
        // The unit id is sent without its "ca-app-pub/" prefix.
        assertEquals("u".repeat(40), events.get(1).getString("adUnitId"));
    }

    @Test
    public void theHistoryCounterGoesOnAfterARestart() throws Exception {
        AdHistoryCollector collector = (AdHistoryCollector) adProvider.getCollector();
        // Two records are written and read back before a second collector is built on the same
        // storage, as after a restart.
        collector.record(TTPAdType.REWARDED_ADS, "u1", "load", 0.1);
        collector.record(TTPAdType.REWARDED_ADS, "u1", "show", 0.1);
        int[] written = {0};
        collector.getByAdType(TTPAdType.REWARDED_ADS, result -> {
            written[0] = result.getRecords().size();
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> written[0] == 2);
        // The new collector gets only app info and local storage from the core.
        AdHistoryCollector restarted = new AdHistoryCollector(new TTPServiceManager.ServiceMap(new HashMap<>(Map.of(
                TTPAppInfo.class, serviceManager.getService(TTPAppInfo.class),
                TTPLocalStorage.class, serviceManager.getService(TTPLocalStorage.class)))));
        // Its first record must take counter 3, one past the two stored.
        restarted.record(TTPAdType.REWARDED_ADS, "u1", "load", 0.2);
        List<Long> counters = new ArrayList<>();
        restarted.getByAdType(TTPAdType.REWARDED_ADS, "u1", result -> {
            for (TTPIAdHistoryCollector.AdHistoryRecord record : result.getRecords()) counters.add(record.getCounter());
            return kotlin.Unit.INSTANCE;
        });
        waitFor(() -> counters.size() == 3);
        // The counter starts one past the largest stored and goes on from there.
        assertEquals(List.of(1L, 2L, 3L), counters);
    }
}
