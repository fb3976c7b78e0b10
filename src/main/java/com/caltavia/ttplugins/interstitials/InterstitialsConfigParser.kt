package com.caltavia.ttplugins.interstitials

import android.util.Log
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.TTPSessionMgr
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPInterMode
import org.json.JSONObject
import java.io.File

/**
 * Interprets remote config and produces an [TTPInterMode]. Holds the
 * "permanently disabled" / "dynamic disabled" state across config refreshes.
 */
internal class InterstitialsConfigParser(serviceMap: TTPServiceManager.ServiceMap) {
    /**
     * Both sections are read once at construction. Later changes to the stored configuration are
     * not seen here.
     */
    private val config: JSONObject =
        (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration)
            .getConfiguration(CONFIG_SECTION_NAME)
    /**
     * A missing cloudX object becomes an empty one, so disableCloudX then defaults to true.
     */
    private val additionalConfig: JSONObject =
        (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration)
            .getConfiguration(ADDITIONAL_CONFIG_NAME)
            .optJSONObject(CLOUD_X_KEY) ?: JSONObject()
    private val sessionMgr: TTPSessionMgr = serviceMap.getService(TTPSessionMgr::class.java)

    /**
     * The mode is Disabled until the build config key or an update sets it.
     */
    var mode: TTPInterMode = TTPInterMode.Disabled
        private set

    /** AdMob unit ID resolved from the build config or the remote config. */
    var adMobKey: String = ""
        private set

    /** Ordered waterfall unit IDs, populated only when mode is `Waterfall`. */
    var waterfallList: List<String> = emptyList()
        private set

    // Session number seen on the last enabled update; used to detect a new session.
    private var lastSessionNumber: Long = -1L

    // Set once dynamic mode gets disabled; no later update is processed.
    private var permanentlyDisabled: Boolean = false

    // Set when ads or the AdMob key are disabled; later `interMode=dynamic` updates are ignored.
    private var dynamicDisabled: Boolean = false

    // Run-long CloudX gate, read once from the first remote config update.
    // `true` = CloudX disabled (preloadCaching allowed), `false` = CloudX enabled
    // (preloadCaching disallowed). `null` means the first update didn't carry the
    // key — the additional config's `disableCloudX` value is used instead.
    private var disableCloudX: Boolean? = null
    private var cloudXChecked = false

    // Once set, every later preloadCaching request resolves to singleCaching.
    private var preloadCachingDowngraded: Boolean = false

    /**
     * The mode stays Disabled unless the build config carries a non-empty key. Only then is the
     * build config's interMode applied, before any remote update, so disableCloudX is still null
     * and preloadCaching checks the additional config.
     */
    init {
        val configAdmobKey = config.optString(INTERSTITIALS_ADMOB_KEY, "")
        if (configAdmobKey.isNotEmpty()) {
            adMobKey = configAdmobKey
            mode = TTPInterMode.SingleCaching(adMobKey)
            waterfallList = emptyList()
        }
        if (mode is TTPInterMode.SingleCaching) {
            resolveModeFromConfig()
        }
    }

    /**
     * Called on every remote config refresh. In dynamic mode an update can only
     * disable it for good. Otherwise the mode is re-resolved, except mid-session
     * when floorAdjusted is involved on either side.
     */
    fun onRemoteConfigUpdate(remoteConfig: JSONObject?) {
        // CloudX state is read once, from the first remote config update, and kept for the run.
        if (!cloudXChecked) {
            cloudXChecked = true
            // This runs before the permanentlyDisabled check, so even an ignored first update
            // fixes the CloudX value. A null first update, or one without the key, leaves it null
            // for the run. A value present but unreadable as a boolean counts as true.
            disableCloudX = remoteConfig?.takeIf { it.has(DISABLE_CLOUD_X_KEY) }
                ?.optBoolean(DISABLE_CLOUD_X_KEY, true)
        }
        // This is set only from dynamic mode. After that every update is ignored apart from the
        // one-time CloudX read above.
        if (permanentlyDisabled) {
            return
        }

        // Dynamic mode is latched: a later update may only disable it.
        if (mode is TTPInterMode.Dynamic) {
            val isAdDisabled = remoteConfig?.optBoolean(KEY_DISABLE_ADS, false) ?: false
            // An update without the key keeps the current key. An explicit "disable" or empty
            // value disables for the run.
            val incomingAdMobKey: String = if (remoteConfig != null && remoteConfig.has(INTERSTITIALS_ADMOB_KEY)) {
                remoteConfig.optString(
                    INTERSTITIALS_ADMOB_KEY,
                    adMobKey,
                )
            } else {
                adMobKey
            }
            val disabledByPermanently = incomingAdMobKey == "disable" || incomingAdMobKey.isEmpty()
            if (isAdDisabled || disabledByPermanently) {
                Log.d(TAG, "onRemoteConfigUpdate: dynamic -> permanently disabled")
                mode = TTPInterMode.Disabled
                permanentlyDisabled = true
            }
            return
        }

        if (remoteConfig != null) {
            if (remoteConfig.has(INTERSTITIALS_ADMOB_KEY)) {
                adMobKey =
                    remoteConfig.optString(INTERSTITIALS_ADMOB_KEY, adMobKey)
            } else {
                // A remote config without the key reverts to the build config key. An empty build
                // key then disables ads below.
                adMobKey =
                    config.optString(INTERSTITIALS_ADMOB_KEY, "")
            }
        } else {
            // The reload is only built here, never run: a null update keeps the current key.
            val reloadAdMobKey = { adMobKey = config.optString(INTERSTITIALS_ADMOB_KEY, "") }
        }
        // "disable" is the disabled sentinel for the unit-id key; an
        // empty ad unit id is also treated as disabled.
        val disabledByKey = adMobKey == "disable" || adMobKey.isEmpty()
        // A null update never counts as disableAds.
        val disableAds = remoteConfig?.optBoolean(KEY_DISABLE_ADS, false) ?: false

        if (!disabledByKey && !disableAds) {
            // lastSessionNumber starts at -1, so the first enabled update counts as a new session
            // unless sessionNumber is -1. Updates that disable ads never touch it, so they don't
            // affect new-session detection.
            val currentSessionNumber = sessionMgr.sessionNumber
            val isNewSession = currentSessionNumber != lastSessionNumber
            lastSessionNumber = currentSessionNumber
            Log.d(TAG, "onRemoteConfigUpdate: isNewSession=" + isNewSession + ", sessionNumber=" + currentSessionNumber)
            if (!isNewSession) {
                // Mid-session: keep the current mode when floorAdjusted is involved on
                // either side — the incoming remote config or the current mode. Any
                // other mode pair falls through and is re-resolved.
                val remoteMode: String? = remoteConfig?.optString(INTER_MODE_KEY)
                val floorAdjusted = remoteMode == FLOOR_ADJUSTED_MODE
                val isCurrentFloorAdjusted = mode is TTPInterMode.FloorAdjusted
                // Even a non-floorAdjusted request mid-session can't replace a current
                // FloorAdjusted mode. It only takes effect once the session number changes.
                if (floorAdjusted || isCurrentFloorAdjusted) {
                    Log.d(
                        TAG,
                        "onRemoteConfigUpdate: mid-session, FloorAdjusted involved (currentIsFloorAdjusted=" + isCurrentFloorAdjusted + ", incomingIsFloorAdjusted=" + floorAdjusted + "), keeping current mode = " + describeMode(),
                    )
                    return
                }
            }

            // A remote config without interMode defers entirely to the build config.
            if (remoteConfig != null && remoteConfig.has(INTER_MODE_KEY)) {
                val remoteInterMode = remoteConfig.optString(INTER_MODE_KEY)
                if (remoteInterMode == WATERFALL_MODE) {
                    // Remote waterfall first, then the build config's waterfall.
                    val waterfallArray = getWaterfall(remoteConfig)
                    if (waterfallArray != null && !waterfallArray.isEmpty()) {
                        Log.d(
                            "TTPInterstitialImpl",
                            "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall",
                        )
                        Log.d(
                            "TTPInterstitialImpl",
                            "onRemoteConfigUpdate: waterfallArray = " + waterfallArray.joinToString(
                                ",",
                            ),
                        )
                        // The remote waterfall takes priority over the build config waterfall.
                        mode = TTPInterMode.Waterfall(waterfallArray)
                        waterfallList = waterfallArray
                        return
                    }
                    // The build config waterfall is used only when the build config's own
                    // interMode is waterfall.
                    val configWaterfallArray = if (config.optString(INTER_MODE_KEY) == WATERFALL_MODE) {
                        getWaterfall(config)
                    } else {
                        null
                    }
                    if (configWaterfallArray != null && !configWaterfallArray.isEmpty()) {
                        Log.d(
                            "TTPInterstitialImpl",
                            "onRemoteConfigUpdate: onRemoteConfigUpdateHandleWaterfall",
                        )
                        Log.d(
                            "TTPInterstitialImpl",
                            "onRemoteConfigUpdate: waterfallArray = " + configWaterfallArray.joinToString(
                                ",",
                            ),
                        )
                        mode = TTPInterMode.Waterfall(configWaterfallArray)
                        waterfallList = configWaterfallArray
                        return
                    }

                    // Fall back to singleCaching with the current adMobKey.
                    mode = TTPInterMode.SingleCaching(adMobKey)
                    waterfallList = emptyList()
                    return
                } else if (remoteInterMode == FLOOR_ADJUSTED_MODE) {
                    // floorAdjusted requires both a JS config file path and an ad unit
                    // eCPM map. If either is missing/empty, fall back to the build config.
                    val parsedFloorAdjustedAlgo = remoteConfig.optString(JS_CONFIG_FILE_NAME)
                    val adUnitEcpmMap = remoteConfig.optJSONObject(AD_UNIT_ECPM_MAP_KEY)
                    // optString returns "" rather than null for a missing key. The value is used
                    // as a file path by extractJsMode.
                    if (parsedFloorAdjustedAlgo != null && !parsedFloorAdjustedAlgo.isEmpty() &&
                        adUnitEcpmMap != null && adUnitEcpmMap.length() != 0
                    ) {
                        // If the JS file does not declare the same mode, it is out of sync
                        // with the remote config — fall back to the build config.
                        val jsMode = extractJsMode(parsedFloorAdjustedAlgo)
                        // A null jsMode, from an unreadable file or no declaration, also counts as
                        // a mismatch.
                        if (jsMode != FLOOR_ADJUSTED_MODE) {
                            Log.d(
                                TAG,
                                "onRemoteConfigUpdate: floor adjusted js mode mismatch (file=" + jsMode + ", remote=" + FLOOR_ADJUSTED_MODE + "), falling back to build config",
                            )
                            TTPBreadCrumbs.reportNonFatalException(
                                Throwable(
                                    "TTPInterstitialsConfigParser::onRemoteConfigUpdate: floor adjusted js mode mismatch (file=" + jsMode + ", remote=" + FLOOR_ADJUSTED_MODE + ")",
                                ),
                            )
                            // Falling back to the build config may select waterfall,
                            // preloadCaching or singleCaching, depending on its interMode.
                            resolveModeFromConfig()
                            return
                        }
                        waterfallList = emptyList()
                        mode = TTPInterMode.FloorAdjusted(parsedFloorAdjustedAlgo, adUnitEcpmMap, adMobKey)
                        return
                    }
                    Log.d(
                        TAG,
                        "onRemoteConfigUpdate: floor adjusted parameters are missing or invalid, falling back to other modes",
                    )
                    resolveModeFromConfig()
                    return
                } else if (remoteInterMode == DYNAMIC_MODE) {
                    // Once dynamicDisabled is set, dynamic is never re-enabled for this run.
                    if (dynamicDisabled) {
                        Log.d(
                            TAG,
                            "onRemoteConfigUpdate: dynamic ignored, currently disabled",
                        )
                        return
                    }
                    val parsedDynamicAlgo = remoteConfig.optString(JS_CONFIG_FILE_NAME)
                    // A missing file key gives "", which falls back to the build config.
                    if (parsedDynamicAlgo != null && !parsedDynamicAlgo.isEmpty()) {
                        // If the JS file does not declare the same mode, it is out of sync
                        // with the remote config — fall back to the build config.
                        val jsMode = extractJsMode(parsedDynamicAlgo)
                        if (jsMode != DYNAMIC_MODE) {
                            Log.d(
                                TAG,
                                "onRemoteConfigUpdate: dynamic js mode mismatch (file=" + jsMode + ", remote=" + DYNAMIC_MODE + "), falling back to build config",
                            )
                            TTPBreadCrumbs.reportNonFatalException(
                                Throwable(
                                    "TTPInterstitialsConfigParser::onRemoteConfigUpdate: dynamic js mode mismatch (file=" + jsMode + ", remote=" + DYNAMIC_MODE + ")",
                                ),
                            )
                            resolveModeFromConfig()
                            return
                        }
                        waterfallList = emptyList()
                        mode = TTPInterMode.Dynamic(
                            parsedDynamicAlgo,
                            adMobKey,
                        )
                        return
                    } else {
                        Log.d(
                            TAG,
                            "onRemoteConfigUpdate: dynamic parameters are missing or invalid, falling back to other modes",
                        )
                        resolveModeFromConfig()
                        return
                    }
                } else if (remoteInterMode == PRELOAD_CACHING_MODE) {
                    // The count is clamped to 1..5 with a default of 3. For example, 0 becomes 1,
                    // 8 becomes 5 and a missing key gives 3.
                    var numOfAds: Int = remoteConfig.optInt(NUM_OF_ADS_KEY, 3)
                    if (numOfAds <= 0) {
                        numOfAds = 1
                    } else if (numOfAds > 5) {
                        numOfAds = 5
                    }
                    // The CloudX gate and the downgrade lock live in resolvePreloadCachingMode.
                    mode = resolvePreloadCachingMode(numOfAds)
                    waterfallList = emptyList()
                    return
                } else {
                    mode = TTPInterMode.SingleCaching(adMobKey)
                    waterfallList = emptyList()
                    return
                }
            } else {
                resolveModeFromConfig()
                return
            }
        }

        // This is reached when the key is "disable" or empty, or when disableAds is true. Only
        // dynamic is locked out afterwards; a later enabled update can still select any other
        // mode.
        mode = TTPInterMode.Disabled
        dynamicDisabled = true
        waterfallList = emptyList()
    }

    /** Human-readable mode description. */
    fun describeMode(): String {
        // The when is exhaustive over TTPInterMode, so a new mode type must add a branch here.
        return when (val currentMode = mode) {
            is TTPInterMode.Disabled -> "disabled"
            is TTPInterMode.SingleCaching -> "singleCaching with key: " + currentMode.key
            is TTPInterMode.Waterfall -> "waterfall with: " + currentMode.waterfallArray
            is TTPInterMode.PreloadCaching ->
                "preloadCaching with key: " + currentMode.key + " and numOfAds: " + currentMode.numOfAds

            is TTPInterMode.FloorAdjusted ->
                "floorAdjusted with path = " + currentMode.algorithmPath + ", adUnitsMap = " + currentMode.adUnitIds

            is TTPInterMode.Dynamic -> "dynamic with path = " + currentMode.algorithmPath
        }
    }

    /**
     * Resolves a `preloadCaching` request into the concrete [TTPInterMode] to use.
     * preloadCaching is not allowed while CloudX is enabled; once that is seen,
     * every later request resolves to `singleCaching`.
     */
    fun resolvePreloadCachingMode(numOfAds: Int): TTPInterMode {
        if (!preloadCachingDowngraded) {
            // CloudX is enabled when the run-long value says so, or, without one,
            // when the additional config does not disable it.
            val cloudxTurnedOn = disableCloudX?.not() ?: !additionalConfig.optBoolean(DISABLE_CLOUD_X_KEY, true)
            if (cloudxTurnedOn) {
                Log.d(
                    TAG,
                    "resolvePreloadCachingMode: preloadCaching requested while CloudX is enabled - misconfiguration, dropping to singleCaching for this session",
                )
                // This is latched for the life of this parser, not reset on a new session. Every
                // later preloadCaching request, remote or build config, yields singleCaching.
                preloadCachingDowngraded = true
            }
        }

        if (preloadCachingDowngraded) {
            return TTPInterMode.SingleCaching(adMobKey)
        }
        return TTPInterMode.PreloadCaching(numOfAds, adMobKey)
    }

    private fun resolveModeFromConfig() {
        // This local shadows the property. Only the assignment at the end writes this.mode.
        var mode: TTPInterMode? = null
        val applicableInterMode = config.optString(INTER_MODE_KEY)
        if (applicableInterMode == WATERFALL_MODE) {
            val waterfallArray = getWaterfall(config)
            // getWaterfall returns null for a missing, non-array or all-empty list. That case ends
            // in singleCaching through the fallback.
            if (waterfallArray != null) {
                mode = TTPInterMode.Waterfall(waterfallArray)
                waterfallList = waterfallArray
            } else {
                waterfallList = emptyList()
            }
        } else if (applicableInterMode == PRELOAD_CACHING_MODE) {
            // numOfAds is clamped to 1..5: at least one ad unit is cached.
            var numOfAds: Int? = null
            if (config.optString(INTER_MODE_KEY) == PRELOAD_CACHING_MODE) {
                var num: Int = config.optInt(NUM_OF_ADS_KEY, 3)
                // Same clamp as the remote path: -2 becomes 1, 9 becomes 5 and a missing key gives
                // 3.
                if (num <= 0) {
                    num = 1
                } else if (num > 5) {
                    num = 5
                }
                numOfAds = num
            }

            if (numOfAds != null) {
                // Build-config preloadCaching also goes through resolvePreloadCachingMode.
                waterfallList = emptyList()
                mode = resolvePreloadCachingMode(numOfAds)
            }
        } else {
            waterfallList = emptyList()
        }

        // Fallback: singleCaching with the current AdMob key.
        this.mode = mode ?: TTPInterMode.SingleCaching(adMobKey)
    }

    companion object {
        private val TAG: String = InterstitialsConfigParser::class.java.simpleName
        private const val CONFIG_SECTION_NAME = "interstitials" // title of the section for inter config
        private const val ADDITIONAL_CONFIG_NAME = "additionalConfig" // section that holds the CloudX config

        // region - remote config keys
        private const val INTER_MODE_KEY = "interMode" // waterfall, preloadCaching, floorAdjusted or dynamic
        private const val WATERFALL_MODE = "waterfall"
        private const val PRELOAD_CACHING_MODE = "preloadCaching"
        private const val FLOOR_ADJUSTED_MODE = "floorAdjusted"
        private const val DYNAMIC_MODE = "dynamic"
        const val WATERFALL_ARRAY_KEY = "interstitialWaterfall"
        const val NUM_OF_ADS_KEY = "admobInterPreloadNumOfAds"
        const val JS_CONFIG_FILE_NAME: String = "fileConfig_dynamicFloor_inter.js"
        const val AD_UNIT_ECPM_MAP_KEY: String = "adUnitEcpmMapInter"
        private val MODE_REGEX: Regex = Regex("""const\s+mode\s*=\s*["']([^"']+)["']""")

        // Reads the first line of the algorithm JS file and pulls out its mode
        // (e.g. `const mode = "floorAdjusted";` -> "floorAdjusted"). Returns null
        // if the file can't be read or declares no mode. Used to detect a
        // config/file mismatch before switching modes.
        private fun extractJsMode(filePath: String): String? {
            return try {
                val line = File(filePath).bufferedReader().use { reader ->
                    reader.readLine()
                } ?: return null
                // Single or double quotes are accepted. For example, `const mode = 'dynamic';`
                // gives "dynamic".
                MODE_REGEX.find(line)?.groupValues?.get(1)
            } catch (e: Exception) {
                Log.d(
                    TAG,
                    "extractJsMode: failed to read js file '" + filePath + "': " + e.message,
                )
                null
            }
        }
        // endregion

        const val KEY_DISABLE_ADS = "disableAds"
        const val INTERSTITIALS_ADMOB_KEY = "interstitialsAdMobKey"
        const val CLOUD_X_KEY = "cloudX"

        const val DISABLE_CLOUD_X_KEY: String = "disableCloudX"

        // MARK: - Waterfall Handling
        fun getWaterfall(remoteConfig: JSONObject): ArrayList<String>? {
            if (!remoteConfig.has(WATERFALL_ARRAY_KEY)) {
                Log.d(TAG, "getWaterfall: waterfallArray is not present")
                return null
            }
            // optJSONArray returns null when the value is not an array, so the list is treated as
            // absent.
            val waterfallJsonArray = remoteConfig.optJSONArray(WATERFALL_ARRAY_KEY) ?: return null
            val waterfallArray = ArrayList<String>()
            for (i in 0..<waterfallJsonArray.length()) {
                // JSON null entries are skipped and dropped along with empty strings. Numbers keep
                // their text. For example, ["a","",null,"b"] gives [a, b].
                val item = if (waterfallJsonArray.isNull(i)) null else waterfallJsonArray.optString(i, null)
                if (item != null && !item.isEmpty()) {
                    waterfallArray.add(item)
                }
            }
            Log.d(TAG, "getWaterfall: waterfallArray = " + waterfallArray.joinToString(","))
            // An empty result is reported as null, so callers never see an empty waterfall.
            if (waterfallArray.isEmpty()) {
                return null
            }
            return waterfallArray
        }
    }
}
