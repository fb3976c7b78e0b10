/*
 * Turns the rewarded-ads build configuration and later remote config updates into one current
 * TTPRvMode, together with the AdMob key and waterfall list it uses. The constructor reads the
 * build configuration and, when it holds an AdMob key, picks the build default mode. Each
 * handleRemoteConfigUpdate call then re-resolves the key, the disabled state and the mode from the
 * remote JSON. When remote data is missing or inconsistent, it falls back to the build defaults
 * through applyDefaultMode. State kept between calls (session number, disabled flags, the CloudX
 * decision and the preload fallback) makes each result depend on the order and session of earlier
 * updates.
 */
package com.caltavia.ttplugins.rewardedads

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPRvMode
import java.io.File
import org.json.JSONObject

/**
 * Not thread-safe by construction: every field is a plain var, so concurrent calls to
 * handleRemoteConfigUpdate would race on rvMode and the flags.
 */
internal class RewardedAdsConfigParser(serviceMap: TTPServiceManager.ServiceMap) {

    companion object {
        val LOG_TAG: String = RewardedAdsConfigParser::class.java.simpleName
        private const val REWARDED_ADS_KEY = "rewardedAds"
        private const val ADDITIONAL_CONFIG_KEY = "additionalConfig"
        private const val RV_MODE_KEY = "rvMode"
        private const val WATERFALL_MODE = "waterfall"
        private const val PRELOAD_CACHING_MODE = "preloadCaching"
        private const val FLOOR_ADJUSTED_MODE = "floorAdjusted"
        private const val DYNAMIC_MODE = "dynamic"
        private const val WATERFALL_ARRAY_KEY = "rewardedAdsWaterfall"
        private const val PRELOAD_NUM_OF_ADS_KEY = "admobRvPreloadNumOfAds"
        private const val DYNAMIC_FLOOR_JS_FILE = "fileConfig_dynamicFloor_rv.js"
        private const val AD_UNIT_ECPM_MAP_KEY = "adUnitEcpmMapRv"
        /**
         * Group 1 captures the quoted mode text, for example `const mode = 'dynamic';` yields
         * "dynamic". Because extractJsMode only passes the first line, a declaration on any later
         * line yields null.
         */
        private val MODE_REGEX = Regex("""const\s+mode\s*=\s*["']([^"']+)["']""")
        private const val CLOUDX_KEY = "cloudX"

        /**
         * Re-reads the AdMob key from the build configuration.
         */
        private fun RewardedAdsConfigParser.refreshAdMobKey() {
            // The key falls back to an empty string here, which handleRemoteConfigUpdate treats
            // the same as "disable".
            adMobKey = configuration.optString("rewardedAdsAdMobKey", "")
        }

        /**
         * Reads the top-level `const mode = "..."` declaration from a dynamic floor JS file.
         *
         * The mode must be declared as the very first line of the file, e.g.
         *     const mode = "dynamic";
         * Single quotes are also accepted. Returns the mode string, or `null` if the file is
         * missing/unreadable or the declaration is not found on the first line (the caller then
         * falls back to the build configuration instead of trusting the file).
         */
        private fun extractJsMode(path: String): String? {
            return try {
                File(path).bufferedReader().use { reader ->
                    val firstLine = reader.readLine() ?: return null
                    MODE_REGEX.find(firstLine)?.groupValues?.get(1)
                }
            } catch (e: Exception) {
                // Any read error, such as a missing file, is logged and mapped to null, and
                // callers treat null as a mode mismatch.
                Log.d(LOG_TAG, "extractJsMode: failed to read js file '$path': ${e.message}")
                null
            }
        }

        /**
         * Returns null when the key is missing, the value is not an array, or every entry is
         * null or empty. Callers can treat null as "no usable waterfall", so an empty list is never
         * returned.
         */
        private fun getWaterfall(config: JSONObject): ArrayList<String>? {
            if (!config.has(WATERFALL_ARRAY_KEY)) {
                Log.d(LOG_TAG, "getWaterfall: waterfallArray is not present")
                return null
            }
            val rvAdsWaterfall = config.optJSONArray(WATERFALL_ARRAY_KEY)
            rvAdsWaterfall?.let { waterfallArray ->
                val result = ArrayList<String>()
                for (i in 0 until waterfallArray.length()) {
                    // The isNull check drops JSON null entries and the isNotEmpty check drops
                    // empty strings, so ["a", null, "", "b"] becomes [a, b].
                    waterfallArray.optString(i, null)?.takeIf { it.isNotEmpty() && !waterfallArray.isNull(i) }?.let {
                        result.add(it)
                    }
                }
                Log.d(
                    "TTPRewardedAdsServiceImpl",
                    "getWaterfall: waterfallArray = ${result.joinToString(",")}"
                )
                return if (result.isEmpty()) null else result
            } ?: return null
        }
    }


    /**
     * Holds the build-time rewardedAds section, which is the fallback source for the key and the
     * default mode on every update.
     */
    private val configuration =
        (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration(
            REWARDED_ADS_KEY
        )

    private val sessionMgr = serviceMap.getService(TTPSessionMgr::class.java) as TTPSessionMgr
    /**
     * Starts at -1 so that the first remote update is treated as a new session, provided the
     * session manager never reports -1.
     */
    private var sessionNumber: Long = -1

    // mutable fields
    private var disabled = false
    /**
     * Once set by a dynamic-mode disable, every later update returns right after the CloudX step,
     * and no method here clears it.
     */
    private var permanentlyDisabled = false
    private var adMobKey = ""
    private var rvMode: TTPRvMode = TTPRvMode.Disabled("")
    private var waterfallArray: List<String> = emptyList()

    /**
     * Latches to true the first time preload caching is requested while CloudX is on, and no
     * method here resets it.
     */
    private var preloadFallback = false
    private var cloudXInitialized = false
    /**
     * Stays null until the first remote update, and also when that update lacks disableCloudX.
     * While null, the build-time cloudX flag decides.
     */
    private var cloudXDisabled: Boolean? = null
    private val cloudXConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration)
        .getConfiguration(ADDITIONAL_CONFIG_KEY).optJSONObject(CLOUDX_KEY) ?: JSONObject()

    /**
     * Property initializers run in declaration order, so configuration and cloudXConfig are
     * already set when this block calls applyDefaultMode.
     */
    init {

        val configAdMobKey = configuration.optString("rewardedAdsAdMobKey", "")

        // With no build key, rvMode stays Disabled("") and adMobKey stays empty until a remote
        // update supplies a key.
        if (configAdMobKey.isNotEmpty()) {
            adMobKey = configAdMobKey
            rvMode = TTPRvMode.SingleCaching(adMobKey)
            waterfallArray = emptyList()

        }

        if (rvMode is TTPRvMode.SingleCaching) {
            this.applyDefaultMode()
        }

    }

    /**
     * Must be called for each remote config refresh. A null config means no remote data is
     * available and still runs the fallback logic.
     */
    internal fun handleRemoteConfigUpdate(config: JSONObject?) {
        // resolve cloudX once, the first time the remote config is parsed
        if (!cloudXInitialized) {
            cloudXInitialized = true
            // Captured only on the first call, even if that config is null, so a disableCloudX
            // value sent in later updates is ignored.
            cloudXDisabled = config?.let {
                if (it.has("disableCloudX")) it.optBoolean("disableCloudX", true) else null
            }
        }

        if (permanentlyDisabled) {
            return
        }

        if (rvMode is TTPRvMode.Dynamic) {
            // in dynamic mode only a disabling update is applied; it disables rewarded ads for good
            val disableAds = config?.optBoolean("disableAds", false) ?: false
            // When the remote config omits the key, the current key is checked instead. A remote
            // key of "disable" or "" therefore still turns ads off.
            val rawAdMobKey = if (config?.has("rewardedAdsAdMobKey") == true) {
                config.optString("rewardedAdsAdMobKey", adMobKey)
            } else {
                adMobKey
            }
            // A non-disabling update in dynamic mode falls through to the end of the method, so
            // the mode, key and waterfall are left unchanged.
            if (disableAds || rawAdMobKey == "disable" || rawAdMobKey.isEmpty()) {
                Log.d(LOG_TAG, "onRemoteConfigUpdate: dynamic -> permanently disabled")
                rvMode = TTPRvMode.Disabled(adMobKey)
                permanentlyDisabled = true
                return
            }
        } else {

            if (config != null) {
                if (config.has("rewardedAdsAdMobKey")) {
                    adMobKey = config.optString("rewardedAdsAdMobKey", adMobKey)
                } else {
                    adMobKey = configuration.optString("rewardedAdsAdMobKey", "")
                }
            } else {
                // no config at all - fall back to whatever the build configuration has now
                refreshAdMobKey()
            }
            // "disable" or an empty key turns rewarded ads off
            val isDisabled = adMobKey == "disable" || adMobKey.isEmpty()
            // disableAds from the remote config turns them off as well
            val adsDisabled = config?.optBoolean("disableAds", false) ?: false
            // This check runs before the session check, so a disabling update takes effect even in
            // the middle of a session.
            if (isDisabled || adsDisabled) {
                rvMode = TTPRvMode.Disabled(adMobKey)
                // Once set, later "dynamic" requests are ignored, although other modes can still
                // re-enable ads.
                disabled = true
                waterfallArray = emptyList()
                return
            }

            val currentSessionNumber = sessionMgr.sessionNumber
            val isNewSession = currentSessionNumber != sessionNumber
            sessionNumber = currentSessionNumber
            Log.d(LOG_TAG, "onRemoteConfigUpdate: isNewSession=$isNewSession, sessionNumber=$currentSessionNumber")
            // Within one session, a switch into or out of floorAdjusted is refused. For example, a
            // current FloorAdjusted with incoming "waterfall" keeps FloorAdjusted until the
            // session number changes.
            if (!isNewSession) {
                val isFloorAdjusted = config?.optString(RV_MODE_KEY) == FLOOR_ADJUSTED_MODE
                val isCurrentlyFloorAdjusted = rvMode is TTPRvMode.FloorAdjusted
                if (isFloorAdjusted || isCurrentlyFloorAdjusted) {
                    Log.d(LOG_TAG, "onRemoteConfigUpdate: mid-session, FloorAdjusted involved (currentIsFloorAdjusted=$isCurrentlyFloorAdjusted, incomingIsFloorAdjusted=$isFloorAdjusted), keeping current mode = ${describeMode()}")
                    return
                }
            }

            // A null config or one without rvMode goes to applyDefaultMode via the elvis run
            // block.
            config?.takeIf { it.has(RV_MODE_KEY) }?.let { it ->

                val configRvMode = it.optString(RV_MODE_KEY)
                if (configRvMode == WATERFALL_MODE) {

                    (getWaterfall(it) ?: if (configuration.optString(RV_MODE_KEY) == WATERFALL_MODE) {
                        getWaterfall(configuration)
                    } else {
                        null
                    })?.takeIf { it.isNotEmpty() }
                        ?.let { w: ArrayList<String> ->
                            Log.d(
                                "TTPRewardedAdsServiceImpl",
                                "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall"
                            )
                            Log.d(
                                LOG_TAG,
                                "onRemoteConfigUpdate: waterfallArray = ${w.joinToString(",")}"
                            )
                            rvMode = TTPRvMode.Waterfall(w, adMobKey)
                            waterfallArray = w
                            return
                        } ?: run {
                        rvMode = TTPRvMode.SingleCaching(adMobKey)
                        waterfallArray = emptyList()
                        return
                    }
                } else if (configRvMode == FLOOR_ADJUSTED_MODE) {
                    val jsPath = it.optString(DYNAMIC_FLOOR_JS_FILE)
                    val adUnitsMap = it.optJSONObject(AD_UNIT_ECPM_MAP_KEY)
                    // Floor adjustment needs a non-empty JS path, a non-empty ad-unit eCPM map,
                    // and a JS file whose first line declares "floorAdjusted".
                    if (!jsPath.isNullOrEmpty() && adUnitsMap != null && adUnitsMap.length() != 0) {
                        val mode = extractJsMode(jsPath)
                        // This check also matches a null mode from an unreadable file, so a
                        // missing file is reported as a non-fatal mismatch and the build default
                        // is used.
                        if (mode != FLOOR_ADJUSTED_MODE) {
                            Log.d(LOG_TAG, "onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$mode, remote=$FLOOR_ADJUSTED_MODE), falling back to build config")
                            TTPBreadCrumbs.reportNonFatalException(
                                Throwable("TTPRewardedAdsConfigParser::onRemoteConfigUpdate: floor adjusted js mode mismatch (file=$mode, remote=$FLOOR_ADJUSTED_MODE)"))
                            applyDefaultMode()
                            return
                        }
                        rvMode = TTPRvMode.FloorAdjusted(jsPath, adUnitsMap, adMobKey)
                        return
                    } else {
                        Log.d(LOG_TAG, "onRemoteConfigUpdate: floor adjusted parameters are missing or invalid, falling back to other modes")
                        applyDefaultMode()
                        return
                    }
                } else if (configRvMode == DYNAMIC_MODE) {
                    // Reached only when the current mode is not Dynamic, because Dynamic is
                    // handled by the earlier branch.
                    if (disabled) {
                        Log.d(LOG_TAG, "onRemoteConfigUpdate: dynamic ignored, currently disabled")
                        return
                    }
                    val jsPath = it.optString(DYNAMIC_FLOOR_JS_FILE)
                    if (!jsPath.isNullOrEmpty()) {
                        val mode = extractJsMode(jsPath)
                        if (mode != DYNAMIC_MODE) {
                            Log.d(LOG_TAG, "onRemoteConfigUpdate: dynamic js mode mismatch (file=$mode, remote=$DYNAMIC_MODE), falling back to build config")
                            TTPBreadCrumbs.reportNonFatalException(
                                Throwable("TTPRewardedAdsConfigParser::onRemoteConfigUpdate: dynamic js mode mismatch (file=$mode, remote=$DYNAMIC_MODE)"))
                            applyDefaultMode()
                            return
                        }
                        // From here on, updates take the dynamic branch, which can only disable
                        // ads permanently or leave the mode unchanged.
                        rvMode = TTPRvMode.Dynamic(jsPath, adMobKey)
                        return
                    } else {
                        Log.d(LOG_TAG, "onRemoteConfigUpdate: dynamic parameters are missing or invalid, falling back to other modes")
                        applyDefaultMode()
                        return
                    }
                } else if (configRvMode == PRELOAD_CACHING_MODE) {
                    val numOfAds = it.optInt(PRELOAD_NUM_OF_ADS_KEY, 3)
                    // Clamps to the range 1..5, with a default of 3 when the key is absent: 0
                    // becomes 1, 8 becomes 5 and 3 stays 3.
                    val safeNumOfAds = if (numOfAds <= 0) 1 else if (numOfAds > 5) 5 else numOfAds
                    rvMode = resolvePreloadCachingMode(safeNumOfAds)
                    waterfallArray = emptyList()
                    return
                } else {
                    // Any unrecognised rvMode string selects single caching with the current key.
                    rvMode = TTPRvMode.SingleCaching(adMobKey)
                    waterfallArray = emptyList()
                    return
                }

            } ?: run {
                applyDefaultMode()
                return
            }
        }
    }

    private fun describeMode(): String {
        // This when has no else branch, so it compiles only while it covers every TTPRvMode case;
        // a new mode needs a case here.
        return when (val mode = rvMode) {
            is TTPRvMode.Disabled -> "disabled"
            is TTPRvMode.SingleCaching -> "singleCaching with key: ${mode.key}"
            is TTPRvMode.Waterfall -> "waterfall with: ${mode.waterfallArray}"
            is TTPRvMode.PreloadCaching -> "preloadCaching with key: ${mode.key} and numOfAds: ${mode.numOfAds}"
            is TTPRvMode.FloorAdjusted -> "floorAdjusted with path = ${mode.algorithmPath}, adUnitsMap = ${mode.adUnitIds}"
            is TTPRvMode.Dynamic -> "dynamic with path = ${mode.algorithmPath}"
        }
    }

    /**
     * Uses the build-time rvMode and keeps the current adMobKey. Any branch that yields null ends
     * in SingleCaching.
     */
    private fun applyDefaultMode() {
        val defaultRvMode = configuration.optString(RV_MODE_KEY)
        rvMode = (if (defaultRvMode == WATERFALL_MODE) {
            // A build waterfall with no usable entries yields null, which results in
            // SingleCaching.
            getWaterfall(configuration)?.let { wa ->
                waterfallArray = wa
                TTPRvMode.Waterfall(waterfallArray, adMobKey)
            }
        } else if (defaultRvMode == PRELOAD_CACHING_MODE) {
            (if (configuration.optString(RV_MODE_KEY) == PRELOAD_CACHING_MODE) {
                configuration.optInt(PRELOAD_NUM_OF_ADS_KEY, 3).let {
                    if (it <= 0) 1 else if (it > 5) 5 else it
                }
            } else {
                null
            })?.let {
                waterfallArray = emptyList()
                resolvePreloadCachingMode(it)
            }
        } else {
            waterfallArray = emptyList()
            null
        })
            ?: TTPRvMode.SingleCaching(adMobKey)
    }

    private fun resolvePreloadCachingMode(numOfAds: Int): TTPRvMode {
        // preloadCaching is not used while CloudX is enabled - drop to singleCaching for the rest of the session
        if (!preloadFallback) {
            // A remote disableCloudX wins; otherwise the build cloudX flag is used. A missing flag
            // counts as disabled, so for example remote disableCloudX=false makes cloudXOn true.
            val cloudXOn = cloudXDisabled?.not() ?: (!cloudXConfig.optBoolean("disableCloudX", true))
            if (cloudXOn) {
                Log.d(
                    LOG_TAG,
                    "resolvePreloadCachingMode: preloadCaching requested while CloudX is enabled - misconfiguration, dropping to singleCaching for this session"
                )
                preloadFallback = true
            }
        }
        // After the latch, each later preload request in this instance returns SingleCaching with
        // the current key.
        return if (preloadFallback) TTPRvMode.SingleCaching(adMobKey) else TTPRvMode.PreloadCaching(
            numOfAds,
            adMobKey
        )
    }
}
