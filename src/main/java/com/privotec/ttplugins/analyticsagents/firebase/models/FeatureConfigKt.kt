/*
 * Reads a list of FeatureConfig as one merged parameter map. Each config's json is folded into a
 * fresh object, so configs later in the list overwrite earlier keys.
 */
@file:JvmName("FeatureConfigKt")

package com.privotec.ttplugins.analyticsagents.firebase.models

import org.json.JSONObject

/**
 * Mutates and returns the receiver; a null argument leaves it unchanged.
 */
fun JSONObject.combine(with: JSONObject?): JSONObject = apply {
    with?.keys()?.forEach { key: String ->
        put(key, with.get(key))
    }
}

// Merges the parameters of all configs into a new object; later configs override earlier keys
fun List<FeatureConfig>.combinedJson(): JSONObject = map { it.json }
    .filterNotNull()
    .fold(JSONObject()) { acc: JSONObject, jsonObject: JSONObject ->
        acc.combine(jsonObject)
    }
    .takeIf { it.length() > 0 } ?: JSONObject()

fun List<FeatureConfig>.containsCombined(key: String): Boolean = combinedJson().has(key)

fun List<FeatureConfig>.getFromCombined(key: String): Any? = combinedJson().opt(key)

fun List<FeatureConfig>.getCombinedKeys(): List<String> = combinedJson().keys().asSequence().toList()
