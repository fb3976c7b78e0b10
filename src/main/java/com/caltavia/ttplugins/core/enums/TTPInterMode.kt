package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

/**
 * How the interstitial ads are cached, as the remote or build config chooses.
 */
sealed class TTPInterMode {
    object Disabled : TTPInterMode()

    data class SingleCaching(val key: String) : TTPInterMode()

    data class Waterfall(val waterfallArray: List<String>) : TTPInterMode()

    data class PreloadCaching(val numOfAds: Int, val key: String) : TTPInterMode()

    data class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, val key: String) : TTPInterMode()

    data class Dynamic(val algorithmPath: String, val key: String) : TTPInterMode()
}
