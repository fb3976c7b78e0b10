/*
 * Manages rewarded video ads for named locations, each mapped to an ad key, with one ad instance
 * cached for each key. A mode passed to setConfiguration sets the default key and waterfall, and
 * the rvLocations entry of additionalConfig can add more location keys. startCaching may first
 * request an Amazon ad once. It then drains keyQueue through cacheNextKey, caching one key at a
 * time, with each ad's caching callback moving on to the next key. After the first configuration,
 * later modes are held as pendingKey and pendingWaterfall and only take effect in
 * onDefaultLocationAdSpent. This manager is passed to every ad instance it creates as their
 * AdSpendListener.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.adsmanager.TTPFloorAdUnitChooser
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import java.util.concurrent.LinkedBlockingDeque
import org.json.JSONArray
import org.json.JSONObject

class TTPRewardedVideoManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener
) : TTPRewardedVideoManager, AdSpendListener {

    companion object {
        private val TAG = "TTPRewardedVideoManagerImpl"
        private val AMAZON_REWARDED_VIDEO_SLOT_ID_KEY = "amazonRewardedVideoSlotId"
        private const val ENABLE_RV_LOCATIONS = "enableRvLocations"
    }

    /**
     * Ad unit list for the default location. When it is non-empty and no floor chooser is set, the
     * default location gets a waterfall instance instead of a single-key one.
     */
    private var waterfall = listOf<String>()
    /**
     * Set when the Amazon request finishes, holding either the DTBAdResponse or the AdError under
     * the same name. Instances created before that receive null.
     */
    private var amazonExtras: Pair<String, Any>? = null
    /**
     * Key of the default location. It is empty until a mode or key sets it, and addDefaultLocation
     * refuses an empty key.
     */
    private var defaultKey = ""
    /**
     * Set by disable and cleared by startCaching. While it is set, setKey and setWaterfall apply
     * at once instead of deferring, and updateLocationsConfiguration runs even when the flag is
     * unchanged.
     */
    private var disabled = false
    private var enableLocations = false
    private var skipAmazonLoading = false
    /**
     * Becomes true on the first setConfiguration and is never reset, so every later mode is
     * deferred unless the manager is disabled.
     */
    private var configured = false
    /**
     * Non-null only for the FloorAdjusted and Dynamic modes. When set, the default location is
     * cached with a floor instance.
     */
    private var floorChooser: TTPFloorAdUnitChooser? = null

    /**
     * Keys waiting to be cached, in order. A key enters when its first location is registered, and
     * the default key goes to the head.
     */
    private val keyQueue = LinkedBlockingDeque<String>()
    /**
     * One instance per key, so locations sharing a key share the same ad.
     */
    private val keyToAdInstanceMap = HashMap<String, TTPBaseRewardedAd>()
    private val locationToKeyMap = HashMap<String, String>()
    /**
     * Reverse index of locationToKeyMap. When "default" is present it is kept first, and
     * cacheNextKey uses the first entry as the location of the ad it creates.
     */
    private val keyToLocationsMap = HashMap<String, MutableList<String>>()

    /**
     * Key from a later configuration, applied once the default location's ad is spent. It is null
     * when nothing is waiting.
     */
    private var pendingKey: String? = null
    private var pendingWaterfall: List<String>? = null

    /**
     * TTPAppInfo is cast to a non-null type, so it must be registered before construction.
     * PrivacySettings may be absent.
     */
    private val appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
    private val privacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
    private val additionalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
    /**
     * Either configuration may be null. additionalConfig is read here once and reused by the init
     * block, updateLocationsConfiguration and startCaching.
     */
    private val globalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")
    /**
     * Set by show and cleared by the show completion callback. getLocation and getShownRewardedAd
     * report it.
     */
    private var showingRewardedVideo: TTPBaseRewardedAd? = null

    /**
     * Reads enableRvLocations at construction, so locations from rvLocations can be registered
     * before any mode sets the default key.
     */
    init {
        additionalConfig?.let {
            updateLocationsConfiguration(it)
        }
    }

    private fun addDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }
        addLocationWithKey("default", defaultKey)
    }

    /**
     * A key seen for the first time is queued for caching, at the head for "default" and at the
     * tail otherwise; a known key only gains the location. For example, adding shop->A and then
     * default->A gives the queue [A] and the locations [default, shop].
     */
    private fun addLocationWithKey(location: String, key: String) {
        Log.d(TAG, "addLocationWithKey::location=$location key=$key")

        locationToKeyMap[location] = key
        if (keyToLocationsMap.containsKey(key).not()) {
            keyToLocationsMap[key] = arrayListOf()
            if (location == "default") {
                keyQueue.addFirst(key)
            } else {
                keyQueue.addLast(key)
            }
        }
        if (location == "default") {
            keyToLocationsMap[key]?.add(0, location)
        } else {
            keyToLocationsMap[key]?.add(location)
        }
    }

    /**
     * Polls the head key and replaces that key's instance with a new one. Caching then starts with
     * a callback that calls this again, so keys are cached one after another until the queue is
     * empty. A polled key leaves the queue for good.
     */
    private fun cacheNextKey() {
        Log.d(TAG, "cacheNextLocation::queue=${keyQueue.size}")
        keyQueue.poll()?.let { key ->
            Log.d(TAG, "cacheNextKey::key=$key")
            // The first location picks the ad type: "default" can get a floor or waterfall
            // instance, and any other location gets a single-key instance.
            val location = keyToLocationsMap[key]?.firstOrNull() ?: "default"
            keyToAdInstanceMap[key] = createRewardedAd(key, location)
            keyToAdInstanceMap[key]?.startCaching {
                cacheNextKey()
            }
            return
        }
        Log.d(TAG, "cacheNextKey::queue is empty")
    }

    /**
     * Kills any existing instance of pendingKey and puts a fresh single-key or waterfall instance
     * for "default" in its place. It needs pendingKey to be non-null and does not start caching;
     * the caller does that.
     */
    private fun createAdAndStartCachingAfterRemoteConfigChange() {
        keyToAdInstanceMap[pendingKey]?.killObject()
        keyToAdInstanceMap.remove(pendingKey)
        val waterfall = pendingWaterfall
        if (waterfall == null || waterfall.isEmpty()) {
            keyToAdInstanceMap[pendingKey!!] = TTPRewardedAdImpl(serviceMap, pendingKey!!, "default", rewardedAdsListener, amazonExtras, this)
        } else {
            val list = arrayListOf<String>()
            // A separate copy, so the new instance does not share pendingWaterfall.
            list.addAll(waterfall)
            keyToAdInstanceMap[pendingKey!!] =
                TTPWaterfallRewardedAdImpl(serviceMap, list, "default", rewardedAdsListener, amazonExtras, this)
        }
    }

    /**
     * Order of choice: floor chooser first, then a non-empty waterfall, both only for "default";
     * otherwise a single-key instance. For example, location "shop" still gets a TTPRewardedAdImpl
     * for its own key while a waterfall is set.
     */
    private fun createRewardedAd(key: String, location: String): TTPBaseRewardedAd {
        val floorChooser = floorChooser
        return if (floorChooser != null && location == "default") {
            TTPFloorRewardedAdImpl(serviceMap, floorChooser, location, rewardedAdsListener, amazonExtras, this)
        } else if (waterfall.isNotEmpty() && location == "default") {
            Log.d(TAG, "createRewardedAd::location=$location")
            TTPWaterfallRewardedAdImpl(serviceMap, waterfall.toMutableList(), location, rewardedAdsListener, amazonExtras, this)
        } else {
            Log.d(TAG, "createRewardedAd::location=$location key=$key")
            TTPRewardedAdImpl(serviceMap, key, location, rewardedAdsListener, amazonExtras, this)
        }
    }

    /**
     * Drops all locations, instances and the waterfall, then adds back only "default" with
     * defaultKey, which leaves the queue as [defaultKey].
     */
    private fun disableLocations() {
        Log.d(TAG, "disableLocations")
        keyQueue.clear()
        keyToAdInstanceMap.clear()
        locationToKeyMap.clear()
        keyToLocationsMap.clear()
        waterfall = listOf()
        addDefaultLocation()
    }

    /**
     * Without PrivacySettings, consent is built from an empty map.
     */
    private fun getConsentData(): TTPConsentData {
        return TTPConsentData(privacySettings?.privacyMap ?: hashMapOf())
    }

    /**
     * Unknown locations fall back to defaultKey, so they show and report the default ad.
     */
    private fun getKeyForLocation(location: String): String {
        return locationToKeyMap[location] ?: defaultKey
    }

    private fun loadAmazonAd(amazonKey: String) {
        // Amazon is requested at most once per manager, since this flag is never cleared here.
        // Later starts cache with the response already kept.
        if (skipAmazonLoading) {
            Log.d(TAG, "loadAmazonAd::skipping amazon ad loading because it was already loaded once")
            cacheNextKey()
            return
        }
        // Set before the request, so a second startCaching made while the first request is still
        // in flight does not send another one.
        skipAmazonLoading = true
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonKey")
        // Both callbacks store the outcome and then start the caching chain, so no key is cached
        // until the Amazon request answers.
        TTPAmazonFullScreenAdLoader(appInfo.activity.applicationContext, amazonKey, globalConfig, getConsentData()).loadAd(object : DTBAdCallback {
            override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", dtbAdResponse)
                cacheNextKey()
            }

            override fun onFailure(error: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$error")
                amazonExtras = Pair("amazon_ad_response", error)
                cacheNextKey()
            }
        })
    }

    /**
     * Makes key the default at once. It returns early when the key is unchanged, unless the
     * manager is disabled, because disable cleared the maps and they must be rebuilt.
     */
    private fun setDefaultLocationKey(key: String) {
        Log.d(TAG, "setDefaultLocationKey::$key")
        val previousDefaultKey = defaultKey
        defaultKey = key

        if (previousDefaultKey == key && !disabled) return

        // The previous key loses "default". If no location is left on it, its instance and its
        // queue entry go too.
        if (locationToKeyMap.containsKey("default")) {
            keyToLocationsMap[previousDefaultKey]?.remove("default")
            if (keyToLocationsMap[previousDefaultKey]?.isEmpty() == true) {
                keyToLocationsMap.remove(previousDefaultKey)
                keyToAdInstanceMap.remove(previousDefaultKey)
                keyQueue.remove(previousDefaultKey)
            }
        }

        // A key that already has an instance was polled before, so it is not queued again.
        if (keyToAdInstanceMap.containsKey(defaultKey)) {
            locationToKeyMap["default"] = key
            keyToLocationsMap[defaultKey]?.add(0, "default")
        } else {
            locationToKeyMap["default"] = key
            // A key that other locations already use keeps them, after "default".
            keyToLocationsMap.getOrPut(defaultKey) { mutableListOf() }.add(0, "default")
            // Puts the new default key at the head of the queue so it is cached first, and once.
            val newList = keyQueue.toMutableList()
            newList.remove(key)
            newList.add(0, key)
            keyQueue.clear()
            keyQueue.addAll(newList)
        }
        // Setting the key directly cancels any deferred key.
        pendingKey = null
        Log.d("Alex ", "nebitno")
    }

    /**
     * Expects an array of objects, each mapping location names to keys. A location already
     * registered keeps its first key. getJSONObject and getString throw JSONException on malformed
     * entries.
     */
    private fun setListOfLocations(jsonArray: JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            for (location in jsonObject.keys()) {
                val key = jsonObject.getString(location)
                Log.d(TAG, "setListOfLocations::location=$location key=$key")
                if (locationToKeyMap.containsKey(location)) {
                    Log.w(TAG, "setListOfLocations::location $location already exists")
                    continue
                }
                addLocationWithKey(location, key)
            }
        }
    }

    /**
     * Calls disable on every instance, then forgets all keys, locations and the showing ad.
     * defaultKey, waterfall and pendingKey are kept. A later startCaching caches nothing until a
     * key is added again, because the queue is empty.
     */
    fun disable() {
        Log.d(TAG, "disable")
        keyQueue.clear()
        keyToAdInstanceMap.entries.forEach { entry ->
            entry.value.disable()
        }
        keyToAdInstanceMap.clear()
        locationToKeyMap.clear()
        keyToLocationsMap.clear()
        showingRewardedVideo = null
        disabled = true
    }

    fun getKey(): String {
        return defaultKey
    }

    fun getLocation(): String {
        return showingRewardedVideo?.location ?: "default"
    }

    /**
     * The result includes the given location itself and is a copy. An unknown location resolves to
     * defaultKey and returns the default key's locations.
     */
    fun getLocationsWithTheSameKey(location: String): List<String> {
        val key = getKeyForLocation(location)
        val list = keyToLocationsMap[key]?.toList() ?: listOf()
        Log.d(TAG, "getLocationsWithTheSameKey::key=${key} locations=${list}")
        return list
    }

    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedVideo
    }

    override fun isLoaded() = isLoaded(null)

    /**
     * Null when the default key has no instance or its ad is not loaded.
     */
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? =
        keyToAdInstanceMap[getKeyForLocation("default")]?.takeIf { it.isLoaded() }?.loadedAdInfo

    /**
     * A mode that comes after the first one applies once the ad of the default location is spent.
     * The manager caches one ad a key, so preload caching caches the ads of its key.
     */
    override fun setConfiguration(mode: TTPRvMode) {
        Log.d(TAG, "setConfiguration: $mode")
        // Read before configured is set, so only the first call applies the key and waterfall at
        // once.
        val hadPriorRemoteConfig = configured
        configured = true
        // A floor mode loads the ad units its coordinator chooses for the default location.
        floorChooser = when (mode) {
            is TTPRvMode.FloorAdjusted -> TTPFloorAdUnitChooser.create(
                serviceMap, TTPAdType.REWARDED_ADS, mode.algorithmPath, mode.adUnitIds, mode.key)
            is TTPRvMode.Dynamic -> TTPFloorAdUnitChooser.create(
                serviceMap, TTPAdType.REWARDED_ADS, mode.algorithmPath, null, mode.key)
            else -> null
        }
        when (mode) {
            is TTPRvMode.Disabled -> disable()
            is TTPRvMode.SingleCaching -> useKey(mode.key, emptyList(), hadPriorRemoteConfig)
            is TTPRvMode.Waterfall -> useKey(mode.key, mode.waterfallArray, hadPriorRemoteConfig)
            is TTPRvMode.PreloadCaching -> useKey(mode.key, emptyList(), hadPriorRemoteConfig)
            is TTPRvMode.FloorAdjusted -> useKey(mode.key, emptyList(), hadPriorRemoteConfig)
            is TTPRvMode.Dynamic -> useKey(mode.key, emptyList(), hadPriorRemoteConfig)
        }
    }

    /**
     * setKey runs last, so in deferred mode pendingKey always ends as the new key, even when
     * setWaterfall cleared an older one.
     */
    private fun useKey(key: String, waterfall: List<String>, hadPriorRemoteConfig: Boolean) {
        setWaterfall(waterfall, hadPriorRemoteConfig)
        setKey(key, hadPriorRemoteConfig)
    }

    override fun show(rewardListener: TTPEarnedRewardListener) = show("default", rewardListener)

    /**
     * A null or unknown location checks the default key. A key without an instance counts as not
     * loaded.
     */
    fun isLoaded(location: String?): Boolean {
        val key = getKeyForLocation(location ?: "default")
        return keyToAdInstanceMap[key]?.isLoaded() ?: false
    }

    /**
     * Applies a deferred configuration and does nothing while pendingKey is null or empty. For
     * example, with default key A and pending key B with no waterfall: B gets a new single-key
     * instance, "default" moves from A to B, A's instance is killed if no location is left on it,
     * defaultKey becomes B and B starts caching. A waterfall instance with a non-empty
     * pendingWaterfall is updated in place instead.
     */
    override fun onDefaultLocationAdSpent() {
        if (pendingKey.isNullOrEmpty()) return
        Log.d(TAG, "onAdSpend::updating defaultKey to pendingKey=${pendingKey}")
        var needCaching = false
        if (keyToAdInstanceMap.containsKey(pendingKey)) {
            val adInstance = keyToAdInstanceMap[pendingKey]!!
            val waterfall = pendingWaterfall
            if (waterfall == null || waterfall.isEmpty()) {
                // need to create a new RewardedAd object
                createAdAndStartCachingAfterRemoteConfigChange()
                needCaching = true
            } else {
                if (adInstance is TTPWaterfallRewardedAdImpl) {
                    adInstance.changeWaterfall(waterfall)
                } else {
                    // need to create a new RewardedAd object
                    createAdAndStartCachingAfterRemoteConfigChange()
                    needCaching = true
                }
            }
        } else {
            // need to create a new RewardedAd object
            createAdAndStartCachingAfterRemoteConfigChange()
            needCaching = true
        }

        // A deferred empty list clears the waterfall; null leaves it unchanged.
        if (pendingWaterfall != null) {
            waterfall = pendingWaterfall!!
        }

        // When the key is unchanged only the instance changed, so the location maps stay as they
        // are.
        if (pendingKey != defaultKey) {
            keyToLocationsMap[pendingKey!!] = keyToLocationsMap[pendingKey!!] ?: arrayListOf()
            keyToLocationsMap[pendingKey!!]?.add(0, "default")

            keyToLocationsMap[defaultKey]?.removeAll { it == "default" }

            locationToKeyMap["default"] = pendingKey!!
            if (keyToLocationsMap[defaultKey]?.isEmpty() == true) {
                keyToLocationsMap.remove(defaultKey)
                // delete RewardedAd
                keyToAdInstanceMap.get(defaultKey)?.killObject()
                keyToAdInstanceMap.remove(defaultKey)
            }
            defaultKey = pendingKey!!
        }
        pendingKey = null
        pendingWaterfall = null
        // An in-place waterfall change starts no new caching here. Otherwise caching chains on to
        // any keys still queued.
        if (needCaching) {
            keyToAdInstanceMap[defaultKey]?.startCaching {
                cacheNextKey()
            }
        }
    }

    /**
     * Before the first configuration, or after disable, the key applies at once.
     */
    fun setKey(key: String, hadPriorRemoteConfig: Boolean) {
        Log.d(TAG, "setKey: key=$key")
        if (hadPriorRemoteConfig && !disabled) {
            // cache already exists, need to wait for ads to be spent to update the key
            pendingKey = key
        } else {
            setDefaultLocationKey(key)
        }
    }

    /**
     * Deferred like setKey. An unchanged waterfall cancels any pending waterfall, and also
     * pendingKey when that equals defaultKey or the waterfall is non-empty. A different waterfall,
     * even an empty one, becomes pendingWaterfall. The direct path stores a copy.
     */
    fun setWaterfall(waterfall: List<String>, hadPriorRemoteConfig: Boolean) {
        Log.d(TAG, "setWaterfall: waterfall=$waterfall")
        if (hadPriorRemoteConfig && !disabled) {
            // cache already exists, need to wait for ads to be spent to update the waterfall
            val currentWaterfall = this.waterfall
            if (currentWaterfall == waterfall) {
                if (pendingKey == defaultKey || this.waterfall.isNotEmpty()) {
                    pendingKey = null
                }
                pendingWaterfall = null
            } else {
                pendingWaterfall = waterfall
            }
        } else {
            this.waterfall = waterfall.toList()
        }
    }

    /**
     * The requested location is passed on, not the key's first location. If the key has no
     * instance, nothing is shown and showingRewardedVideo stays null.
     */
    fun show(location: String, listener: TTPEarnedRewardListener) {
        val key = getKeyForLocation(location)
        showingRewardedVideo = keyToAdInstanceMap[key]
        showingRewardedVideo?.show(location, listener) {
            showingRewardedVideo = null
        }
    }

    /**
     * Clears disabled, then starts the caching chain, either after the one-time Amazon request or
     * at once when additionalConfig has no amazonRewardedVideoSlotId.
     */
    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        disabled = false
        val amazonSlotId = additionalConfig?.optString(AMAZON_REWARDED_VIDEO_SLOT_ID_KEY, "") ?: ""
        if (amazonSlotId.isNotEmpty()) {
            loadAmazonAd(amazonSlotId)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            cacheNextKey()
        }
    }

    /**
     * Keeps the current flag when the configuration or its entry is missing, and returns early
     * when the flag is unchanged and the manager is not disabled. Enabling reads rvLocations from
     * the additionalConfig captured at construction, not from the argument. Disabling resets to
     * the default location only.
     */
    fun updateLocationsConfiguration(configuration: JSONObject?) {
        val enableLocations = configuration?.optBoolean(ENABLE_RV_LOCATIONS, enableLocations) ?: enableLocations
        if (this.enableLocations == enableLocations && !disabled) {
            Log.d(TAG, "updateLocationsConfiguration::enableLocations status unchanged")
            return
        }
        this.enableLocations = enableLocations
        Log.d(TAG, "updateLocationsConfiguration::enableLocations=$enableLocations")
        if (this.enableLocations) {
            additionalConfig?.optJSONArray("rvLocations")?.let {
                setListOfLocations(it)
            } ?: Log.d(
                TAG,
                "updateLocationsConfiguration::rvLocations not available - initial configuration was null or missing rvLocations"
            )
        } else {
            disableLocations()
        }
    }
}
