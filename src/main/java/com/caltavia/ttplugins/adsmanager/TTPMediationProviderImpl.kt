/*
 * Initializes the MAX mediation SDK once, with optional Amazon ad registration first, and manages
 * a faint debugger button tied to the app lifecycle. Settings are read from the "additionalConfig"
 * block at construction. initializeMediation runs Amazon setup, SDK key resolution, the
 * test-device and B2B settings and SDK initialization on a background thread. The SDK's completion
 * callback sets mediationInitialized, which the resume timer checks before adding the button, and
 * reports success to the listener. Pausing cancels the timer and removes the button together with
 * its container layout.
 */
package com.caltavia.ttplugins.adsmanager

import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener
import com.caltavia.ttplugins.core.stopwatch.Stopwatch
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class TTPMediationProviderImpl(serviceMap: TTPServiceManager.ServiceMap) :
    TTPMediationProvider {
    private val mAppLifeCycleMgr: TTPAppLifeCycleMgr
    private val mAppInfo: TTPAppInfo
    private var debugButtonTimer: Timer? = null
    /**
     * Joined with commas into an SDK extra parameter during initialization, so only ids set before
     * the background task reads this list take effect.
     */
    private var disableB2BAdUnitIds: List<String> = emptyList()
    private var maxDebuggerButton: Button? = null
    /**
     * Makes initializeMediation run the SDK setup at most once per instance; getAndSet checks and
     * marks in one atomic step, so two concurrent callers cannot both start it.
     */
    private val isMobileAdsInitializeCalled: AtomicBoolean = AtomicBoolean(false)
    private var mShouldShowDebugger: Boolean
    private var mAmazonAppId: String
    private var mAmazonDebug: Boolean
    private val applovinKeyFromAdditionalConfig: String
    /**
     * Set only in the SDK initialization callback; until then the resume timer does not add the
     * debugger button.
     */
    internal var mediationInitialized: Boolean = false
    /**
     * When true, this device's advertising id is registered as a MAX test device.
     */
    private var maxUserTestMode: Boolean

    init {
        mAppLifeCycleMgr =
            serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        val ttpConfiguration =
            serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration
        val additionalConfig = ttpConfiguration.getConfiguration("additionalConfig")
        mShouldShowDebugger = additionalConfig.optBoolean("maxDebugger")
        mAmazonAppId = additionalConfig.optString("amazonAppId")
        mAmazonDebug = additionalConfig.optBoolean("amazonDebug", false)
        applovinKeyFromAdditionalConfig = additionalConfig.optString("customApplovinSdkKey")
        maxUserTestMode = additionalConfig.optBoolean("maxUserTestMode", false)
        // Resume (re)schedules the debugger button and pause tears it down, so the button exists
        // only while the app is in the foreground.
        mAppLifeCycleMgr.register(object : AppLifeCycleOptionalListener {
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                if (mShouldShowDebugger) {
                    // Each resume cancels any earlier timer before creating a new one, so a quick
                    // pause/resume sequence leaves at most one pending button task.
                    if (debugButtonTimer != null) {
                        debugButtonTimer!!.cancel()
                    }
                    debugButtonTimer = Timer()
                    if (debugButtonTimer != null) {
                        debugButtonTimer!!.schedule(object : TimerTask() {
                            override fun run() {
                                // If initialization is still running after the 3000 ms delay, the
                                // button is added by the initialization callback instead.
                                if (mediationInitialized) {
                                    addDebugButton()
                                }
                            }
                        }, 3000L)
                    }
                }
            }

            override fun onPaused() {
                if (debugButtonTimer != null) {
                    debugButtonTimer!!.cancel()
                }
                debugButtonTimer = null
                if (maxDebuggerButton != null) {
                    // addDebugButton puts the button inside a RelativeLayout attached to the
                    // content view, so the parent is that layout and the grandparent is the
                    // content view.
                    val parent = maxDebuggerButton!!.parent
                    (parent as ViewGroup).removeView(maxDebuggerButton)
                    // The full-screen layout that holds the button goes as well.
                    (parent.parent as ViewGroup).removeView(parent)
                    maxDebuggerButton = null
                }
            }
        })
    }

    /**
     * Resolves the AppLovin SDK key for this bundle: a `customApplovinSdkKey` from the additional
     * configuration overrides the per-bundle default when present.
     */
    private fun getApplovinKeyForBundle(): String {
        // The hosting activity's package name selects the default key.
        val packageName = mAppInfo.getActivity().packageName
        val hasTTPluginsPackage =
            (packageName == "com.tabtaleint.ttplugins" ||
                    packageName == "com.sunstorm.ttplugins" ||
                    packageName == "com.tabtaleint.ttpluginsclik" ||
                    packageName == "com.tabtaleint.ttplugins.amazon")

        // The default key depends on the package name: one specific package, a group of four
        // plugin packages, or any other package.
        var applovinKeyForBundle: String =
            if (packageName == "com.belmelio.venomSurvive") {
                "APPLOVIN_SDK_KEY_PLACEHOLDER_1"
            } else {
                if (hasTTPluginsPackage)
                    "APPLOVIN_SDK_KEY_PLACEHOLDER_2"
                else
                    "APPLOVIN_SDK_KEY_PLACEHOLDER_3"
            }
        // A non-empty `customApplovinSdkKey` replaces the default key, whatever the package.
        if (applovinKeyFromAdditionalConfig.isNotEmpty()) {
            applovinKeyForBundle = applovinKeyFromAdditionalConfig
        }

        Log.v(TAG, "applovinKeyForBundle: $applovinKeyForBundle")
        return applovinKeyForBundle
    }

    /**
     * Has no body, so these settings have no effect on this provider.
     */
    override fun setMobileAsConfig(
        tagForChildDirectedTreatment: Boolean,
        isUA: Boolean,
        testDevices: List<String>?
    ) {
    }

    override fun setDisableB2BAdUnits(adUnitIds: List<String>) {
        disableB2BAdUnitIds = adUnitIds
        Log.d(TAG, "setDisableB2BAdUnits: $adUnitIds")
    }

    // MAX loads app-open ads only once it is initialized.
    override fun appOpenShouldWaitForMedInit(): Boolean = true

    /**
     * Returns as soon as the work is queued; the SDK finishes later and reports through the
     * callback given to initialize.
     */
    override fun initializeMediation(listener: TTPMediationProvider.TTPMediationProviderListener) {
        TTPBreadCrumbs.writeBreadCrumb("mediationInit: Max")
        Stopwatch.getStopwatchInstance().start("MediationInit")
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }
        // A dedicated single-thread executor is created for this one task and shut down at the end
        // of it.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        executor.execute { // Start a worker thread in background
            // Amazon registration runs before AppLovin initialization, on the same background
            // thread.
            initAmazon()
            Log.d(TAG, "initializeMediation: applovinKeyForBundle: ${getApplovinKeyForBundle()}")
            val initConfigBuilder = AppLovinSdkInitializationConfiguration.builder(
                getApplovinKeyForBundle(),
                mAppInfo.getActivity()
            )
                .setMediationProvider("max")
            // The test-device id is read on the background thread, inside the queued task.
            if (maxUserTestMode) {
                initConfigBuilder.setTestDeviceAdvertisingIds(
                    listOf(TTPUtils.getAdvertisingId())
                )
            }

            val sdkInstance = AppLovinSdk.getInstance(mAppInfo.getActivity())
            sdkInstance.getSettings().setVerboseLogging(true)

            // Disable the configured B2B ad units
            if (disableB2BAdUnitIds.isNotEmpty()) {
                // The ids are sent comma-joined, so a list of "a" and "b" becomes "a,b".
                sdkInstance.getSettings()
                    .setExtraParameter("disable_b2b_ad_unit_ids", disableB2BAdUnitIds.joinToString(","))
                Log.d(TAG, "initializeMediation: disable_b2b_ad_unit_ids=$disableB2BAdUnitIds")
            }

            // On completion the callback marks mediation ready, adds the debugger button when
            // enabled, and passes true to the listener; it passes no other value here.
            sdkInstance.initialize(initConfigBuilder.build()) { sdkConfig ->
                mediationInitialized = true
                // Show a debugger button for testing
                if (mShouldShowDebugger) {
                    addDebugButton()
                }
                listener.onInit(true)
            }

            // The executor is shut down once initialize has been called, without waiting for the
            // callback.
            executor.shutdown()
        }

        // This stop runs right after the task is queued, so "MediationInit" covers only the
        // scheduling, not SDK initialization.
        Stopwatch.getStopwatchInstance().stop("MediationInit")
        TTPBreadCrumbs.writeBreadCrumb("mediationInitFinished: Max")
    }

    private fun initAmazon() {
        Log.d(TAG, "initAmazon: amazonAppId-$mAmazonAppId")
        // Amazon setup runs only when an Amazon app id is configured.
        if (mAmazonAppId.length > 0) {
            AdRegistration.getInstance(mAmazonAppId, mAppInfo.getActivity())
            // Allows MRAID versions 1.0 to 3.0 under the custom policy; test mode follows the
            // `amazonDebug` setting.
            AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
            AdRegistration.enableLogging(true)
            AdRegistration.enableTesting(mAmazonDebug)
        }
    }


    /**
     * Adds a debugger button to the top right corner of the screen
     */
    internal fun addDebugButton() {
        // Checking on the calling thread avoids posting a runnable when the button already exists;
        // the UI-thread check inside covers calls that overlap.
        if (maxDebuggerButton != null) {
            return
        }

        val activity = mAppInfo.getActivity()
        activity.runOnUiThread(Runnable {
            // Another caller's runnable may have added the button in the meantime.
            if (maxDebuggerButton != null) return@Runnable
            // Position our view to the top right of the screen
            val displayMetrics = DisplayMetrics()
            // The screen size in pixels drives the button's size and position.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            val width = displayMetrics.widthPixels

            val parentView = activity.getWindow().getDecorView()
                .findViewById<View?>(android.R.id.content) as ViewGroup

            val relativeLayout = RelativeLayout(activity)
            relativeLayout.setLayoutParams(
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
            )

            // Button is half the screen wide and an eighth tall, pushed right by half the width
            // and down by a sixteenth; on a 1080x1920 screen it is 540x240 at offset (540, 120),
            // in the top-right area.
            val rlParams = RelativeLayout.LayoutParams(width / 2, height / 8)
            rlParams.setMargins(width / 2, height / 16, 0, 0)

            maxDebuggerButton = Button(activity)
            maxDebuggerButton!!.text = "Max Debug"
            maxDebuggerButton!!.layoutParams = rlParams
            // An alpha of 0.2 keeps the button faint over the game.
            maxDebuggerButton!!.alpha = 0.2f

            maxDebuggerButton!!.setOnClickListener { v: View? ->
                Log.v(TAG, "We thank you for your clik :)")
                // Show the Max Debugger
                AppLovinSdk.getInstance(activity).showMediationDebugger()
            }

            // The layout goes into the content view and the button into the layout; onPaused
            // depends on this nesting to remove both.
            parentView.addView(relativeLayout)
            relativeLayout.addView(maxDebuggerButton)
        })
    }


    companion object {
        private const val TAG = "TTPMediationProviderImpl"
    }
}
