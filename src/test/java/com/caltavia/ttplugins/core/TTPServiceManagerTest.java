/*
 * Checks what TTPServiceManager.setup builds and forwards, under Robolectric. Each test starts a
 * fresh manager on the activity held by `controller`. The checks cover services, configuration,
 * versions, sessions, lifecycle, connectivity, event files, back press and the review intent.
 * Keeping the controller lets a test pause and resume the same activity that setup registered
 * with. Log and Unity message checks read what Robolectric's ShadowLog and UnityPlayer captured
 * during the test.
 */
package com.caltavia.ttplugins.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.caltavia.ttplugins.core.common.testmode.TTPConfigurationTestMode;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.unity.TTPUnityMessengerImpl;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TTPServiceManagerTest {

    /**
     * setup() runs the activity through create, start and resume, so it is already resumed when
     * the manager attaches. The later pause() calls in the lifecycle tests depend on that.
     */
    private final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
    private final Activity activity = controller.get();

    /**
     * testMode picks the configuration source: false reads the local configuration, and true reads
     * TTPConfigurationTestMode, as the test-mode test checks.
     */
    private TTPServiceManager start(boolean testMode) {
        TTPServiceManager serviceManager = new TTPServiceManager();
        serviceManager.setup(activity, testMode);
        return serviceManager;
    }

    /**
     * Matches a substring against every message captured so far, so any earlier log line that
     * contains the text also counts.
     */
    private boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void setupBuildsTheCoreAndLoadsThePresentModules() {
        TTPServiceManager serviceManager = start(false);

        // The messenger is fetched by its interface class, and the check shows setup registered
        // the Unity implementation under it.
        TTPUnityMessenger messenger = (TTPUnityMessenger) serviceManager.getService(TTPUnityMessenger.class);
        assertTrue(messenger instanceof TTPUnityMessengerImpl);
        // Values read from the local global configuration when test mode is off.
        assertEquals("google", serviceManager.getGlobalConfiguration().optString("store"));
        assertEquals(1800, serviceManager.getGlobalConfiguration().optInt("sessionTimeout"));
        // A module that is not in the build is logged and skipped.
        assertNull(serviceManager.getBilling());
        // A module whose class is missing makes its getter return null, and the
        // ClassNotFoundException is logged instead of thrown.
        assertTrue(logged("ClassNotFoundException: com.caltavia.ttplugins.billing.TTPBilling"));
        // Without a remote config module the game hears one update, with an empty config.
        assertTrue(UnityPlayer.sentMessages().contains("TTPluginsGameObject.OnRemoteConfigUpdate({})"));
    }

    @Test
    public void versionsAnswer() {
        TTPServiceManager serviceManager = start(false);

        assertEquals("6.3.3.1", TTPServiceManager.getTTPVersion());
        assertEquals("6.3.3.1.2", serviceManager.getServiceVersion());
        // The package info line has the exact format "Service -  name, Version - v" with a
        // newline, including the double space, because contains() compares literally.
        assertTrue(serviceManager.getPackageInfo().contains("Service -  TTPServiceManager, Version - 6.3.3.1.2\n"));
    }

    @Test
    public void testModeReadsTheTestConfigurationInsteadOfTheLocalOne() {
        TTPServiceManager serviceManager = start(true);

        assertTrue(serviceManager.getTtpConfiguration() instanceof TTPConfigurationTestMode);
        // The test configuration has no sessionTimeout key but still carries the store.
        assertFalse(serviceManager.getGlobalConfiguration().has("sessionTimeout"));
        assertEquals("google", serviceManager.getGlobalConfiguration().optString("store"));
    }

    @Test
    public void aSecondStartCountsANewSession() {
        TTPSessionMgr first = start(false).getSessionMgr();
        TTPSessionMgr second = start(false).getSessionMgr();

        // The second manager reads the count the first left behind, so the session number outlives
        // a single manager instance.
        assertEquals(first.getSessionNumber() + 1, second.getSessionNumber());
        assertNotEquals(first.getSessionId(), second.getSessionId());
    }

    @Test
    public void pauseAndResumeReachTheListenersWithTheSessionState() {
        TTPServiceManager serviceManager = start(false);
        List<String> heard = new ArrayList<>();
        serviceManager.getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener() {
            @Override
            public void onPaused() {
                heard.add("paused");
            }

            @Override
            public void onResume(TTPSessionMgr.SessionState sessionState) {
                heard.add(sessionState.name());
            }
        });
        TTPSessionMgr sessionMgr = serviceManager.getSessionMgr();
        String sessionId = sessionMgr.getSessionId();

        // An immediate pause and resume stays in the same session: the id is unchanged and the
        // listener hears SAME_SESSION.
        controller.pause().resume();
        assertEquals(sessionId, sessionMgr.getSessionId());

        controller.pause();
        // Moves the clock the session manager reads while the app is paused. A 30-minute gap is
        // enough for the next resume to report NEW_SESSION and issue a new id.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        controller.resume();

        assertEquals(List.of("paused", "SAME_SESSION", "paused", "NEW_SESSION"), heard);
        assertNotEquals(sessionId, sessionMgr.getSessionId());
    }

    @Test
    public void eventsWrittenInASessionAreReadBack() throws Exception {
        TTPServiceManager serviceManager = start(false);
        String sessionId = serviceManager.getSessionMgr().getSessionId();

        serviceManager.writeEventToEventsFileHandler(sessionId, "levelEvents", "{\"level\":3}");
        serviceManager.writeEventToEventsFileHandler(sessionId, "levelEvents", "not json");
        serviceManager.writeEventToEventsFileHandler(sessionId, "levelEvents", "{\"level\":4}");
        // Written under another session id, so it must not appear when reading this session's
        // events.
        serviceManager.writeEventToEventsFileHandler("otherSession", "levelEvents", "{\"level\":9}");

        JSONArray events = new JSONArray(serviceManager.getEventsFromLogFile(sessionId, "levelEvents"));
        // Of the four writes only the two valid JSON lines for this session come back, in write
        // order. The "not json" line and the other session's line are left out.
        assertEquals(2, events.length());
        assertEquals(3, events.getJSONObject(0).getInt("level"));
        assertEquals(4, events.getJSONObject(1).getInt("level"));
        // A file that was never written reads as an empty JSON array string, not null.
        assertEquals("[]", serviceManager.getEventsFromLogFile(sessionId, "noSuchFile"));
    }

    @Test
    public void missionCompletedIdReachesTheCpeEventManagerOnlyAsANumber() {
        TTPServiceManager serviceManager = start(false);

        serviceManager.setMissionCompletedId("12");
        // A numeric string is passed on as a level, which the log shows.
        assertTrue(logged("setLevel:: 12"));

        serviceManager.setMissionCompletedId("twelve");
        // A non-numeric id is logged as an error instead of throwing; an exception here would fail
        // the test before the assertion.
        assertTrue(logged("setMissionCompletedId::error setting mission completed id"));
    }

    @Test
    public void backPressAnswersThroughTheLifecycleManager() {
        TTPServiceManager serviceManager = start(false);
        // With no listener registered, back press is not handled.
        assertFalse(serviceManager.onBackPressed());

        serviceManager.getAppLifeCycleMgr().register(new AppLifeCycleOptionalListener() {
            @Override
            public boolean onBackPressed() {
                return true;
            }
        });
        assertTrue(serviceManager.onBackPressed());
    }

    @Test
    public void connectivityChangesReachTheListeners() {
        TTPServiceManager serviceManager = start(false);
        List<Boolean> heard = new ArrayList<>();
        serviceManager.getConnectivityManager().addListener(heard::add);
        ConnectivityManager connectivityManager = activity.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(connectivityManager);
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only changes the capabilities the manager reads directly. The listener hears nothing
        // until a network callback fires, which is why `heard` ends with just two entries.
        shadow.setNetworkCapabilities(network, online);
        assertTrue(serviceManager.getConnectivityManager().isConnectedToTheInternet());

        shadow.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance());
        // Calls every callback registered with the shadow connectivity manager, imitating the
        // system reporting the network lost. The capabilities are cleared first so the state the
        // manager reads agrees with the event.
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) callback.onLost(network);
        assertFalse(serviceManager.getConnectivityManager().isConnectedToTheInternet());
        shadow.setNetworkCapabilities(network, online);
        // Restores internet capability before onAvailable, so the listener hears true.
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) callback.onAvailable(network);

        assertEquals(List.of(false, true), heard);
    }

    @Test
    public void inAppReviewOpensTheStorePageOfTheGame() {
        TTPServiceManager serviceManager = start(false);

        serviceManager.ShowInAppReview();

        // The shadow records the intent ShowInAppReview started. Its data is the market details
        // link for the game's package id.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.belmelio.venomSurvive", intent.getDataString());
    }
}
