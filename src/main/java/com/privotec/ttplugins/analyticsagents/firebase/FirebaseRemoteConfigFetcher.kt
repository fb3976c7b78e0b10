/*
 * Fetches Firebase Remote Config, activates it and hands the resulting key/value set to a listener
 * as a JSONObject. startLoad picks the path: LOAD first applies fetch settings and fetches only if
 * they apply, while RELOAD and MIDSESSION go straight to loadConfig. loadConfig sets defaults from
 * a bundled JSON file and sends a pre-fetch snapshot. It then fetches and activates, reporting the
 * config, an error when fetch or activation fails, and the elapsed time in seconds. Each value is
 * typed by trying JSON, boolean, long, double and finally string.
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.Log
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import com.google.firebase.remoteconfig.get
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPFileUtils
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import org.json.JSONException
import org.json.JSONObject

class FirebaseRemoteConfigFetcher(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val appInfo: TTPAppInfo,
    private val listener: FirebaseRemoteConfigFetcherListener,
    private val hasMidSessionConfigEnabled: Boolean): Object() {

    companion object {
        private const val TAG = "FirebaseRemoteConfigFetcher"

        /** Minimum fetch interval before considering a refresh, in seconds.*/
        private const val MINIMUM_FETCH_INTERVAL_IN_SECONDS: Long = 600

        /** How long to wait before canceling the fetch due to timeout, in seconds. */
        private const val FETCH_TIMEOUT_IN_SECONDS: Long = 10

        /**
         * Returns an empty JSONObject when TTPAppInfo is not registered or getConfiguration yields
         * null, so callers never receive null.
         */
        fun getDefaultConfig(serviceMap: TTPServiceManager.ServiceMap): JSONObject {
            val ttpFileUtils = TTPFileUtils()
            val appInfo :TTPAppInfo? = serviceMap.getService(TTPAppInfo::class.java)
            appInfo?.let {
                return ttpFileUtils.getConfiguration("ttpGameConfig/keyvalue/defaults.json", appInfo) ?: JSONObject()
            }

            return JSONObject()
        }
    }

    private val firebaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Order matters: "true"/"false" (case ignored) become Boolean, "42" becomes 42L, "4.2" fails
     * asLong and becomes 4.2, and anything else stays a String. The text check keeps a value like
     * "1" out of the boolean branch so it ends up as 1L.
     */
    private fun asCorrectObject(value: FirebaseRemoteConfigValue): Any {
        val string = value.asString()
        try {
            // if the string is a json -> create JSONObject
            return JSONObject(string)
        } catch (e: Throwable) {
        }
        // get value as Boolean, Long, Double or String
        if (string.equals("true", true) ||
            string.equals("false", true))
        {
            try {
                return value.asBoolean()
            }catch (e: Throwable){
            }
        }
        try {
            return value.asLong()
        } catch (e: Throwable) {
        }
        try {
            return value.asDouble()
        } catch (e: Throwable) {
        }
        return value.asString()
    }

    private fun getFirebaseConfigAsJson() : JSONObject {
        val configJson = JSONObject()
        // Covers every key Firebase reports; keys holding only a static value map to null, and
        // org.json put with a null value removes the key, so they are left out.
        firebaseRemoteConfig.all.forEach { entry:Map.Entry<String,FirebaseRemoteConfigValue> ->
            val key = entry.key
            val value = getValueNotStatic(entry.key)
            configJson.put(key, value?.let { asCorrectObject(it) })
        }
        return configJson
    }

    private fun getValueNotStatic(key: String): FirebaseRemoteConfigValue? {
        val remoteConfigValue: FirebaseRemoteConfigValue = firebaseRemoteConfig[key]
        // A static source means the key has neither a default nor a fetched value.
        if (remoteConfigValue.source == FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return null
        }
        return remoteConfigValue
    }

    private fun loadConfig(reason: FirebaseRemoteConfigFetchReason) {
        Log.d(TAG, "loadConfig::")
        // Defaults are requested before the snapshot is taken, but setDefaultsAsync is not awaited
        // here.
        setDefaultConfig()

        listener.configPreFetch(getFirebaseConfigAsJson())
        val requestStart = TTPUtils.nowInMillis()
        TTPBreadCrumbs.writeBreadCrumb("remoteConfigStartDownload:")
        Stopwatch.getStopwatchInstance().start("RCFetch")
        Stopwatch.getStopwatchInstance().start("RCTotal")
        firebaseRemoteConfig.fetch().addOnCompleteListener { task ->
            synchronized(this) {
                if (task.isSuccessful) {
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    firebaseRemoteConfig.activate().addOnCompleteListener { it ->
                        Stopwatch.getStopwatchInstance().stop("RCFetch")
                        Log.d(TAG, "loadConfig:: remote config activated.")
                        TTPBreadCrumbs.writeBreadCrumb(if (it.isSuccessful) "remoteConfigDownloaded" else "remoteConfigActivationFailed")
                        sendConfigToListener(reason, if (it.isSuccessful) null else Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                        val requestEnd = TTPUtils.nowInMillis()
                        val waitTimeMS = requestEnd - requestStart
                        // Example: 2350 ms of waiting becomes 2.35 seconds.
                        val waitTimeSeconds: Double = waitTimeMS.toDouble() / 1000
                        listener.onConfigFetchFinished(waitTimeSeconds, it.isSuccessful, null)
                    }
                } else {
                    TTPBreadCrumbs.writeBreadCrumb("remoteConfigFetchFailed")
                    // On fetch failure the listener still receives the currently active values,
                    // tagged with the error.
                    sendConfigToListener(reason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)

                    val requestEnd = TTPUtils.nowInMillis()
                    val waitTimeMS = requestEnd - requestStart
                    val waitTimeSeconds = waitTimeMS.toDouble() / 1000
                    listener.onConfigFetchFinished(waitTimeSeconds, false, task.exception)
                }
            }
        }
    }

    private fun sendConfigToListener(reason: FirebaseRemoteConfigFetchReason, error: Analytics.RemoteConfigError?) {
        listener.onConfigUpdate(getFirebaseConfigAsJson(), reason, error)
    }

    private fun setConfigSettings(callback: (Boolean) -> Unit) {
        // Zero lets every fetch go to the server; otherwise Firebase may serve values fetched
        // within the last 600 seconds.
        val minimumFetchInterval = if (TTPUtils.isDebugMode() || hasMidSessionConfigEnabled) 0L else MINIMUM_FETCH_INTERVAL_IN_SECONDS
        Log.w(TAG, "setConfigSettings:: firebase minimum fetch interval set to $minimumFetchInterval; debugMode: ${TTPUtils.isDebugMode()}; midSession: $hasMidSessionConfigEnabled")
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(minimumFetchInterval)
            .setFetchTimeoutInSeconds(FETCH_TIMEOUT_IN_SECONDS)
            .build()
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings).addOnCompleteListener {
            callback(it.isSuccessful)
        }
    }

    private fun setDefaultConfig() {
        val defaultMap = getDefaultConfig(serviceMap)
        // Starts empty so that a JSONException during conversion still sets an empty defaults map
        // instead of aborting the load.
        var keyValueMap: Map<String, Any> = java.util.LinkedHashMap()
        try {
            keyValueMap = TTPUtils.jsonKeyValueToMap(defaultMap)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        firebaseRemoteConfig.setDefaultsAsync(keyValueMap)
    }

    fun startLoad(reason: FirebaseRemoteConfigFetchReason) {
        when (reason) {
            FirebaseRemoteConfigFetchReason.LOAD -> {
                Log.d(TAG, "startLoad:: normal config load")
                // If the settings fail, the listener gets the current config with an error and no
                // fetch runs; onConfigFetchFinished is not called on this path.
                setConfigSettings { success ->
                    if (success) loadConfig(reason) else {
                        sendConfigToListener(reason, Analytics.RemoteConfigError.RC_FETCH_ACTIVATION)
                    }
                } }
            // RELOAD and MIDSESSION skip setConfigSettings and fetch with whatever settings are
            // already applied.
            FirebaseRemoteConfigFetchReason.RELOAD -> {
                Log.d(TAG, "startLoad:: force reload (new session on resume).")
                loadConfig(reason)
            }
            FirebaseRemoteConfigFetchReason.MIDSESSION -> {
                Log.d(TAG, "startLoad:: mid-session load")
                loadConfig(reason)
            }
        }
    }
}
