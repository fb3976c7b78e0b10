/*
 * Decides and reports once where an install came from, within 24 hours of install.
 * handleAttributionReportToGame is the entry point. A non-organic media source is applied at once:
 * it sets user properties, triggers a mid-session config fetch, saves the values, calls the
 * messenger and sets a stored flag. An organic install instead starts timer-driven polling of an
 * attribution server, and a found response goes through handleAttributionResponse to the same
 * steps. Polling walks a delay list indexed by the shared counter mRetries. onSetupComplete must
 * have run before a found response arrives, since mMmpService is used there without a null check.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.delegates.AttributionUnityMessenger;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPAttribution implements TTPSetupListener {
	private static final String TAG = TTPAttribution.class.getSimpleName();

	private static final String SAVED_UA_CAMPAIGN = "savedUaCampaign";
	private static final String SAVED_CAMPAIGN_NAME = "savedCampaignName";
	private static final String SAVED_MEDIA_SOURCE = "savedMediaSource";
	private static final String ATTRIBUTION_REPORTED_TO_GAME = "attributionReportedToGame";
	/**
	 * 60*60*24*1000 = 86,400,000 ms, i.e. 24 hours, compared against the current time minus the
	 * install time.
	 */
	private static final long TIME_SINCE_INSTALL_FOR_ATTRIBUTION = 60 * 60 * 24 * 1000;
	private final String mDomain;
	/**
	 * Seconds; the config key attributionTimeout overrides it, and it is multiplied by 1000 for
	 * the HTTP call, so 5 gives 5000 ms.
	 */
	private int mTimeout = 5;
	private final TTPHttpConnectorFactory mHttpConnectorFactory;
	private final TTPLocalStorage mLocalStorage;
	protected TTPGameTimeManager mGameTimeManager;
	protected TTPAppInfo mAppInfo;

	private Analytics mAnalytics;
	private AppsFlyer mMmpService;
	private Timer mRetryTimer;
	/**
	 * Waits in seconds before each attempt, indexed by mRetries; the list size also caps attempts:
	 * with these 8 entries the first wait is 20 s less session time, and 7 server requests follow
	 * before the 8th firing gives up.
	 */
	private final ArrayList<Integer> mRetryDelaysList = new ArrayList<Integer>(Arrays.asList(20, 10, 10, 10, 10, 60, 120, 360));
	/**
	 * Read by scheduleRetry on the caller's or fetch thread and incremented on the timer thread;
	 * nothing shown resets it.
	 */
	private int mRetries = 0;

	/**
	 * Registers as a setup listener so that onSetupComplete can supply the analytics and MMP
	 * services later; the remaining dependencies and config are read here.
	 */
	public TTPAttribution(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration serviceConfiguration) {
		((TTPServiceManager)serviceMap.getService(TTPServiceManager.class)).addSetupListener(this);
		mGameTimeManager = (TTPGameTimeManager)serviceMap.getService(TTPGameTimeManager.class);
		mAppInfo = (TTPAppInfo)serviceMap.getService(TTPAppInfo.class);
		mDomain = serviceConfiguration.getConfiguration("additionalConfig").optString("attributionDomain", "ttplugins.ttpsdk.info");
		mTimeout = serviceConfiguration.getConfiguration("additionalConfig").optInt("attributionTimeout", mTimeout);
		JSONArray retryTotalTimeout = serviceConfiguration.getConfiguration("additionalConfig").optJSONArray("attributionRetryThresholds");
		// A non-empty array replaces the defaults entirely; optInt yields 0 for a non-numeric
		// entry, which means no wait.
		if (retryTotalTimeout != null && retryTotalTimeout.length() > 0) {
			mRetryDelaysList.clear();
			for (int i=0; i<retryTotalTimeout.length(); i++){
				mRetryDelaysList.add(retryTotalTimeout.optInt(i));
			}
		}
	mHttpConnectorFactory = (TTPHttpConnectorFactory)serviceMap.getService(TTPHttpConnectorFactory.class);
		mLocalStorage = (TTPLocalStorage)serviceMap.getService(TTPLocalStorage.class);
	}

	@Override
	public void onSetupComplete(final TTPServiceManager.ServiceMap serviceMap) {
		Log.d(TAG, "onSetupComplete");
		mAnalytics = (Analytics)serviceMap.getService(Analytics.class);
		mMmpService = (AppsFlyer) serviceMap.getService(AppsFlyer.class);
	}

	/**
	 * Keeps at most one pending timer, so repeated scheduling does not start parallel polling
	 * chains.
	 */
	private void cancelRetry() {
		if (mRetryTimer != null) {
			mRetryTimer.cancel();
			mRetryTimer = null;
		}
	}

	/**
	 * An empty domain passes null to handleAttributionResponse, which does nothing, so polling
	 * stops without reporting. Otherwise the request runs on a new thread against domain +
	 * "/attribution/gp/" + appId + "?mmp_id=" + mmpId.
	 */
	private void getAttributionData(final AttributionUnityMessenger attributionUnityMessenger, final String mmpId) {
		Log.d(TAG, "getAttributionData: called: mmpId=" + mmpId);
		if (mDomain.isEmpty()) {
			Log.d(TAG, "getAttributionData: empty domain, cannot get attribution data");
			handleAttributionResponse(null, attributionUnityMessenger);
			return;
		}

		new Thread(new Runnable() {
            @Override
            public void run() {
                Pair<Integer, String> response = mHttpConnectorFactory.createHttpConnector().getData(mDomain + "/attribution/gp/" + mAppInfo.getAppId() + "?mmp_id=" + mmpId, mTimeout * 1000, false);
                // Only a 200 with a body is parsed; a null response, another status code or no
                // body schedules the next attempt.
                if (response != null && response.first == 200 && response.second != null) {
					try {
						JSONObject route = new JSONObject(response.second);
						Log.d(TAG, "getAttributionData: raw response = " + response.second);
						// Expected response format: { "found": true/false, "attributionEvent": {...}, "statusMessage": "..." }
						boolean isFound = route.optBoolean("found", false);
						String statusMessage = route.optString("statusMessage", "");
						// found=true without an attributionEvent object gives null, which is then
						// ignored and not retried.
						if (isFound) {
							JSONObject attributionData = route.optJSONObject("attributionEvent");
							Log.d(TAG, "getAttributionData: successfully got attribution data from " + mDomain + ": " + attributionData);
							// Process and report attribution
							handleAttributionResponse(attributionData, attributionUnityMessenger);
						}
						else {
							Log.d(TAG, "getAttributionData: no attribution data found from " + mDomain + ", status message: " + statusMessage);
							// Schedule a retry
							scheduleRetry(attributionUnityMessenger, mmpId);
						}
					} catch (JSONException e) {
						Log.e(TAG, "getAttributionData: failed to parse attribution data from " + mDomain + ", exception: " + e.getMessage());
						// Schedule a retry
						scheduleRetry(attributionUnityMessenger, mmpId);
					}
				} else {
					Log.d(TAG, "getAttributionData: failed to get attribution data from " + mDomain + ", response code: " + response);
					// Schedule a retry
					scheduleRetry(attributionUnityMessenger, mmpId);
				}
			}
		}).start();
	}

	private void triggerMidSessionConfigFetch () {
		if (mAnalytics != null) {
			mAnalytics.triggerMidSessionConfigFetch(Analytics.MidSessionFetchTriggerReason.MSFTR_ATTRIBUTION);
		}
	}

	/**
	 * A non-empty campaign id wins over the name. uaCampaignCustomSignalValue keeps the full
	 * value, while uaCampaign keeps only the last 35 characters for sources containing
	 * "mintegral": a 50-character id keeps characters 15 to 49.
	 */
	private void setUserProperties(String mediaSource, String campaignId, String campaignName) {
		String campaign = campaignName;
		HashMap<String, String> properties = new HashMap<>();
		if (null != campaignId && !campaignId.isEmpty()) {
			campaign = campaignId;
		}
		properties.put("uaMediaSource", mediaSource);
		properties.put("uaCampaignCustomSignalValue", campaign);
		if ((mediaSource.toLowerCase().contains("mintegral")) && (campaign.length() > 35)) {
			campaign = campaign.substring(campaign.length() - 35);
		}
		properties.put("uaCampaign", campaign);
		Log.d(TAG, "reportAttributionEventToFirebase:set firebase properties " + properties);
		if (mAnalytics != null) {
			mAnalytics.setUserProperties(properties);
		}
	}

	/**
	 * Runs on the fetch thread. It does nothing for null, and missing fields become "NA" after the
	 * MMP service reshapes the data. The flag is set only after the messenger call.
	 */
	private void handleAttributionResponse(JSONObject attributionData, AttributionUnityMessenger attributionUnityMessenger) {
		if (attributionData != null) {
			// Process the attribution data using Appsflyer parsing function. 
			attributionData = mMmpService.parseAttributionData(attributionData);
			String mediaSource = attributionData.optString("mediaSource", "NA");
			String campaignName = attributionData.optString("campaign", "NA");
			String campaignId = attributionData.optString("campaignId", "NA");
			setUserProperties(mediaSource, campaignId, campaignName);

			// Trigger mid-session config fetch
			triggerMidSessionConfigFetch();

			// Write attribution data to local storage
			mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
			mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaignName);
			mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);

			// Report attribution to game
			attributionUnityMessenger.onInstallationChanged(campaignId, campaignName, mediaSource);
			// Set saved value for reported to game
			mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
		}
	}

	/**
	 * The comparison is strict, so exactly 24 hours after install still counts as inside the
	 * window.
	 */
	private boolean hasExceededInstallThreshold() {
		long installTime = mGameTimeManager.getInstallTime();
		long timeSinceInstall = mGameTimeManager.now() - installTime;
		Log.d(TAG, "hasExceededInstallThreshold: time since install: " + timeSinceInstall + " ms");
		return timeSinceInstall > TIME_SINCE_INSTALL_FOR_ATTRIBUTION;
	}

	/**
	 * mRetries is only advanced when the timer fires, not here. On the first attempt the session
	 * time is subtracted directly from the millisecond delay and clamped at zero: 20,000 ms with
	 * 8,000 elapsed gives 12,000 ms.
	 */
	private void scheduleRetry(final AttributionUnityMessenger attributionUnityMessenger, final String mmpId) {
		cancelRetry();
		final Timer retryTimer = new Timer();
		mRetryTimer = retryTimer;
		long delay = mRetryDelaysList.get(mRetries) * 1000L;
		// On first retry, check how much time has elapsed since session start and adjust delay accordingly
		if (mRetries == 0) {
			long timeSinceSessionStart = mGameTimeManager.getTimeSinceSessionStart();
			delay = Math.max(0, delay - timeSinceSessionStart);
		}
		Log.d(TAG, "scheduleRetry: scheduling retry #" + mRetries + " in " + delay + " ms");
		mRetryTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer fires once; cancelling it lets its thread end.
				retryTimer.cancel();
				mRetries++;
				// The counter is checked after the increment, so the final list entry is only a
				// wait before giving up and the analytics event.
				if (mRetries < mRetryDelaysList.size()) {
					getAttributionData(attributionUnityMessenger, mmpId);
				} else {
					Log.d(TAG, "getAttributionData: max retries reached, giving up");
					if (mAnalytics != null) {
						mAnalytics.logEvent(4L,"serverAttributionNotFound", null, false, false);
					}
				}
			}
		}, delay);
	}

	/**
	 * The guards run in order: messenger, install window, then the stored flag. Because the flag
	 * persists in local storage, attribution reaches the game at most once across launches.
	 */
	public void handleAttributionReportToGame(AttributionUnityMessenger attributionUnityMessenger,
											  final String mmpId,
											  final String campaignId,
											  final String campaignName,
											  final String mediaSource) {
		Log.d(TAG, "handleAttributionReportToGame: called with mmpId=" + mmpId + ", campaignId=" + campaignId + ", campaign=" + campaignName + ", mediaSource=" + mediaSource);
		// If no messenger exists, cannot report attribution to game
		if (attributionUnityMessenger == null) {
			Log.d(TAG, "handleAttributionReportToGame: no messenger, cannot report attribution to game");
			return;
		}
		// If it's after time exceeded, cannot report attribution to game
		if (hasExceededInstallThreshold()) {
			Log.d(TAG, "handleAttributionReportToGame: time since install passed, will not report attribution to game");
			return;
		}
		if (mLocalStorage.getBoolean(ATTRIBUTION_REPORTED_TO_GAME,false)) {
			Log.d(TAG, "handleAttributionReportToGame: attribution already reported to game, will not report again");
			return;
		}

		// The comparison ignores case. An organic install reports nothing now; the first server
		// request happens only after the first timer fires.
		if (mediaSource.equalsIgnoreCase("organic")) {
			Log.d(TAG, "handleAttributionReportToGame: organic install, will go out to server to resolve attribution");
			scheduleRetry(attributionUnityMessenger, mmpId);
		} else {
			// Mirrors handleAttributionResponse but uses the caller's values without MMP parsing.
			Log.d(TAG, "handleAttributionReportToGame: calling onInstallationChanged with campaignId = " + campaignId + ", campaignName = " + campaignName + " and mediaSource = " + mediaSource);
			// Set user properties in Firebase
			setUserProperties(mediaSource, campaignId, campaignName);
			// Trigger mid-session config fetch
			triggerMidSessionConfigFetch();
			// Write attribution data to local storage
			mLocalStorage.setString(SAVED_UA_CAMPAIGN, campaignId);
			mLocalStorage.setString(SAVED_CAMPAIGN_NAME, campaignName);
			mLocalStorage.setString(SAVED_MEDIA_SOURCE, mediaSource);
			// Report attribution to game
			attributionUnityMessenger.onInstallationChanged(campaignId, campaignName, mediaSource);
			// Set saved value for reported to game
			mLocalStorage.setBoolean(ATTRIBUTION_REPORTED_TO_GAME, true);
		}
	}
}
