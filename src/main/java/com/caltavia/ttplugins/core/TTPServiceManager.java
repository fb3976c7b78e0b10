/*
 * Bootstraps the plugin runtime on an Android activity and serves as the registry through which
 * its modules find each other. setup builds the configuration, core helpers and a shared
 * ServiceMap keyed by interface class. It then loads each optional module by class name through
 * reflection, handing every module the same map and the global config, so a module can look up
 * whatever was registered before it. Modules absent from the build are skipped and have no map
 * entry, so the getters can return null. After registration, setup logs an initialization
 * analytics event, notifies setup listeners on separate threads and signals the startup object,
 * and most public methods only work once setup has run.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.caltavia.ttplugins.core.clikinfo.ClikInfoUnityBridge;
import com.caltavia.ttplugins.core.clikinfo.ClikOffer;
import com.caltavia.ttplugins.core.clikinfo.TTPClikInfoService;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPAttribution;
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPEventsFileHandler;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPGameTimeManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.common.testmode.TTPConfigurationTestMode;
import com.caltavia.ttplugins.core.cpe.TTPCpeEventManager;
import com.caltavia.ttplugins.core.interfaces.Adjust;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.BannersUnityBridge;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;
import com.caltavia.ttplugins.core.interfaces.CrashTool;
import com.caltavia.ttplugins.core.interfaces.CrossDevicePersistency;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Facebook;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.GooglePlayGames;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.NativeCampaign;
import com.caltavia.ttplugins.core.interfaces.OpenAds;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.PushNotifications;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.RemoteFetcher;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.Social;
import com.caltavia.ttplugins.core.interfaces.Stand;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.core.rateus.TTPRateUs;
import com.caltavia.ttplugins.core.revenueTracker.TTPRevenueTracker;
import com.caltavia.ttplugins.core.stopwatch.Stopwatch;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TTPService itself and registers itself in the map under its own class, so modules
 * built later in setup can reach it and getPackageInfo lists it alongside the modules.
 */
@SuppressWarnings({"WeakerAccess", "Convert2Diamond"})
public class TTPServiceManager implements TTPService {

    private static final String TAG = TTPServiceManager.class.getSimpleName();
    private static final String TT_VERSION_VAL = "6.3.3.1";
    public static final String TT_VERSION_KEY = "ttPluginsVersion";
    // Shared registry handed to every module constructor; it is created inside setup, so it is
    // null until setup runs and the getters below throw before then.
    private ServiceMap mServiceMap;
    // Global configuration; this same object is passed to every reflectively built module, and
    // setup adds a default store entry before any external module is built.
    private JSONObject mConfig;
    // Listeners notified at the end of setup; the list is created inside setup, so registration
    // only works once setup has started, for example from a module that finds this manager in the
    // map.
    private List<TTPSetupListener> mSetupListeners;
    private TTPConfiguration mTtpConfiguration;
    private TTPRateUs mTTPRateUs;

    // Returns the constant plugin version, which is also sent under TT_VERSION_KEY in the
    // initialization event.
    public static String getTTPVersion() {
        return TT_VERSION_VAL;
    }

    // Fully qualified names of optional module implementations, loaded by getInstanceForClassName;
    // a class missing from the build yields no map entry rather than an error.
    private class ClassPaths {
        static final String ADJUST = "com.caltavia.ttplugins.adjust.TTPAdjustImpl";
        static final String AD_PROVIDER = "com.caltavia.ttplugins.adproviders.TTPAdProviderImpl";
        static final String BILLING = "com.caltavia.ttplugins.billing.TTPBilling";
        static final String BANNERS = "com.caltavia.ttplugins.banners.TTPBannerImpl";
        static final String ANALYTICS = "com.caltavia.ttplugins.analytics.TTPAnalytics";
        static final String AD_MANAGER = "com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl";
        static final String CLOUDX_AD_MANAGER = "com.caltavia.ttplugins.cloudx.TTPCloudXAdsManagerImpl";
        static final String CRASH_TOOL = "com.caltavia.ttplugins.crashtool.TTPCrashToolImpl";
        static final String ELEPHANT = "com.caltavia.ttplugins.elephant.TTPElephantImpl";
        static final String POPUP_MGR = "com.caltavia.ttplugins.popupmgr.TTPPopupsMgrImpl";
        static final String REWARDED_ADS = "com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl";
        static final String INTERSTITIALS = "com.caltavia.ttplugins.interstitials.TTPInterstitialImpl";
        static final String OPEN_ADS = "com.caltavia.ttplugins.openads.TTPOpenAdsImpl";
        static final String NATIVE_CAMPAIGN = "com.caltavia.ttplugins.nativecampaign.NativeCampaignImpl";
        static final String GOOGLE_PLAY_GAMES = "com.caltavia.ttplugins.gpg.TTPGoogleSignInService";
        static final String SOCIAL = "com.caltavia.ttplugins.social.TTPSocial";
        static final String APPSFLYER = "com.caltavia.ttplugins.appsflyer.TTPAppsFlyerImpl";
        static final String UNITY_MESSENGER = "com.caltavia.ttplugins.unity.TTPUnityMessengerImpl";
        static final String CROSS_PROMOTION = "com.caltavia.ttplugins.crosspromotion.TTPCrossPromotionImpl";
        static final String CROSS_DEVICE_PERSISTENCY = "com.caltavia.ttplugins.crossdevicepersistency.TTPCrossDevicePersistencyImpl";
        static final String REMOTE_CONFIG = "com.caltavia.ttplugins.remoteconfig.TTPRemoteConfig";
        static final String ECPM_SERVICE = "com.caltavia.ttplugins.ecpm.TTPEcpmService";
        static final String PUSH_NOTIFICATIONS = "com.caltavia.ttplugins.pushnotifications.TTPPushNotificationsImpl";
        static final String PRIVACY_SETTINGS = "com.caltavia.ttplugins.privacysettings.TTPPrivacySettings";
        static final String PROMOTION = "com.caltavia.ttplugins.promotion.PromotionPageImpl";
        static final String FACEBOOK = "com.caltavia.ttplugins.facebook.TTPFacebookImpl";
    }

    // Order matters throughout: configuration must exist before getConfiguration is called, and
    // core helpers must be in the map before external modules are built. Listeners are notified
    // only after every service is registered.
    public void setup(Activity activity, boolean testMode) {
        
        TTPBreadCrumbs.writeBreadCrumb("TTPInit");

        // Wall-clock start used to compute time_from_setup in the initialization event.
        long timeFromStartSetup = System.currentTimeMillis();

        //Init advertising Id
        TTPUtils.initAdvertisingId(activity);

        TTPErrorCenter.Companion.sharedInstance().setContext(activity.getApplicationContext());

        // Both collections are recreated here, so calling setup a second time drops previously
        // registered services and listeners.
        mSetupListeners = new ArrayList<TTPSetupListener>();
        mServiceMap = new ServiceMap();

        // Loaded before anything else is in the map and before mConfig is assigned, so on a first
        // setup call its constructor receives an empty map and a null config.
        TTPUnityMessenger unityMessenger = (TTPUnityMessenger) getInstanceForClassName(ClassPaths.UNITY_MESSENGER);
        if (unityMessenger != null) {
            mServiceMap.put(TTPUnityMessenger.class, unityMessenger);
        } else {
            Log.e(TAG, "setup::TTPlugins missed TTPUnityMessenger implementation");
        }

        TTPAppInfo info = new TTPAppInfo(activity);
        Log.i(TAG, "setup:: Build ID - " + info.getTTPBuildId() + " , Unity version - " + info.getTTPUnityVersion());

        // Three named stopwatches start here, timing from setup onward; nothing in this class
        // stops them.
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetup");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstRv");
        Stopwatch.Companion.getStopwatchInstance().start("TTPSetupToFirstInter");

        // Test mode swaps in a configuration subclass, and everything below reads configuration
        // through mTtpConfiguration, so this choice reaches every module.
        if(testMode) {
            Log.w(TAG, "WARNING: TTPlugins are set to TEST MODE. Local configurations may not apply.");
            mTtpConfiguration = new TTPConfigurationTestMode(info);
        } else {
            mTtpConfiguration = new TTPConfiguration(info);
        }
        
        // Must follow the assignment of mTtpConfiguration, since getConfiguration delegates to it.
        mConfig = getConfiguration("global");

        if (mConfig == null) {
            Log.w(TAG, "global config missing! TT Plugins will get default values for missing params.");
            mConfig = new JSONObject();
        }
        
        // Adds the default store only when the key is absent, so an explicit store value in the
        // global config is kept.
        if (!mConfig.has("store")) {
            try {
                mConfig.put("store", "google");
            } catch (JSONException e) {}
        }
        
        // HTTPS stays on unless the config explicitly sets workWithHttps to false.
        boolean workingWithHttps = mConfig.optBoolean("workWithHttps", true);

        // StrictMode is opt-in through the global config, and both policies only log violations.
        if(mConfig.optBoolean("strictMode", false)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .build());
        }

        //Config debug mode
        JSONObject addConfig = getConfiguration("additionalConfig");
        // A missing debug key means debug mode stays off.
        boolean unityDebug = addConfig.optBoolean("debug", false);
        TTPUtils.setAppIsDebugMode(unityDebug);
        
        TTPLocalStorage mLocalStorage = new TTPLocalStorage(info.getActivity());
        TTPHttpConnectorFactory mHttpConnectionFactory = new TTPHttpConnectorFactory(workingWithHttps);
        TTPStartup mStartup = new TTPStartup();
        TTPSessionMgr mSessionMgr = new TTPSessionMgr(mConfig, mLocalStorage);
        TTPUnityCoreDelegate delegate = new TTPUnityCoreDelegate(unityMessenger);

        // Core objects go into the map before the lifecycle, session and service objects below,
        // several of which receive the map in their constructors.
        mServiceMap.put(TTPConfiguration.class, mTtpConfiguration);
        mServiceMap.put(TTPServiceManager.class, this);
        mServiceMap.put(TTPStartup.class, mStartup);
        mServiceMap.put(TTPAppInfo.class, info);
        mServiceMap.put(TTPLocalStorage.class, mLocalStorage);

        //  Create a life cycle manager
        TTPAppLifeCycleMgr mApplifeCycleMgr = new TTPAppLifeCycleMgr(mSessionMgr);
        // The core delegate is registered with the lifecycle manager so it receives the lifecycle
        // events routed through that manager.
        mApplifeCycleMgr.register(delegate);

        // Activity callbacks are wired to the lifecycle manager and the messenger before the
        // manager is added to the map.
        setActivityCallbacks(activity, mApplifeCycleMgr, unityMessenger);
        mServiceMap.put(TTPAppLifeCycleMgr.class, mApplifeCycleMgr);
        mServiceMap.put(TTPSessionMgr.class, mSessionMgr);
        mServiceMap.put(TTPHttpConnectorFactory.class, mHttpConnectionFactory);
        mServiceMap.put(TTPGameTimeManager.class, new TTPGameTimeManager(mServiceMap));
        mServiceMap.put(TTPFileUtils.class, new TTPFileUtils());
        mServiceMap.put(TTPOnDemandResources.class, new TTPOnDemandResources(info.getActivity(), unityMessenger));
        mServiceMap.put(TTPUnityCoreDelegate.class, delegate);
        mServiceMap.put(TTPConnectivityManager.class, new TTPConnectivityManager(info.getActivity(), mServiceMap));
        mServiceMap.put(GeoService.class, new TTPGeoService(mServiceMap));

        mServiceMap.put(RevenueTracker.class, new TTPRevenueTracker(mServiceMap));
        mServiceMap.put(CpeEventManager.class, new TTPCpeEventManager(mServiceMap));

        mServiceMap.put(TTPAttribution.class, new TTPAttribution(mServiceMap, mTtpConfiguration));
        mServiceMap.put(TTPIHealthEventsManager.class, new TTPHealthEventsManager(mServiceMap, mTtpConfiguration));

        //Clik Info initialization
        TTPClikInfoService clik = new TTPClikInfoService(mServiceMap);
        // One instance serves two keys, so lookups by either interface return the same object.
        mServiceMap.put(ClikInfoUnityBridge.class, clik);
        mServiceMap.put(ClikOffer.class, clik);

        // Initialized here so that getEventsFromLogFile and writeEventToEventsFileHandler work
        // after setup.
        TTPEventsFileHandler.getInstance().init(mServiceMap);

        mTTPRateUs = new TTPRateUs(info);
        
        // External modules are built after all core services, so each of them can find every core
        // entry above in the map.
        setupExternalServices();

        Analytics analytics = getAnalytics();

        //log analytics event 'ttplugins_initialized'
        if (analytics != null) {
            long timeNow = System.currentTimeMillis();
            // Elapsed milliseconds for setup so far, including module loading; for example, a
            // start of 1000 and a current time of 1450 give 450.
            long timeSetup = timeNow - timeFromStartSetup;
            JSONObject params = new JSONObject();
            try {
                params.put("time_from_setup", timeSetup);
                // Falls back to N/A when the app info has no version.
                String appVersion = "N/A";
                if (info.getAppVer() != null)
                    appVersion = info.getAppVer();
                params.put("appVersion", appVersion);
                params.put(TT_VERSION_KEY, getTTPVersion());
                params.put("ttpSessionId", mSessionMgr.getSessionId());
                params.put("progress_id", TTPUtils.getTTClientId(mLocalStorage));
                params.put("buildId", info.getTTPBuildId());
                params.put("deviceRamSizeInGB", getTotalDeviceRamInGB(getActivity()));

                // Logged only when an analytics module was loaded; a JSONException while building
                // params skips both the event and the user property below.
                analytics.logEvent(3L, "ttplugins_initialized", params, false, true);

                Map<String, String> userProperties = new HashMap<>();
                userProperties.put("progress_id", TTPUtils.getTTClientId(mLocalStorage));
                // Sets progress_id as a user property, with the same value that was just sent as
                // an event parameter.
                analytics.setUserProperties(userProperties);
            } catch (JSONException e) {
                Log.e(TAG, "failed to create ttplugins_initialized event. exception -" + e.toString());
            }
        }

        TTPBreadCrumbs.writeBreadCrumb("TTPInitFinished");

        // Each listener runs on its own thread, so setup does not wait for them to finish.
        notifyFinishedSetup();

        // Called after the listener threads have been started, so it may run before or while they
        // execute.
        mStartup.serviceManagerInitiated();
    }

    // Converts total device memory in bytes to whole decimal gigabytes (10^9 bytes) by rounding;
    // for example, 5,800,000,000 bytes gives 5.8 and rounds to 6, while 3,400,000,000 gives 3.4
    // and rounds to 3.
    private int getTotalDeviceRamInGB(Context context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        double totalRam = (double)memInfo.totalMem;
        int roundFAC = (int) Math.round(totalRam / 1000000000.0);
        return roundFAC;
    }

    // Registers on the Application rather than on the activity, so the callbacks fire for every
    // activity of the app.
    private void setActivityCallbacks(Activity activity, TTPAppLifeCycleMgr one, TTPUnityMessenger messenger) {
        Log.d(TAG, "setActivityCallbacks::");
        activity.getApplication().registerActivityLifecycleCallbacks(new TTPActivityLifecycleCallbacks(activity, one, messenger));
    }

    // The list exists only after setup starts, and listeners are notified only at the end of
    // setup. A listener added after setup returns is therefore never called by this class.
    @SuppressWarnings("unused")
    public void addSetupListener(TTPSetupListener setupListener) {
        mSetupListeners.add(setupListener);
    }

    // Builds each optional module in a fixed order. Because every constructor receives the shared
    // map, a module sees only what was registered before it, so the crash tool and analytics are
    // available to all the modules built after them.
    private void setupExternalServices() {
        Object instance;

        instance = getInstanceForClassName(ClassPaths.CRASH_TOOL);
        if (instance != null)  mServiceMap.put(CrashTool.class, (CrashTool)instance);

        Analytics analyticsService = (Analytics) getInstanceForClassName(ClassPaths.ANALYTICS);
        if (analyticsService != null) {
            mServiceMap.put(Analytics.class, analyticsService);
            // The analytics object is also registered as the RemoteFetcher.
            mServiceMap.put(RemoteFetcher.class, analyticsService);
        }

        PushNotifications pushNotificationsService = (PushNotifications) getInstanceForClassName(ClassPaths.PUSH_NOTIFICATIONS);
        if(pushNotificationsService != null) {
            mServiceMap.put(PushNotifications.class, pushNotificationsService);
            TTPAppInfo  appInfoImpl = (TTPAppInfo) mServiceMap.getService(TTPAppInfo.class);

            if (appInfoImpl != null) {
                // Passes the extras the activity was started with to the push module; getExtras
                // returns null when the intent carries none.
                pushNotificationsService.processOnStart(appInfoImpl.getActivity().getIntent().getExtras());
            }
        }

        PrivacySettings privacySettingsService = (PrivacySettings) getInstanceForClassName(ClassPaths.PRIVACY_SETTINGS);
        if(privacySettingsService != null) {
            mServiceMap.put(PrivacySettings.class, privacySettingsService);
            // The privacy module also answers lookups for TTIDProvider.
            mServiceMap.put(TTIDProvider.class, privacySettingsService);
        }

        RemoteConfig remoteConfigService = (RemoteConfig) getInstanceForClassName(ClassPaths.REMOTE_CONFIG);
        if(remoteConfigService != null) {
            mServiceMap.put(RemoteConfig.class, remoteConfigService);
        } else {
            // Without a remote config module, the core delegate still receives one update call,
            // with null.
            TTPUnityCoreDelegate mDelegate = (TTPUnityCoreDelegate) mServiceMap.getService(TTPUnityCoreDelegate.class);
            if(mDelegate != null)
                mDelegate.onRemoteConfigUpdate(null);
        }

        ECPMService ecpmService = (ECPMService) getInstanceForClassName(ClassPaths.ECPM_SERVICE);
        if (ecpmService != null) mServiceMap.put(ECPMService.class, ecpmService);

        TTPAdsManager adsManagerService = (TTPAdsManager) getInstanceForClassName(ClassPaths.AD_MANAGER);
        if (adsManagerService != null) mServiceMap.put(TTPAdsManager.class, adsManagerService);

        TTPCloudXAdsManager ttpCloudXAdsManager = (TTPCloudXAdsManager) getInstanceForClassName(ClassPaths.CLOUDX_AD_MANAGER);
        if (ttpCloudXAdsManager != null) mServiceMap.put(TTPCloudXAdsManager.class, ttpCloudXAdsManager);

        Adjust adjust = (Adjust) getInstanceForClassName(ClassPaths.ADJUST);
        if (adjust != null) {
            mServiceMap.put(Adjust.class, adjust);
            // When an Adjust module exists, getAppsFlyer returns that same object, and the
            // AppsFlyer class below is never loaded.
            mServiceMap.put(AppsFlyer.class, adjust);
        } else { // If both adjust and appsflyer components are included with the ads sdk, only set the one we're going to use
            AppsFlyer appsFlyer = (AppsFlyer) getInstanceForClassName(ClassPaths.APPSFLYER);
            if (appsFlyer != null) mServiceMap.put(AppsFlyer.class, appsFlyer);
        }

        Billing billing = (Billing) getInstanceForClassName(ClassPaths.BILLING);
        if(billing != null) mServiceMap.put(Billing.class, billing);

        PopupMgr popupsMgr = (PopupMgr)getInstanceForClassName(ClassPaths.POPUP_MGR);
        if(popupsMgr != null) mServiceMap.put(PopupMgr.class, popupsMgr);

        Elephant elephant = (Elephant)getInstanceForClassName(ClassPaths.ELEPHANT);
        if(elephant != null) mServiceMap.put(Elephant.class, elephant);
        
        TTPAdProvider adProvider = (TTPAdProvider) getInstanceForClassName(ClassPaths.AD_PROVIDER);
        if(adProvider != null) mServiceMap.put(TTPAdProvider.class, adProvider);

        // Registered under both the bridge and the Banners key; getBanners reads the bridge key.
        Banners bannerService = (Banners) getInstanceForClassName(ClassPaths.BANNERS); // TTPBannerImpl
        if (bannerService != null) {
            mServiceMap.put(BannersUnityBridge.class, bannerService);
            mServiceMap.put(Banners.class, bannerService);
        }

        RewardedAds rvService = (RewardedAds) getInstanceForClassName(ClassPaths.REWARDED_ADS);
        if (rvService != null) {
            mServiceMap.put(RewardedAds.class, rvService);
            // The rewarded module is also the listener for interstitial backfill.
            mServiceMap.put(TTPInterBackfillAdListener.class, rvService);
        }

        Interstitials iService = (Interstitials) getInstanceForClassName(ClassPaths.INTERSTITIALS);
        if (iService != null) {
            mServiceMap.put(Interstitials.class, iService);
        }

        // Interstitials are built after rewarded ads, so the rewarded module cannot find them in
        // the map during construction. They are handed over here, and only when both modules
        // exist.
        if (iService != null && rvService != null) {
            rvService.setInterstitialService(iService);
        }

        OpenAds openAdsService = (OpenAds) getInstanceForClassName(ClassPaths.OPEN_ADS);
        if (openAdsService != null) {
            mServiceMap.put(OpenAds.class, openAdsService);
        }

        Stand promotionService = (Stand) getInstanceForClassName(ClassPaths.PROMOTION);
        if (promotionService != null) mServiceMap.put(Stand.class, promotionService);

        CrossPromotion crossPromotionService = (CrossPromotion) getInstanceForClassName(ClassPaths.CROSS_PROMOTION);
        if (crossPromotionService != null) mServiceMap.put(CrossPromotion.class, crossPromotionService);

        NativeCampaign nativeCampaignService = (NativeCampaign) getInstanceForClassName(ClassPaths.NATIVE_CAMPAIGN); // NativeCampaignImpl
        if (nativeCampaignService != null) {
            mServiceMap.put(NativeCampaign.class, nativeCampaignService);
        }

        GooglePlayGames googlePlayGames = (GooglePlayGames) getInstanceForClassName(ClassPaths.GOOGLE_PLAY_GAMES);
        if (googlePlayGames != null) mServiceMap.put(GooglePlayGames.class, googlePlayGames);
        
        Social social = (Social) getInstanceForClassName(ClassPaths.SOCIAL);
        if (social != null) mServiceMap.put(Social.class, social);

        CrossDevicePersistency cdp = (CrossDevicePersistency)getInstanceForClassName(ClassPaths.CROSS_DEVICE_PERSISTENCY);
        if (cdp != null) mServiceMap.put(CrossDevicePersistency.class, cdp);
        
        //Facebook service
        Facebook facebookService = (Facebook) getInstanceForClassName(ClassPaths.FACEBOOK);
        if (facebookService != null) mServiceMap.put(Facebook.class, facebookService);
    }

    // Calls onSetupComplete() in all available listeners
    private void notifyFinishedSetup() {
        // Iterate on all listeners and call onSetupComplete()
        for(final TTPSetupListener listener : mSetupListeners) {
            // A new thread per listener means the onSetupComplete calls run concurrently in no
            // fixed order, and each listener receives the shared map itself.
            Thread setupCompleteThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onSetupComplete(mServiceMap);
                }
            });
            setupCompleteThread.start();
        }
    }

    // Requires each module class to declare a constructor taking a ServiceMap and a JSONObject,
    // and calls it with the shared map and the global config. It returns null when the class is
    // missing, lacks that constructor or its constructor throws, so callers treat null as an
    // absent module. The return is an unchecked cast, so a wrong type surfaces as a
    // ClassCastException at the caller's cast.
    @SuppressWarnings("unchecked")
    private <E> E getInstanceForClassName(String className) {

        // The start breadcrumb is always written and the finished one only after a successful
        // construction, so a start without a finish marks the module that did not complete.
        TTPBreadCrumbs.writeBreadCrumb("TTPModuleInit: start: " + className);

        Class<?> c;
        try {
            // A missing class is the expected case for an optional module, so it is logged only at
            // info level.
            c = Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The stack-trace entry at index 2 supplies the method name in these log lines.
            Log.i(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", ClassNotFoundException: " + e.getMessage());
            return null;
        }
        Constructor<?> constructor;

        try {
            constructor = c.getDeclaredConstructor(ServiceMap.class, JSONObject.class);
            // Allows a non-public constructor to be invoked.
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", NoSuchMethodException: " + e.getMessage());
            return null;
        } catch (SecurityException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", SecurityException: " + e.getMessage());
            return null;
        }

        Object instance;
        try {
            instance = constructor.newInstance(mServiceMap, mConfig);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", IllegalArgumentException: " + e.getMessage());
            // Unlike the other failures, this exception is rethrown and propagates out of setup.
            throw e;
        } catch (InvocationTargetException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", InvocationTargetException: " + e.getMessage());
            // A constructor that throws makes the module count as absent.
            return null;
        } catch (InstantiationException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", InstantiationException: " + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +", InstantiationException: " + e.getMessage());
            return null;
        }

        TTPBreadCrumbs.writeBreadCrumb("TTPModuleInitFinished: " + className);

        return  (E) instance;
    }

    @SuppressWarnings("WeakerAccess")
    public JSONObject getConfiguration(String configName) {
        return mTtpConfiguration.getConfiguration(configName);
    }

    // Returns the live object handed to modules, including the store default that setup adds.
    public JSONObject getGlobalConfiguration() {
        return mConfig;
    }
    
    @SuppressWarnings("WeakerAccess")
    public Analytics getAnalytics() {
        return (Analytics) mServiceMap.getService(Analytics.class);
    }

    // Returns null for any class with no entry, including optional modules that were not loaded.
    public Object getService(Class<?> classObject){
       return mServiceMap.getService(classObject);
    }

    public PrivacySettings getPrivacySettings() {
        return (PrivacySettings) mServiceMap.getService(PrivacySettings.class);
    }

    // getPromotion and getStand both return the entry stored under Stand.
    public Stand getPromotion() {
        return (Stand) mServiceMap.getService(Stand.class);
    }

    public Stand getStand() {
        return (Stand) mServiceMap.getService(Stand.class);
    }

    public Interstitials getInterstitials() {
        return (Interstitials) mServiceMap.getService(Interstitials.class);
    }

    public OpenAds getOpenAds() {
        return (OpenAds) mServiceMap.getService(OpenAds.class);
    }
    
    public CrossPromotion getCrossPromotion() {
        return (CrossPromotion) mServiceMap.getService(CrossPromotion.class);
    }

    public CrossDevicePersistency getCrossDevicePersistency(){
        return (CrossDevicePersistency)mServiceMap.getService(CrossDevicePersistency.class);
    }

    public RewardedAds getRewardedAds() {
        return (RewardedAds) mServiceMap.getService(RewardedAds.class);
    }

    public TTPAppLifeCycleMgr getAppLifeCycleMgr() { return (TTPAppLifeCycleMgr) mServiceMap.getService(TTPAppLifeCycleMgr.class); }

    public TTPSessionMgr getSessionMgr() {
        return (TTPSessionMgr) mServiceMap.getService(TTPSessionMgr.class);
    }

    // Reads back the same object as mTtpConfiguration, this time from the map.
    public TTPConfiguration getTtpConfiguration() {
        return (TTPConfiguration) mServiceMap.getService(TTPConfiguration.class);
    }

    public Billing getBilling() { return (Billing) mServiceMap.getService(Billing.class); }

    // Returns the banner module through its bridge key; the same object is also stored under
    // Banners.
    public BannersUnityBridge getBanners() {
        return (BannersUnityBridge)mServiceMap.getService(BannersUnityBridge.class);
    }

    public CrashTool getCrashTool() {
        return (CrashTool)mServiceMap.getService(CrashTool.class);
    }

    // When an Adjust module was loaded, this returns it, because setup stores it under this key as
    // well.
    public AppsFlyer getAppsFlyer() {
        return (AppsFlyer) mServiceMap.getService(AppsFlyer.class);
    }

    public Adjust getAdjust() {
        return (Adjust) mServiceMap.getService(Adjust.class);
    }

    public PopupMgr getPopUpMgr() {
        return (PopupMgr)mServiceMap.getService(PopupMgr.class);
    }

    // Parses the id as a decimal int, so "12" sets level 12. Null or non-numeric input such as
    // "abc" throws NumberFormatException, which is caught and logged, and no level is set.
    public void setMissionCompletedId(String  missionCompletedId){
        try{
            int number = Integer.parseInt(missionCompletedId);
            CpeEventManager cpeEventManager = (CpeEventManager) mServiceMap.getService(CpeEventManager.class);

            if(cpeEventManager != null)
                cpeEventManager.setLevel(number);
        } catch (Exception e) {
            Log.e(TAG, "setMissionCompletedId::error setting mission completed id");
        }
    }

    public NativeCampaign getNativeCampaign() {
        return (NativeCampaign)mServiceMap.getService(NativeCampaign.class);
    }

    public Social getSocial() {
        return (Social)mServiceMap.getService(Social.class);
    }

    public CrossDevicePersistency getCDP() {

        return (CrossDevicePersistency)mServiceMap.getService(CrossDevicePersistency.class);
    }

    public TTPUnityMessenger getUnityMessenger() {
        return (TTPUnityMessenger) mServiceMap.getService(TTPUnityMessenger.class);
    }

    // Returns false when no lifecycle manager is registered; otherwise it returns the manager's
    // answer.
    public boolean onBackPressed() {
        boolean to = false;
        String method = "onBackPressed::";
        Log.d(TAG, method);
        TTPAppLifeCycleMgr mgr = (TTPAppLifeCycleMgr)mServiceMap.getService(TTPAppLifeCycleMgr.class);

        if (mgr != null) {
            to = mgr.onBackPressed();
        }

        return to;
    }

    @Override
    public String getServiceVersion() {
        String ver = TT_VERSION_VAL + ".2";

        return TTPUtils.parseServiceVersion(ver);
    }

    // Lists every registered object that implements TTPService, in HashMap iteration order. An
    // object stored under several keys appears once per key, and the manager itself is included.
    public String getPackageInfo() {
        StringBuilder builder = new StringBuilder();
        Collection<Object> c = mServiceMap.services();

        for (Object object : c) {
            if (object instanceof TTPService) {
                TTPService ttpService = (TTPService)object;

                builder.append("Service -  ");
                builder.append(ttpService.getClass().getSimpleName());
                builder.append(", Version - ");
                builder.append(ttpService.getServiceVersion());
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    // Make sure that the eventsFileHandler is initialized before using
    public String getEventsFromLogFile(String sessionId, String fileName) {
        return TTPEventsFileHandler.getInstance().getEventsFromLogFile(sessionId, fileName);
    }

    // Invalid JSON or any failure while writing is swallowed, so callers get no signal that the
    // event was dropped.
    public void writeEventToEventsFileHandler(String sessionId, String eventId, String json) {
        try {
            JSONObject eventData = new JSONObject(json);
            TTPEventsFileHandler.getInstance().writeEvent(sessionId, eventId, eventData);
        } catch (Exception e) {}
    }

    public TTPConnectivityManager getConnectivityManager() {
        return (TTPConnectivityManager)mServiceMap.getService(TTPConnectivityManager.class);
    }


    // The entry stored under RevenueTracker is cast to the concrete TTPRevenueTracker that setup
    // puts there.
    public TTPRevenueTracker getRevenueTracker() {
        return (TTPRevenueTracker)mServiceMap.getService(RevenueTracker.class);
    }

    public RemoteConfig getRemoteConfig() {
        return (RemoteConfig)mServiceMap.getService(RemoteConfig.class);
    }

    public TTPOnDemandResources getOnDemandResources() {
        return  (TTPOnDemandResources)mServiceMap.getService(TTPOnDemandResources.class);
    }

    public PushNotifications getPushNotificationsService() {
        return (PushNotifications)mServiceMap.getService(PushNotifications.class);
    }

    public ClikInfoUnityBridge getClikInfoService() {
        return (ClikInfoUnityBridge)mServiceMap.getService(ClikInfoUnityBridge.class);
    }

    // Delegates to the rate-us helper created in setup, so it needs setup to have run.
    public void ShowInAppReview() {
        mTTPRateUs.CheckAndShowRateUs();
    }

    // Requires setup, since TTPAppInfo is registered there; before that the map is null and this
    // call throws.
    public Activity getActivity() {
        return ((TTPAppInfo) mServiceMap.getService(TTPAppInfo.class)).getActivity();
    }

    // Registry keyed by Class, in which one object may sit under several keys and put replaces any
    // earlier entry for a key. Only code in this package can add entries, while any caller can
    // read them.
    public static class ServiceMap {
        private HashMap<Class<?>, Object> mServiceMap;

        /**
         * Wraps the given map directly, so later changes to that map are visible through this
         * registry.
         */
        public ServiceMap(HashMap<Class<?>, Object> serviceMap) {
            mServiceMap = serviceMap;
        }

        ServiceMap() {
            mServiceMap = new HashMap<Class<?>, Object>();
        }

        void put(Class<?> key, Object value) {
            mServiceMap.put(key, value);
        }

        @SuppressWarnings("unchecked")
        public <E> E getService(Class<?> key) {
            E to = null;
            try {
                to = (E)mServiceMap.get(key);
            } catch (Exception e) {
                Log.e(TAG+".ServiceMap", "getService::returned object was not of correct type " + key);
            }

            return to;
        }

        /**
         * Returns the HashMap's values view, which reflects later puts and holds an object once
         * for every key it is stored under.
         */
        public Collection<Object> services() {
            return mServiceMap.values();
        }
    }
}
