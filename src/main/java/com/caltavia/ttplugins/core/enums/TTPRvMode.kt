package com.caltavia.ttplugins.core.enums

import org.json.JSONObject

/**
 * How the rewarded ads are cached, as the remote or build config chooses.
 */
sealed class TTPRvMode {
    data class Disabled(val key: String) : TTPRvMode()

    data class SingleCaching(val key: String) : TTPRvMode()

    data class Waterfall(val waterfallArray: List<String>, val key: String) : TTPRvMode()

    data class PreloadCaching(val numOfAds: Int, val key: String) : TTPRvMode()

    data class FloorAdjusted(val algorithmPath: String, val adUnitIds: JSONObject, val key: String) : TTPRvMode()

    data class Dynamic(val algorithmPath: String, val key: String) : TTPRvMode()
}
