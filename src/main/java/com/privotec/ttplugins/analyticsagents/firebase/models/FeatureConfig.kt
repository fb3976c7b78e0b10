/*
 * Wraps one feature's remote config JSON. The constructor splits it into a metadata object and a
 * flat parameter map, built from a copy of "parameters" plus every other top-level key. Lookups,
 * keys and the json view all read that merged map. Experiment id, checksum and the sticky flag
 * read metadata instead.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.util.Log

import com.privotec.ttplugins.analyticsagents.firebase.RemoteConfigDataManager

import org.json.JSONObject

open class FeatureConfig(
    newConfig: JSONObject,
    val featureName: String,
) {
    private var data: JSONObject? = null
    var metadata: JSONObject? = null
        private set

    init {
        setConfig(newConfig)
    }

    private fun setConfig(newConfig: JSONObject) {
        Log.d(TAG, "setConfig: featureName: $featureName")
        // Stays null when "metadata" is missing or is not a JSON object, which makes the metadata
        // getters below return null or false.
        this.metadata = newConfig.optJSONObject(CONFIG_KEY_META_DATA)
        // A copy, so the merge below leaves the caller's "parameters" object as it was.
        this.data = newConfig.optJSONObject(PARAMETERS_KEY)?.let { JSONObject(it.toString()) }
        // With no "parameters" object the map starts empty, so top-level keys are still collected.
        if (this.data == null) {
            this.data = JSONObject()
        }

        // Any other top-level keys are merged into the parameters
        newConfig.keys().forEach { key ->
            if (key != CONFIG_KEY_META_DATA && key != PARAMETERS_KEY) {
                // put throws for non-finite numbers, so such a key is skipped without losing the
                // others. A top-level key also overrides a same-named parameter:
                // {"parameters":{"a":1},"a":2} gives a=2.
                kotlin.runCatching {
                    data?.put(key, newConfig.opt(key))
                }
            }
        }
    }

    fun contains(key: String?): Boolean {
        return data?.has(key) == true
    }

    fun get(key: String): Any? {
        return data?.opt(key)
    }

    fun getExperimentId(): String? {
        // optString yields an empty string when the key is absent, so null means only that there
        // is no metadata.
        return metadata?.optString("experiment_id")
    }

    fun getMD5Metadata(): String? {
        return metadata?.optString("md5checksum")
    }

    /**
     * True only when the flag is present and reads as true; a missing flag or a false value both
     * give false.
     */
    fun isSticky(): Boolean {
        return metadata?.has(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true &&
            metadata?.optBoolean(RemoteConfigDataManager.CONFIG_KEY_STICKY) == true
    }

    @get:JvmName("getJSON")
    val json: JSONObject?
        get() = data

    val keys: List<String>
        get() = data?.keys()?.asSequence()?.toList() ?: ArrayList()

    companion object {
        val TAG: String = "FeatureConfig"
        const val PARAMETERS_KEY: String = "parameters"
        val CONFIG_KEY_META_DATA = "metadata"
    }
}
