/*
 * Robolectric tests that start the plugin's service manager over a built activity and check,
 * through the ads manager it returns and components built directly, how mediation starts, how
 * interstitials, rewarded ads and banners cache, show and retry, and that consent, the MAX debug
 * button and analytics logging take effect. Each listener is a recording proxy that appends its
 * calls to one shared list, so a test asserts the exact order of callbacks. Work posted to the
 * main looper is run by idling it before each assertion, and waits on asynchronous results poll
 * with a timeout.
 */
package com.caltavia.ttplugins.adsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.device.ads.AdRegistration;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.caltavia.ttplugins.analytics.TTPAnalytics;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPConsentData;
import com.caltavia.ttplugins.core.enums.TTPInterMode;
import com.caltavia.ttplugins.core.enums.TTPRvMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager;
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TTPAdsManagerImplTest {

    /**
     * Built with setup(), so the activity is already created, started and resumed when the service
     * manager receives it.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private TTPServiceManager serviceManager;
    private TTPAdsManager adsManager;
    /**
     * Every call made to any recorder in the current test, in order, tagged as recorder()
     * describes; JUnit makes a new test instance per test, so it starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * The calls from the list above that arrived on a thread other than the main one; tests assert
     * it stays empty to show callbacks reach the main thread.
     */
    private final List<String> heardOffTheMainThread = new ArrayList<>();

    @Before
    public void startTheGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        serviceManager = new TTPServiceManager();
        serviceManager.setup(activity, false);
        // Tests reach the ad types through this manager, except where they need a custom
        // configuration and build a component directly with serviceMapWith.
        adsManager = (TTPAdsManager) serviceManager.getService(TTPAdsManager.class);
    }

    // A listener that notes each call, with the ad unit of loads, failures and requests.
    private <T> T recorder(Class<T> type) {
        // Every method of the interface is answered by this handler and returns null, so a
        // recorder does nothing but record.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            // The third argument is taken as the ad unit; a load of "inter-fill" is recorded as
            // "onLoaded:inter-fill".
            if (name.equals("onLoaded") || name.equals("onFailedToLoad")) name += ":" + args[2];
            // Runs after the unit is appended, and reads the fourth argument as the last-key flag:
            // a failure on "no-fill" with false becomes "onFailedToLoad:no-fill:next", and with
            // true it ends in ":last".
            if (name.startsWith("onFailedToLoad")) name += ":" + (args[3].equals(true) ? "last" : "next");
            if (name.equals("sendAdRequest")) name += ":" + args[0];
            heard.add(name);
            // On a thread without the main looper, myLooper() differs from the main looper, so the
            // call is also noted as off the main thread.
            if (Looper.myLooper() != Looper.getMainLooper()) heardOffTheMainThread.add(name);
            return null;
        }));
    }

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 10 ms each round, so about ten
     * seconds at most; the final assertion turns a timeout into a failed test instead of a hang.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs what is already posted to the main looper, so callbacks queued by startCaching or show
     * are heard before the assertions read the list.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches whole tags only, so a tagged call must be given with its unit, as
     * "sendAdRequest:no-fill".
     */
    private long count(String call) {
        return heard.stream().filter(call::equals).count();
    }

    /**
     * The configuration returns the same JSON for every name asked, so one string such as
     * {"amazonAppId":"amzn-1"} feeds every config lookup of a component built from this map; the
     * other services are the running manager's own.
     */
    private TTPServiceManager.ServiceMap serviceMapWith(String additionalConfig) throws Exception {
        JSONObject additional = new JSONObject(additionalConfig);
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(TTPAppInfo.class, serviceManager.getService(TTPAppInfo.class));
        services.put(TTPAppLifeCycleMgr.class, serviceManager.getAppLifeCycleMgr());
        services.put(TTPConnectivityManager.class, serviceManager.getConnectivityManager());
        services.put(TTPConfiguration.class, new TTPConfiguration((TTPAppInfo) serviceManager.getService(TTPAppInfo.class)) {
            @Override
            public JSONObject getConfiguration(String name) {
                return additional;
            }
        });
        return new TTPServiceManager.ServiceMap(services);
    }

    @Test
    public void setupLoadsMaxAndItsMediationInitializesOnce() throws Exception {
        // The ad provider chosen at setup reports "max" and initializes the AppLovin SDK with
        // "max" as its mediation provider.
        assertEquals("max", adsManager.getAdPlatform());
        // The ad provider that setup loads starts the mediation.
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        waitFor(sdk::isInitialized);
        assertEquals("max", sdk.getInitializationConfiguration().getMediationProvider());

        // Mediation is already initialized by setup, so a second request is expected never to call
        // back: after 50 ms and an idle the count must still be 0.
        int[] inits = {0};
        adsManager.getMediationProvider().initializeMediation(success -> inits[0]++);
        Thread.sleep(50);
        idle();
        assertEquals(0, inits[0]);
    }

    @Test
    public void amazonStartsWhenItsAppIdIsSet() throws Exception {
        TTPMediationProviderImpl mediation = new TTPMediationProviderImpl(serviceMapWith("{\"amazonAppId\":\"amzn-1\"}"));
        boolean[] initialized = {false};
        // The callback receives true only once initialization succeeds; with an Amazon app id
        // configured, Amazon's AdRegistration must report initialized by then.
        mediation.initializeMediation(success -> initialized[0] = success);
        waitFor(() -> initialized[0]);
        assertTrue(AdRegistration.isInitialized());
    }

    @Test
    public void anInterstitialIsCachedShownAndTheNextOneCached() throws Exception {
        TTPInterstitialManager manager = adsManager.createInterstitialManager(recorder(TTPInterstitialAdListener.class));
        manager.setConfiguration(new TTPInterMode.SingleCaching("inter-fill"));
        manager.startCaching();
        idle();

        // A single cached key gives one request, its load, readiness and then the expected revenue
        // of the loaded ad.
        assertEquals(List.of("sendAdRequest:inter-fill", "onLoaded:inter-fill", "onAdIsReady", "onAdRevenueReceived"), heard);
        assertTrue(manager.isLoaded());
        // The revenue and network name are the values the loaded ad reports in this test run; 1e-9
        // absorbs floating-point error.
        assertEquals(0.02, manager.getLoadedAdInfo().revenueUsd, 1e-9);
        assertEquals("AppLovin", manager.getLoadedAdInfo().networkName);

        heard.clear();
        manager.show();
        idle();
        // Caching the next ad is part of the show flow: its request is sent before onClosed and it
        // loads after.
        assertEquals(List.of("onILRDDataReceived", "onShown", "onDebugCurrentAdShow", "onAdRevenuePaid", "onClick",
                "sendAdRequest:inter-fill", "onClosed", "onLoaded:inter-fill", "onAdIsReady", "onAdRevenueReceived"), heard);
    }

    @Test
    public void aWaterfallTriesItsKeysInOrderAndRetriesAfterTheLast() throws Exception {
        TTPInterstitialManager manager = adsManager.createInterstitialManager(recorder(TTPInterstitialAdListener.class));
        manager.setConfiguration(new TTPInterMode.Waterfall(List.of("no-fill", "inter-fill")));
        manager.startCaching();
        idle();
        // The first key fails with the ":next" flag and the waterfall moves on to the second key,
        // which fills.
        assertEquals(List.of("sendAdRequest:no-fill", "onFailedToLoad:no-fill:next", "sendAdRequest:inter-fill",
                "onLoaded:inter-fill", "onAdIsReady", "onAdRevenueReceived"), heard);

        heard.clear();
        TTPInterstitialManager failing = adsManager.createInterstitialManager(recorder(TTPInterstitialAdListener.class));
        failing.setConfiguration(new TTPInterMode.Waterfall(List.of("no-fill", "missing-unit")));
        failing.startCaching();
        idle();
        // Only the last two calls are checked: the final key fails flagged ":last", then the
        // manager reports it has no ad ready.
        assertEquals(List.of("onFailedToLoad:missing-unit:last", "onAdIsNotReady"), heard.subList(heard.size() - 2, heard.size()));
        // The whole waterfall is asked again after two seconds, on the main thread.
        waitFor(() -> count("sendAdRequest:no-fill") == 2);
        // Both the failure callbacks and the retried requests must have been heard on the main
        // thread.
        assertEquals(List.of(), heardOffTheMainThread);
    }

    @Test
    public void disabledAndKeylessManagersDoNotCache() throws Exception {
        // No configuration was set, so startCaching sends no request and calls no listener.
        TTPInterstitialManager keyless = adsManager.createInterstitialManager(recorder(TTPInterstitialAdListener.class));
        keyless.startCaching();
        idle();
        assertTrue(heard.isEmpty());

        TTPInterstitialManager manager = adsManager.createInterstitialManager(recorder(TTPInterstitialAdListener.class));
        manager.setConfiguration(new TTPInterMode.SingleCaching("no-fill"));
        manager.startCaching();
        idle();
        manager.setConfiguration(TTPInterMode.Disabled.INSTANCE);
        // Waits past the two-second retry delay seen in the waterfall test; once disabled, the
        // failed "no-fill" load must not be requested again.
        Thread.sleep(2500);
        idle();
        assertEquals(1, count("sendAdRequest:no-fill"));
        assertFalse(manager.isLoaded());
    }

    @Test
    public void aRewardedAdRewardsOnlyAfterItIsShown() throws Exception {
        TTPRewardedVideoManager manager = adsManager.createRewardedVideoManager(recorder(TTPRewardedAdsListener.class));
        manager.setConfiguration(new TTPRvMode.SingleCaching("rv-fill"));
        manager.startCaching();
        idle();
        assertEquals(List.of("sendAdRequest:rv-fill", "onLoaded:rv-fill", "onAdIsReady", "onAdRevenueReceived"), heard);
        // The rewarded test ad reports 0.05 USD, unlike the 0.02 of the interstitial.
        assertEquals(0.05, manager.getLoadedAdInfo().revenueUsd, 1e-9);

        heard.clear();
        // The reward callback receives amount, label and network; a reward of 5 coins from Unity
        // Ads is recorded as "reward:5:coins:Unity Ads".
        manager.show((amount, label, network) -> heard.add("reward:" + amount + ":" + label + ":" + network));
        idle();
        // The reward comes after revenue is paid and before onClosed, and the next ad is requested
        // after the close.
        assertEquals(List.of("onILRDDataReceived", "onShown", "onDebugCurrentAdShow", "onAdRevenuePaid", "reward:5:coins:Unity Ads", "onClosed",
                "sendAdRequest:rv-fill", "onLoaded:rv-fill", "onAdIsReady", "onAdRevenueReceived"), heard);
    }

    @Test
    public void rewardedCachingStartsAgainAfterADisableWithAnAmazonSlot() throws Exception {
        // Built directly so that an Amazon rewarded slot id is in its configuration.
        TTPRewardedVideoManager manager = new TTPRewardedVideoManagerImpl(serviceMapWith("{\"amazonRewardedVideoSlotId\":\"rv-slot\"}"),
                recorder(TTPRewardedAdsListener.class));
        manager.setConfiguration(new TTPRvMode.SingleCaching("rv-fill"));
        manager.startCaching();
        idle();
        assertTrue(manager.isLoaded());

        // Disabled takes the key; disabling and re-enabling must let startCaching send a second
        // request and load again.
        manager.setConfiguration(new TTPRvMode.Disabled("rv-fill"));
        manager.setConfiguration(new TTPRvMode.SingleCaching("rv-fill"));
        manager.startCaching();
        idle();
        assertEquals(2, count("sendAdRequest:rv-fill"));
        assertTrue(manager.isLoaded());
    }

    @Test
    public void aDefaultKeyThatALocationUsesIsCachedOnceForBoth() throws Exception {
        // The "shop" location is configured with the same key as the default placement.
        TTPRewardedVideoManagerImpl manager = new TTPRewardedVideoManagerImpl(
                serviceMapWith("{\"enableRvLocations\":true,\"rvLocations\":[{\"shop\":\"rv-fill\"}]}"),
                recorder(TTPRewardedAdsListener.class));
        manager.setConfiguration(new TTPRvMode.SingleCaching("rv-fill"));
        manager.startCaching();
        idle();
        // The two placements are grouped because they share "rv-fill", so one request serves both.
        assertEquals(List.of("default", "shop"), manager.getLocationsWithTheSameKey("shop"));
        assertEquals(1, count("sendAdRequest:rv-fill"));
    }

    @Test
    public void aRewardedWaterfallReportsEachFailure() throws Exception {
        TTPRewardedVideoManager manager = adsManager.createRewardedVideoManager(recorder(TTPRewardedAdsListener.class));
        // Like the interstitial waterfall, the rewarded one reports the "no-fill" failure with
        // ":next" before trying "rv-fill".
        manager.setConfiguration(new TTPRvMode.Waterfall(List.of("no-fill", "rv-fill"), "rv-fill"));
        manager.startCaching();
        idle();
        assertEquals(List.of("sendAdRequest:no-fill", "onFailedToLoad:no-fill:next", "sendAdRequest:rv-fill",
                "onLoaded:rv-fill", "onAdIsReady", "onAdRevenueReceived"), heard);
        assertTrue(manager.isLoaded());
    }

    @Test
    public void bannersAreRequestedEveryIntervalUntilStopped() throws Exception {
        TTPBannerManager manager = adsManager.createBannerManager(recorder(TTPBannerAdsListener.class));
        manager.setAdKey("banner-fill");
        // Interpreted in seconds by this test: advancing the clock by 10 seconds brings one more
        // request.
        manager.setRequestCycleInterval(10);
        // No view exists until a banner has loaded.
        assertNull(manager.getCurrentAdView());

        manager.startRequesting();
        idle();
        assertEquals(List.of("sendAdRequestEvent", "onAdLoaded", "onILRDData"), heard);
        assertNotNull(manager.getCurrentAdView());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        idle();
        assertEquals(2, count("sendAdRequestEvent"));

        manager.stopRequesting();
        // After stopRequesting, three whole intervals pass with no new request.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        idle();
        assertEquals(2, count("sendAdRequestEvent"));
    }

    @Test
    public void consentReachesMax() {
        // A consent map with gotConsent true must set AppLovin's user consent; a map without the
        // key must clear it.
        adsManager.getForwardConsent().setConsent(activity, new TTPConsentData(Map.of("gotConsent", true)));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        adsManager.getForwardConsent().setConsent(activity, new TTPConsentData(Map.of()));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
    }

    /**
     * Breadth-first walk of the activity's content tree: the list grows with each group's children
     * while it is scanned, and the first Button found is returned, or null if none.
     */
    private Button debugButton() {
        View content = activity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<>(List.of(content));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof Button) return (Button) views.get(i);
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++) views.add(group.getChildAt(c));
            }
        }
        return null;
    }

    @Test
    public void theMaxDebuggerButtonShowsAfterInitAndGoesOnPause() throws Exception {
        // With maxDebugger set, a button labeled "Max Debug" must appear in the activity once
        // mediation reports success.
        TTPMediationProviderImpl mediation = new TTPMediationProviderImpl(serviceMapWith("{\"maxDebugger\":true}"));
        boolean[] initialized = {false};
        mediation.initializeMediation(success -> initialized[0] = success);
        waitFor(() -> initialized[0] && debugButton() != null);
        assertEquals("Max Debug", debugButton().getText().toString());

        // Pausing the activity must remove the button again.
        controller.pause();
        assertNull(debugButton());
    }

    @Test
    public void analyticsEventsAreReadBackFromTheEventsFile() throws Exception {
        Analytics analytics = serviceManager.getAnalytics();
        assertTrue(analytics instanceof TTPAnalytics);
        // Logs "levelStarted" with a level parameter of 4; the other arguments are passed as 2L
        // and false.
        analytics.logEvent(2L, "levelStarted", new JSONObject("{\"level\":4}"), false);

        // The events of the current session are read back from the "Analytics" log file as a JSON
        // array.
        JSONArray events = new JSONArray(serviceManager.getEventsFromLogFile(serviceManager.getSessionMgr().getSessionId(), "Analytics"));
        // The file begins with the plugins' initialization event, and its second entry carries
        // user properties that include progress_id.
        assertEquals("ttplugins_initialized", events.getJSONObject(0).getString("event"));
        assertTrue(events.getJSONObject(1).getJSONObject("userProperties").has("progress_id"));
        // The event just logged is the last one, with its parameters kept under "params".
        JSONObject levelStarted = events.getJSONObject(events.length() - 1);
        assertEquals("levelStarted", levelStarted.getString("event"));
        assertEquals(4, levelStarted.getJSONObject("params").getInt("level"));
    }
}
