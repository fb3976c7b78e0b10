/*
 * Checks how RewardedAdsConfigParser picks a rewarded-video mode from the shipped build config and
 * from remote updates. It reads the choice from the private rvMode field rather than through a
 * getter. parser() wires in the real ServiceMap from setup. parserWith() supplies only a
 * rewardedAds section and returns empty JSON for every other configuration name. Updates go
 * straight to the parser's update method. jsFile() writes a temporary script whose mode constant
 * must match the requested floor mode.
 */
package com.caltavia.ttplugins.rewardedads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.enums.TTPRvMode;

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
public class RewardedAdsConfigParserTest {

    private ActivityController<Activity> controller;
    private TTPServiceManager serviceManager;

    @Before
    public void startTheGame() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        serviceManager = new TTPServiceManager();
        serviceManager.setup(controller.get(), false);
    }

    // The parser gets the ServiceMap that setup built, as the rewarded-ads service would.
    private RewardedAdsConfigParser parser() throws Exception {
        Field serviceMap = TTPServiceManager.class.getDeclaredField("mServiceMap");
        serviceMap.setAccessible(true);
        return new RewardedAdsConfigParser((TTPServiceManager.ServiceMap) serviceMap.get(serviceManager));
    }

    /**
     * Only the session manager and a configuration are in the map. Any configuration name other
     * than "rewardedAds" yields an empty object.
     */
    private RewardedAdsConfigParser parserWith(String rewardedAds) throws Exception {
        JSONObject section = new JSONObject(rewardedAds);
        HashMap<Class<?>, Object> services = new HashMap<>();
        services.put(TTPSessionMgr.class, serviceManager.getSessionMgr());
        services.put(TTPConfiguration.class, new TTPConfiguration((TTPAppInfo) serviceManager.getService(TTPAppInfo.class)) {
            @Override
            public JSONObject getConfiguration(String name) {
                return name.equals("rewardedAds") ? section : new JSONObject();
            }
        });
        return new RewardedAdsConfigParser(new TTPServiceManager.ServiceMap(services));
    }

    // The parser keeps its choice in rvMode.
    private static TTPRvMode rvMode(RewardedAdsConfigParser parser) throws Exception {
        // Reflection on the field name means a rename fails these tests only at run time.
        Field rvMode = RewardedAdsConfigParser.class.getDeclaredField("rvMode");
        rvMode.setAccessible(true);
        return (TTPRvMode) rvMode.get(parser);
    }

    private static void update(RewardedAdsConfigParser parser, String json) throws Exception {
        // Calls the update method by its exact compiled name, which includes the $ttplugins
        // suffix.
        parser.handleRemoteConfigUpdate$ttplugins(new JSONObject(json));
    }

    private static String jsFile(String mode) throws Exception {
        File file = File.createTempFile("floor", ".js");
        Files.writeString(file.toPath(), "const mode = '" + mode + "';\n");
        return file.getPath();
    }

    @Test
    public void startsInSingleCachingWithTheShippedKeyAndFollowsTheRemoteMode() throws Exception {
        RewardedAdsConfigParser parser = parser();
        assertEquals(new TTPRvMode.SingleCaching("venomSurviveRvUnit"), rvMode(parser));

        update(parser, "{\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"r1\",null,\"r2\"]}");
        // The null entry is dropped. Unlike the interstitial waterfall, this mode also keeps the
        // shipped key.
        assertEquals(new TTPRvMode.Waterfall(List.of("r1", "r2"), "venomSurviveRvUnit"), rvMode(parser));

        update(parser, "{\"rvMode\":\"preloadCaching\",\"admobRvPreloadNumOfAds\":2}");
        // Two ads lies within the cap, so it is kept as given.
        assertEquals(new TTPRvMode.PreloadCaching(2, "venomSurviveRvUnit"), rvMode(parser));

        String floorFile = jsFile("floorAdjusted");
        // Pauses for 30 minutes so the floorAdjusted request arrives in a new session.
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        controller.resume();
        update(parser, "{\"rvMode\":\"floorAdjusted\",\"fileConfig_dynamicFloor_rv.js\":\"" + floorFile + "\",\"adUnitEcpmMapRv\":{\"r9\":4}}");
        assertEquals(floorFile, ((TTPRvMode.FloorAdjusted) rvMode(parser)).getAlgorithmPath());

        update(parser, "{\"rewardedAdsAdMobKey\":\"\"}");
        // An empty key disables and the mode keeps that empty key. The "disable" key below instead
        // keeps the shipped key.
        assertEquals(new TTPRvMode.Disabled(""), rvMode(parser));
    }

    @Test
    public void dynamicIsLatchedAndADisableEndsItForGood() throws Exception {
        RewardedAdsConfigParser parser = parser();
        String dynamicFile = jsFile("dynamic");
        update(parser, "{\"rvMode\":\"dynamic\",\"fileConfig_dynamicFloor_rv.js\":\"" + dynamicFile + "\"}");
        assertEquals(new TTPRvMode.Dynamic(dynamicFile, "venomSurviveRvUnit"), rvMode(parser));

        update(parser, "{\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"r1\"]}");
        // Dynamic stays latched, and the waterfall request is ignored.
        assertTrue(rvMode(parser) instanceof TTPRvMode.Dynamic);

        update(parser, "{\"rewardedAdsAdMobKey\":\"disable\"}");
        assertEquals(new TTPRvMode.Disabled("venomSurviveRvUnit"), rvMode(parser));
        update(parser, "{\"rewardedAdsAdMobKey\":\"r5\"}");
        // After the disable, a new key leaves the mode disabled.
        assertEquals(new TTPRvMode.Disabled("venomSurviveRvUnit"), rvMode(parser));
    }

    @Test
    public void theBuildModeAppliesWhenTheRemoteConfigNamesNone() throws Exception {
        // A build waterfall with no usable entry ends in single caching.
        assertEquals(new TTPRvMode.SingleCaching("k"),
                rvMode(parserWith("{\"rewardedAdsAdMobKey\":\"k\",\"rvMode\":\"waterfall\",\"rewardedAdsWaterfall\":[\"\"]}")));

        RewardedAdsConfigParser parser = parserWith("{\"rewardedAdsAdMobKey\":\"k\",\"rvMode\":\"preloadCaching\",\"admobRvPreloadNumOfAds\":7}");
        // The build config's 7 ads is capped at 5.
        assertEquals(new TTPRvMode.PreloadCaching(5, "k"), rvMode(parser));
        update(parser, "{\"rvMode\":\"waterfall\"}");
        // A remote waterfall with no list drops to single caching. The empty update that follows
        // returns to the build preload mode, so each update resolves again from the build
        // defaults.
        assertEquals(new TTPRvMode.SingleCaching("k"), rvMode(parser));
        update(parser, "{}");
        assertEquals(new TTPRvMode.PreloadCaching(5, "k"), rvMode(parser));
    }

    @Test
    public void preloadCachingDropsToSingleCachingWhileCloudXIsOn() throws Exception {
        RewardedAdsConfigParser parser = parser();
        // With CloudX left on, a preload request becomes single caching on the shipped key.
        update(parser, "{\"disableCloudX\":false,\"rvMode\":\"preloadCaching\"}");
        assertEquals(new TTPRvMode.SingleCaching("venomSurviveRvUnit"), rvMode(parser));
    }
}
