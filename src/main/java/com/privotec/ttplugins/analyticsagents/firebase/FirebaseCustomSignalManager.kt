/*
 * Records remote-config custom signals for the current session and reports them as one analytics
 * event when the app pauses. The manager registers itself with the app lifecycle manager when
 * constructed. Each setCustomSignal call sends one key/value pair to Firebase Remote Config and
 * also stores it in an in-memory map. On onPaused the map becomes a JSON event, which is logged
 * through the analytics service if one has been set, and the map is then cleared, so each event
 * covers only signals set since the previous pause.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log
import com.google.firebase.remoteconfig.CustomSignals
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.privotec.ttplugins.analytics.LocalUserPropertyManager
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import org.json.JSONObject

class FirebaseCustomSignalManager(serviceMap: TTPServiceManager.ServiceMap) : AppLifeCycleOptionalListener() {
    private val TAG = "FirebaseCustomSignalManager"
    /**
     * Keyed by signal name, so a repeated key keeps only its latest value and the pause event
     * reports one value per key.
     */
    private val currentSessionCustomSignals = HashMap<String, String>()
    private val appInfo :TTPAppInfo? = serviceMap.getService(TTPAppInfo::class.java)
    private val localStorage : TTPLocalStorage? = serviceMap.getService(TTPLocalStorage::class.java)
    /**
     * Null until setAnalyticsService is called; a pause before that still clears the collected
     * signals without logging them.
     */
    private var analytics :Analytics?=null

    init {
        val applicationLifecycleManager = serviceMap.getService(TTPAppLifeCycleMgr::class.java)
        applicationLifecycleManager.register(this)
    }

    private fun sendEventAndClearCustomSignals() {
        val event :JSONObject =  JSONObject()
        currentSessionCustomSignals.forEach { entry:Map.Entry<String,String> ->
            event.put(entry.key,entry.value)
        }
        analytics?.logEvent(4L, "signalsSetInSession", event, false, true);
        currentSessionCustomSignals.clear();
    }

    fun setAnalyticsService(analyticsService: Analytics) {
        this.analytics = analyticsService
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused :: $currentSessionCustomSignals")
        super.onPaused()
        sendEventAndClearCustomSignals()
    }

    fun setCustomSignal(key: String, value: String) {
        Log.d(TAG, "setting current session custom signal $key:$value")
        // Each call builds a CustomSignals holding only this one pair, so signals reach Firebase
        // one at a time.
        val customSignalsBuilder = CustomSignals.Builder()
        customSignalsBuilder.put(key, value)
        val customSignals: CustomSignals = customSignalsBuilder.build()
        FirebaseRemoteConfig.getInstance().setCustomSignals(customSignals)
        currentSessionCustomSignals[key] = value
    }

    fun setExistingUserPropertiesIfNeeded() {
        val ttpInitialCustomSignalsSentFlag = "ttpInitialCustomSignalsSent"
        localStorage?.let {
            // Runs only while the persisted flag is false; once it is stored as true, later calls
            // do nothing. Nothing happens either when localStorage is null.
            if (!it.getBoolean(ttpInitialCustomSignalsSentFlag, false)) {
                val context = appInfo!!.activity.applicationContext
                LocalUserPropertyManager.getInstance(context)
                    .allUserProperties
                        .forEach { entry:Map.Entry<String,String> ->
                            Log.d(TAG, "setting existing user property as custom signal ${entry.key}:${entry.value}")
                            setCustomSignal(entry.key, entry.value)
                        }
                // The flag is written only after every stored property has been replayed as a
                // signal.
                it.setBoolean(ttpInitialCustomSignalsSentFlag, true)
            }
        }
    }

}
