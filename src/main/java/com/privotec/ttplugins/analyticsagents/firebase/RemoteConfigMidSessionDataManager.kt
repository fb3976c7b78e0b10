/*
 * Narrows a newly fetched remote config to the keys allowed to change mid-session, then passes it
 * to the parent data manager's parser. Keys starting with CONFIG_KEY_FILES pass only if they
 * appear in the list given to setMidSessionKeys. Keys starting with CONFIG_KEY_CLIK always pass,
 * and every other key is dropped. Event metadata is narrowed in the same way, except that CLIK
 * entries are included only after setClikMidSessionConfigEnabled(true).
 */
package com.privotec.ttplugins.analyticsagents.firebase

import android.util.ArraySet
import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.TTPILocalStorage
import com.privotec.ttplugins.ttpcore.stopwatch.Stopwatch
import org.json.JSONObject

class RemoteConfigMidSessionDataManager(appInfo: TTPAppInfo,
                                        localStorage: TTPILocalStorage,
                                        serviceMap: TTPServiceManager.ServiceMap
) : RemoteConfigDataManager(appInfo, localStorage, serviceMap) {

    private val TAG = "RemoteConfigMidSessionDataManager"
    /**
     * Holds exact key names, not prefixes; setMidSessionKeys replaces the whole set, and while it
     * is empty no files key gets through.
     */
    private val midSessionKeysList = ArraySet<String>()
    private var clikMidSessionConfigEnabled = false

    private fun filterConfig(original: JSONObject): JSONObject {
        Log.d(TAG, "filterConfig:: original result: $original")

        val filteredResult = JSONObject()

        original.keys().forEach { key: String ->
            when {
                key.startsWith(CONFIG_KEY_FILES) -> {
                    // A files key must match a list entry exactly: with the list {A}, a key "A" is
                    // kept while "A2" is dropped.
                    if (midSessionKeysList.contains(key)) {
                        filteredResult.put(key, original.get(key))
                    }
                }
                key.startsWith(CONFIG_KEY_CLIK) -> filteredResult.put(key, original.get(key))
            }
        }
        Log.d(TAG, "filterConfig:: filtered result: $filteredResult")
        return filteredResult
    }

    override fun getMetadataParamsForEvent(): MutableMap<String, String> {
        val metadataParams = mutableMapOf<String, String>()
        val originalMetadata = super.getMetadataParamsForEvent()
        midSessionKeysList.forEach {
            if (originalMetadata.containsKey(it)) {
                // Listed keys missing from the parent's metadata are skipped; the empty-string
                // fallback only covers a null value.
                metadataParams[it] = originalMetadata[it] ?: ""
            }
        }
        if (clikMidSessionConfigEnabled) {
            originalMetadata.forEach { (key, value) ->
                if (key.startsWith(CONFIG_KEY_CLIK)) {
                    metadataParams[key] = value
                }
            }
        }
        return metadataParams
    }

    override fun getTAG(): String = TAG

    override fun manageNewConfig(newConfig: JSONObject, newConfigReady: (Analytics.RemoteConfigError?) -> Unit) {
        Log.d(TAG, "manageNewConfig:: newConfig: $newConfig")
        Stopwatch.getStopwatchInstance().start("RCParseDownload")
        // Only the filtered config reaches the parser, so dropped keys keep their current values.
        loadAndParseConfig(filterConfig(newConfig), false, newConfigReady)
    }

    fun setMidSessionKeys(newKeys: List<String>?) {
        // Passing null clears the list, so no files key is accepted mid-session.
        midSessionKeysList.clear()
        newKeys?.let {
            midSessionKeysList.addAll(it)
        }
    }

    fun setClikMidSessionConfigEnabled(enabled: Boolean) {
        clikMidSessionConfigEnabled = enabled
    }
}
