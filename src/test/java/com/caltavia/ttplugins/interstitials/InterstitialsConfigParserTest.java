/*
 * Checks how InterstitialsConfigParser picks an interstitial mode, first from the shipped build
 * config and then on each remote config update. It also checks which modes stay latched within a
 * session or after a disable. parser() hands the parser the real ServiceMap from setup.
 * parserWith() builds a ServiceMap with only the session manager and a configuration that returns
 * given JSON sections. jsFile() writes temporary scripts whose mode constant decides whether a
 * floor-based mode is accepted. newSession() crosses a session boundary by pausing past the gap.
 */
package com.caltavia.ttplugins.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.enums.TTPInterMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialsConfigParserTest {

    private ActivityController<Activity> controller;
    /**
     * Rebuilt before every test by startTheGame, so parser state and session never carry over
     * between tests.
     */
    private TTPServiceManager serviceManager;

    @Before
    public void startTheGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        serviceManager = new TTPServiceManager();
        serviceManager.setup(controller.get(), false);
    }

    // The parser gets the ServiceMap that setup built, as the interstitial service would.
    private InterstitialsConfigParser parser() throws Exception {
        // Reads the private mServiceMap by name. Renaming that field breaks these tests at run
        // time rather than at compile time.
        Field serviceMap = TTPServiceManager.class.getDeclaredField("mServiceMap");
        serviceMap.setAccessible(true);
        return new InterstitialsConfigParser((TTPServiceManager.ServiceMap) serviceMap.get(serviceManager));
    }

    /**
     * Any configuration name other than "interstitials" returns `additional`, which the CloudX
     * test uses as the additionalConfig section.
     */
    private InterstitialsConfigParser parserWith(String interstitials, String additionalConfig) throws Exception {
        JSONObject section = new JSONObject(interstitials);
        JSONObject additional = new JSONObject(additionalConfig);
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(TTPSessionMgr.class, serviceManager.getSessionMgr());
        // The anonymous subclass still needs the real TTPAppInfo for the TTPConfiguration
        // constructor. Only getConfiguration is replaced.
        services.put(TTPConfiguration.class, new TTPConfiguration((TTPAppInfo) serviceManager.getService(TTPAppInfo.class)) {
            @Override
            public JSONObject getConfiguration(String name) {
                return name.equals("interstitials") ? section : additional;
            }
        });
        return new InterstitialsConfigParser(new TTPServiceManager.ServiceMap(services));
    }

    /**
     * The script's first line declares the mode constant. The tests show the parser accepts a
     * floor mode only when this constant matches the requested interMode.
     */
    private static String jsFile(String mode) throws Exception {
        File file = File.createTempFile("floor", ".js");
        Files.writeString(file.toPath(), "const mode = \"" + mode + "\";\nfunction decide() {}\n");
        return file.getPath();
    }

    private static JSONObject update(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Same 30-minute pause used in the service manager test, long enough for resume to start a new
     * session.
     */
    private void newSession() {
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        controller.resume();
    }

    @Test
    public void startsInSingleCachingWithTheShippedKeyAndFollowsTheRemoteMode() throws Exception {
        InterstitialsConfigParser parser = parser();
        // With no remote update yet, the build config's key gives single caching.
        assertEquals(new TTPInterMode.SingleCaching("venomSurviveInterUnit"), parser.getMode());

        // Empty strings and nulls are dropped from the list: ["w1", "", null, "w2"] becomes [w1,
        // w2].
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"w1\",\"\",null,\"w2\"]}"));
        assertEquals(new TTPInterMode.Waterfall(List.of("w1", "w2")), parser.getMode());
        assertEquals(List.of("w1", "w2"), parser.getWaterfallList());

        parser.onRemoteConfigUpdate(update("{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":9,\"interstitialsAdMobKey\":\"k2\"}"));
        // The requested 9 ads is capped at 5, and the remote key replaces the shipped one.
        assertEquals(new TTPInterMode.PreloadCaching(5, "k2"), parser.getMode());
        assertEquals("k2", parser.getAdMobKey());
        assertEquals("preloadCaching with key: k2 and numOfAds: 5", parser.describeMode());

        // The key "disable" yields the shared Disabled instance, hence assertSame.
        parser.onRemoteConfigUpdate(update("{\"interstitialsAdMobKey\":\"disable\"}"));
        assertSame(TTPInterMode.Disabled.INSTANCE, parser.getMode());
    }

    @Test
    public void withoutAKeyTheParserStartsDisabled() throws Exception {
        // With no key in either section, the parser starts disabled.
        assertSame(TTPInterMode.Disabled.INSTANCE, parserWith("{}", "{}").getMode());
    }

    @Test
    public void floorAdjustedAndDynamicFollowTheModeTheJsFileNames() throws Exception {
        InterstitialsConfigParser parser = parser();
        String floorFile = jsFile("floorAdjusted");
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"floorAdjusted\",\"fileConfig_dynamicFloor_inter.js\":\""
                + floorFile + "\",\"adUnitEcpmMapInter\":{\"u1\":2.5}}"));
        TTPInterMode.FloorAdjusted floorAdjusted = (TTPInterMode.FloorAdjusted) parser.getMode();
        assertEquals(floorFile, floorAdjusted.getAlgorithmPath());
        // The eCPM map is carried into the mode as JSON, so u1 reads back as 2.5.
        assertEquals(2.5, floorAdjusted.getAdUnitIds().getDouble("u1"), 0);

        // A new session is needed first, because floorAdjusted is held for the rest of a session.
        newSession();
        // A file that names another mode falls back to the build config.
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"dynamic\",\"fileConfig_dynamicFloor_inter.js\":\"" + floorFile + "\"}"));
        assertEquals(new TTPInterMode.SingleCaching("venomSurviveInterUnit"), parser.getMode());

        String dynamicFile = jsFile("dynamic");
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"dynamic\",\"fileConfig_dynamicFloor_inter.js\":\"" + dynamicFile + "\"}"));
        assertEquals(new TTPInterMode.Dynamic(dynamicFile, "venomSurviveInterUnit"), parser.getMode());
    }

    @Test
    public void dynamicIsLatchedAndOnlyADisableEndsItForGood() throws Exception {
        InterstitialsConfigParser parser = parser();
        String dynamicFile = jsFile("dynamic");
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"dynamic\",\"fileConfig_dynamicFloor_inter.js\":\"" + dynamicFile + "\"}"));

        parser.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"w1\"]}"));
        // Once dynamic is chosen, a later waterfall request is ignored.
        assertTrue(parser.getMode() instanceof TTPInterMode.Dynamic);

        parser.onRemoteConfigUpdate(update("{\"disableAds\":true}"));
        assertSame(TTPInterMode.Disabled.INSTANCE, parser.getMode());
        // After a disable, even a fresh key does not bring ads back.
        parser.onRemoteConfigUpdate(update("{\"interstitialsAdMobKey\":\"k3\"}"));
        assertSame(TTPInterMode.Disabled.INSTANCE, parser.getMode());
    }

    @Test
    public void afterADisableDynamicIsIgnoredButOtherModesReturn() throws Exception {
        InterstitialsConfigParser parser = parser();
        parser.onRemoteConfigUpdate(update("{\"disableAds\":true}"));
        // Dynamic is refused after a disable, but the waterfall request below is accepted.
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"dynamic\",\"fileConfig_dynamicFloor_inter.js\":\"" + jsFile("dynamic") + "\"}"));
        assertSame(TTPInterMode.Disabled.INSTANCE, parser.getMode());

        parser.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"w1\"]}"));
        assertEquals(new TTPInterMode.Waterfall(List.of("w1")), parser.getMode());
    }

    @Test
    public void floorAdjustedIsKeptMidSessionAndReResolvedInANewSession() throws Exception {
        InterstitialsConfigParser parser = parser();
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"floorAdjusted\",\"fileConfig_dynamicFloor_inter.js\":\""
                + jsFile("floorAdjusted") + "\",\"adUnitEcpmMapInter\":{\"u1\":1}}"));

        parser.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"w1\"]}"));
        // Mid-session, floorAdjusted ignores the waterfall request. The same request succeeds
        // after newSession.
        assertTrue(parser.getMode() instanceof TTPInterMode.FloorAdjusted);

        newSession();
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"w1\"]}"));
        assertEquals(new TTPInterMode.Waterfall(List.of("w1")), parser.getMode());
    }

    @Test
    public void anEmptyRemoteWaterfallFallsBackToTheBuildWaterfallThenToSingleCaching() throws Exception {
        InterstitialsConfigParser parser = parserWith(
                "{\"interstitialsAdMobKey\":\"k\",\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"b1\",\"b2\"]}", "{}");
        assertEquals(new TTPInterMode.Waterfall(List.of("b1", "b2")), parser.getMode());

        // A remote list of only empty strings counts as empty, so the build waterfall [b1, b2] is
        // kept.
        parser.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[\"\",\"\"]}"));
        assertEquals(new TTPInterMode.Waterfall(List.of("b1", "b2")), parser.getMode());

        InterstitialsConfigParser noBuildWaterfall = parser();
        // The real build config has no waterfall, so an empty remote list ends in single caching
        // with the shipped key.
        noBuildWaterfall.onRemoteConfigUpdate(update("{\"interMode\":\"waterfall\",\"interstitialWaterfall\":[]}"));
        assertEquals(new TTPInterMode.SingleCaching("venomSurviveInterUnit"), noBuildWaterfall.getMode());
    }

    @Test
    public void preloadCachingFollowsTheCloudXGate() throws Exception {
        // The first update's disableCloudX decides for the run.
        InterstitialsConfigParser parser = parser();
        parser.onRemoteConfigUpdate(update("{\"disableCloudX\":false,\"interMode\":\"preloadCaching\"}"));
        assertEquals(new TTPInterMode.SingleCaching("venomSurviveInterUnit"), parser.getMode());
        // This update's disableCloudX true changes nothing, since the first update already fixed
        // the value for the run.
        parser.onRemoteConfigUpdate(update("{\"disableCloudX\":true,\"interMode\":\"preloadCaching\"}"));
        assertEquals(new TTPInterMode.SingleCaching("venomSurviveInterUnit"), parser.getMode());

        // Without it in the first update, additionalConfig's cloudX section decides.
        InterstitialsConfigParser fromAdditional = parserWith("{\"interstitialsAdMobKey\":\"k\"}", "{\"cloudX\":{\"disableCloudX\":false}}");
        // Calls the preload resolver directly with 2 ads; CloudX left on by additionalConfig turns
        // it into single caching.
        assertEquals(new TTPInterMode.SingleCaching("k"), fromAdditional.resolvePreloadCachingMode(2));
        InterstitialsConfigParser cloudXOff = parserWith("{\"interstitialsAdMobKey\":\"k\"}", "{\"cloudX\":{\"disableCloudX\":true}}");
        cloudXOff.onRemoteConfigUpdate(update("{\"interMode\":\"preloadCaching\",\"admobInterPreloadNumOfAds\":0}"));
        // With CloudX disabled, preload is allowed and 0 ads is raised to 1. Together with 9
        // becoming 5 above, the count is kept within 1 to 5.
        assertEquals(new TTPInterMode.PreloadCaching(1, "k"), cloudXOff.getMode());
    }
}
