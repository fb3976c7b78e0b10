/*
 * Manages rewarded video ads per ad-unit key, mapping named locations onto keys so that several
 * locations share one ad instance and its load results. Keys wait in a deque, and cacheNextKey
 * polls one at a time and asks that key's ad to cache. The caching flag, set and cleared through
 * the caching callbacks, blocks further polls until the load finishes or fails to start. Load
 * results fan out to every location of the key through SharedKeyLoadCallback, and failures retry
 * after a delay on a Timer whose work is posted to the main thread. Connectivity and lifecycle
 * listeners gate caching, and nothing loads until startCaching is called.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdCachingCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdLoadCallback
import com.privotec.ttplugins.tt_plugins_rewardedads.callbacks.TTPRewardedAdShowCallback
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPConnectivityManager
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque

import org.json.JSONArray
import org.json.JSONObject

/**
 * Passes itself as the caching callback to every TTPRewardedVideoAd it creates, so one caching
 * flag serializes loads across all keys.
 */
internal class TTPRewardedVideoAdsManager(
    serviceMap: TTPServiceManager.ServiceMap,
    rewardedAdsServiceImpl: TTPRewardedAdsServiceImpl
): TTPRewardedAdCachingCallback{

    companion object {
        private const val TAG = "TTPRewardedVideoAdsManager"
        private const val REWARDED_CONFIG_NAME = "rewardedAds"
        private const val ADMOB_RV_KEY = "rewardedAdsAdMobKey"
        private const val ENABLE_RV_LOCATIONS = "enableRvLocations"
        private const val DEFAULT_LOCATION = "default"
    }

    private val adProvider: TTPAdProvider
    private val appInfo: TTPAppInfo
    /**
     * Taken once from appInfo at construction; show always presents on this activity.
     */
    private var activity: Activity
    private var rewardedAdLoadCallback: TTPRewardedAdLoadCallback
    private var rewardedAdShowCallback: TTPRewardedAdShowCallback
    private var rewardedAdDelegate: TTPRVDelegate
    /**
     * True between cachingStarted and cachingFinished; while true, cacheNextKey returns without
     * polling, so keys stay queued.
     */
    private var caching = false
    /**
     * Set by show and cleared only by setNotShowing; while true, queued keys are not cached unless
     * cacheOnShow is passed.
     */
    private var showing = false
    private var applicationInBG = false
    /**
     * Stays false until startCaching, so earlier cacheKey calls leave their keys queued without
     * loading.
     */
    private var readyToCache = false
    private var enableLocations = false

    /**
     * Keys waiting to load, with the default key kept at the head; a polled key is not re-added
     * here except through cacheKey.
     */
    private var keyQueue = LinkedBlockingDeque<String>()
    /**
     * Exactly one ad instance per key, shared by every location mapped to that key.
     */
    private var keyToAdInstanceMap = HashMap<String, TTPRewardedVideoAd>()
    private var locationToKeyMap = HashMap<String, String>()
    /**
     * Locations per key, in the order they were added, with the default location inserted at index
     * 0 when present.
     */
    private var keyToLocationsMap = HashMap<String, MutableList<String>>()
    /**
     * At most one pending retry timer per key; a new retry for the same key cancels the old one.
     */
    private var timersHashMap = HashMap<String, Timer>()
    private var enabled = true
    private var showingLocation = DEFAULT_LOCATION
    private var showingKey = ""

    var defaultKey = ""

    /**
     * In seconds; cacheLocationWithDelay multiplies by 1000, so the default 30 becomes a 30000 ms
     * timer delay.
     */
    var rewardedAdsCachingDelay: Long = 30

    private var additionalConfig: JSONObject? = null

    private var connected: Boolean = false

    /**
     * defaultKey must be read before addDefaultLocation, which skips an empty key, and
     * additionalConfig must be stored before updateLocationsConfiguration, which reads rvLocations
     * from that field.
     */
    init {
        adProvider = serviceMap.getService(TTPAdProvider::class.java) as TTPAdProvider
        appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
        activity = appInfo.activity
        rewardedAdLoadCallback = rewardedAdsServiceImpl
        rewardedAdShowCallback = rewardedAdsServiceImpl
        rewardedAdDelegate = rewardedAdsServiceImpl
        Log.d(TAG, "TTPRewardedVideoAdsManager::init")
        //try to load key
        val config = (serviceMap.getService(
            TTPConfiguration::class.java
        ) as TTPConfiguration).getConfiguration(REWARDED_CONFIG_NAME)
        defaultKey = config.optString(ADMOB_RV_KEY, "")
        Log.v(TAG, "initTTPRewardedAdsService: key= $defaultKey")

        //add default location
        addDefaultLocation()

        //check if we have additional config
        additionalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig");

        //if we have additional config, check if we have enableRvLocations
        additionalConfig?.let {
            updateLocationsConfiguration(it)
        }

        //add reachability listener
        (serviceMap.getService(TTPConnectivityManager::class.java) as TTPConnectivityManager).let {
            connected = it.isConnectedToTheInternet()
            // On each change, re-reports readiness for every location, reporting not ready while
            // offline, and then resumes the queue if the network allows caching.
            it.addListener { isConnected ->
                connected = isConnected
                Log.d(TAG, "reachabilityChangedRV")
                notifyAdIsReadyListeners(connected)
                cacheNextKey()
            }
        }
        //add life cycle listener
        (serviceMap.getService(TTPAppLifeCycleMgr::class.java) as TTPAppLifeCycleMgr).register(object :  TTPAppLifeCycleMgr.Listener, AppLifeCycleOptionalListener {
            // Only resumes the queue if the provider asks for it; otherwise queued keys wait for a
            // reconnect, a load result or a new cache request.
            override fun onResume(sessionState: TTPSessionMgr.SessionState) {
                applicationInBG = false
                Log.d(TAG, "onResume")
                if (adProvider.shouldCacheOnAppResume()) {
                    cacheNextKey()
                }
            }

            // Cancels pending retries and forgets them, so a key whose retry was pending is not
            // reloaded until something queues it again.
            override fun onPaused() {
                applicationInBG = true
                Log.d(TAG, "onPaused")
                if (timersHashMap.isNotEmpty()) {
                    for (timer in timersHashMap) {
                        timer.value.cancel()
                    }
                    timersHashMap.clear()
                }
            }
        })

    }

    /**
     * A missing flag defaults to the current value, so only an explicit toggle acts. Turning
     * locations on reads rvLocations from the stored additionalConfig, not from the argument.
     * Turning them off resets to the default location only.
     */
    fun updateLocationsConfiguration(configuration: JSONObject) {
        val enableRvLocations = configuration.optBoolean(ENABLE_RV_LOCATIONS,enableLocations)
        if (enableLocations == enableRvLocations) {
            Log.d(TAG, "updateLocationsConfiguration::enableLocations status unchanged")
            return
        }
        enableLocations = enableRvLocations
        Log.d(TAG, "updateLocationsConfiguration::enableLocations=$enableLocations")
        if (enableLocations) {
            //if we have additional config, check if we have rvLocations
            var rvLocations: JSONArray? = null
            additionalConfig?.let {
                rvLocations = it.optJSONArray("rvLocations")
            }
            if (rvLocations != null) {
                rvLocations?.let { setListOfLocations(it) }
            } else {
                Log.d(TAG, "updateLocationsConfiguration::rvLocations not available - initial configuration was null or missing rvLocations")
            }
        } else {
            disableLocations()
        }
    }

    /**
     * Drops every ad instance and queued key; the rebuilt default key's ad is only loaded once
     * cacheNextKey next polls it.
     */
    private fun disableLocations() {
        Log.d(TAG, "disableLocations")
        //cancel all timers
        for (timer in timersHashMap) {
            timer.value.cancel()
        }
        //clear all data structures
        keyQueue.clear()
        keyToAdInstanceMap.clear()
        locationToKeyMap.clear()
        keyToLocationsMap.clear()
        timersHashMap.clear()
        //add default location
        addDefaultLocation()
    }

    private fun addDefaultLocation() {
        if (defaultKey.isEmpty()) {
            Log.e(TAG, "addDefaultLocation::defaultKey is empty")
            return
        }
        addLocationWithKey(DEFAULT_LOCATION, defaultKey)
    }

    /**
     * A key seen for the first time gets an empty location list and a queue slot, at the front for
     * the default location. Example: default→A, shop→B, menu→A gives queue [A, B], A's locations
     * [default, menu], and one ad for A created with location "default".
     */
    private fun addLocationWithKey(location: String, key: String) {
        Log.d(TAG, "addLocationWithKey::location=$location key=$key")
        locationToKeyMap[location] = key
        if (!keyToLocationsMap.containsKey(key)) {
            keyToLocationsMap[key] = ArrayList()
            //add to the first place in the queue if default location
            if (location == DEFAULT_LOCATION) {
                keyQueue.addFirst(key)
            } else {
                keyQueue.addLast(key)
            }
        }
        //put default location first
        if (location == DEFAULT_LOCATION) {
            keyToLocationsMap[key]?.add(0, location)
        } else {
            keyToLocationsMap[key]?.add(location)
        }
        if (!keyToAdInstanceMap.containsKey(key)) {
            keyToAdInstanceMap[key] = TTPRewardedVideoAd(
                key,
                location,
                adProvider.getNewRewardedAdsProvider(),
                SharedKeyLoadCallback(key),
                rewardedAdShowCallback,
                this
            )
        }
    }

    /**
     * Detaches the default location from the old key, discarding that key's ad and queue entry
     * only when no other location still uses it. It then attaches the default location to the new
     * key, reusing an existing instance or creating one and queuing it first. Example: default→A,
     * shop→A, then B leaves A serving [shop] and queues B at the head.
     */
    fun setDefaultLocationKey(key: String) {
        Log.d(TAG, "setDefaultKey::$key")
        val oldDefaultKey = defaultKey
        defaultKey = key
        if (oldDefaultKey == defaultKey) {
            return
        }
        //try to remove default location from the map for the old default key
        if (locationToKeyMap.containsKey(DEFAULT_LOCATION)) {
            keyToLocationsMap[oldDefaultKey]?.remove(DEFAULT_LOCATION)
            //check if the list is empty
            if (keyToLocationsMap[oldDefaultKey]?.isEmpty() == true) {
                keyToLocationsMap.remove(oldDefaultKey)
                keyToAdInstanceMap.remove(oldDefaultKey)
                keyQueue.remove(oldDefaultKey)
            }
        }
        //check if the new default key is already in use by another location
        if (keyToAdInstanceMap.containsKey(key)) {
            locationToKeyMap[DEFAULT_LOCATION] = key
            keyToLocationsMap[key]?.add(0, DEFAULT_LOCATION)
        } else {
            locationToKeyMap[DEFAULT_LOCATION] = key
            keyToLocationsMap[key] = mutableListOf(DEFAULT_LOCATION)
            keyToAdInstanceMap[key] = TTPRewardedVideoAd(
                key,
                DEFAULT_LOCATION,
                adProvider.getNewRewardedAdsProvider(),
                SharedKeyLoadCallback(key),
                rewardedAdShowCallback,
                this
            )
            // Rebuilds the deque with the new key at the head, keeping the order of the remaining
            // keys.
            val tempList = keyQueue.toMutableList()
            tempList.add(0,key)
            keyQueue.clear()
            keyQueue.addAll(tempList)
        }
    }

    /**
     * Each array element is an object of location→key pairs, e.g. [{"shop":"K1","menu":"K1"}] maps
     * both locations to one K1 ad. Locations already mapped, including the default, keep their
     * key.
     */
    private fun setListOfLocations(jsonArray : JSONArray) {
        Log.d(TAG, "setListOfLocations::jsonArray=$jsonArray")
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            val keys = jsonObject.keys()
            for (key in keys) {
                val value = jsonObject.getString(key)
                Log.d(TAG, "setListOfLocations::location=$key key=$value")
                if (locationToKeyMap.containsKey(key)) {
                    Log.w(TAG, "setListOfLocations::location $key already exists")
                    continue
                }
                addLocationWithKey(key, value)
            }
        }
    }


    /**
     * Bound to the key rather than to a location, so each result reaches whichever locations map
     * to that key when the callback fires.
     */
    inner class SharedKeyLoadCallback (private val key:String) :  TTPRewardedAdLoadCallback {

        /**
         * A successful load is reported once per location sharing the key, then the queue moves on
         * to the next key.
         */
        override fun onAdLoaded(adNetwork: String, location: String) {
            Log.d(TAG, "onAdLoaded::key=$key adNetwork=$adNetwork")
            keyToLocationsMap[key]?.let {
                for (locationKey in it) {
                    rewardedAdLoadCallback.onAdLoaded(adNetwork, locationKey)
                }
            }
            //cache the next key in queue
            cacheNextKey()
        }

        override fun onAdFailedToLoad(error: String, adNetwork: String, location: String) {
            Log.d(TAG, "onAdFailedToLoad::key=$key error=$error")
            keyToLocationsMap[key]?.let {
                for (locationKey in it) {
                    rewardedAdLoadCallback.onAdFailedToLoad(error, adNetwork, locationKey)
                }
            }
            // A location that still uses this key is mapped back to it, so the retry re-queues the
            // whole shared key after rewardedAdsCachingDelay seconds, even after the default
            // location moved to another key.
            cacheLocationWithDelay(keyToLocationsMap[key]?.firstOrNull() ?: location)
        }

        override fun onAdRevenueReceived(revenue: Double) {
            rewardedAdLoadCallback.onAdRevenueReceived(revenue)
        }
    }

    /**
     * When ready is false, every location is reported not ready, whatever its ad's loaded state.
     */
    private fun notifyAdIsReadyListeners(ready: Boolean) {
        Log.d(TAG, "notifyAdIsReadyListeners::ready=$ready")
        for ((key, locations) in keyToLocationsMap) {
            val isLoaded = ready && (keyToAdInstanceMap[key]?.loaded() ?: false)
            for (location in locations) {
                if (isLoaded) {
                    rewardedAdDelegate.adIsReady(location)
                } else {
                    rewardedAdDelegate.adIsNotReady(location)
                }
            }
        }
    }

    fun enabled(): Boolean {
        return enabled
    }

    fun disable() {
        enabled = false
    }

    /**
     * An unmapped or blank location falls back to the default key.
     */
    fun cached(location: String): Boolean {
        val key = getKeyForLocation(location)
        return keyToAdInstanceMap[key]?.cached() ?: false
    }

    fun showing(): Boolean {
        return showing
    }

    fun setNotShowing() {
        showing = false
    }

    fun startCaching() {
        readyToCache = true
        cacheNextKey()
    }

    /**
     * Null, empty or whitespace-only names such as "  " all become "default".
     */
    fun getLocation(location: String?): String {
        return if (location == null || location.isBlank()) DEFAULT_LOCATION else location
    }


    /**
     * A location with no mapping is served by defaultKey, so it shows the default ad.
     */
    private fun getKeyForLocation (location: String): String {
        val loc = getLocation(location)
        return locationToKeyMap[loc] ?: defaultKey
    }

    /**
     * All locations sharing the key are marked not ready first, because the one ad serves them
     * all. Returns the ad network when the show starts. Returns null when the ad is not loaded,
     * after reporting onShowFailed, and also returns null, without a callback, when the key has no
     * instance.
     */
    fun show(location: String): String? {
        val key = getKeyForLocation(location)
        val rewardedVideoAd = keyToAdInstanceMap[key]
        keyToLocationsMap[key]?.let {
            for (locationKey in it) {
                rewardedAdDelegate.adIsNotReady(locationKey)
            }
        }
        if (rewardedVideoAd != null) {
            TTPBreadCrumbs.writeBreadCrumb(
                TAG + ":show" +
                        ":adNetwork=" + rewardedVideoAd.adNetwork +
                        " location=" + location + " key=" + key
            )
            if (rewardedVideoAd.loaded()) {
                showing = true
                showingLocation = location
                showingKey = key
                rewardedVideoAd.show(activity, location)
                return rewardedVideoAd.adNetwork
            } else {
                Log.e(TAG, "show:: isLoaded returned false for key=$key")
                rewardedAdDelegate.onShowFailed()
            }
        }
        return null
    }

    /**
     * With cacheOnShow, the background and showing checks are skipped and the polled key's ad
     * instance is replaced by a new one, created with the key's first location, before caching.
     */
    fun cacheNextKey(cacheOnShow: Boolean = false) {
        Log.d(
            TAG,
            "cacheNextKey::queue=${keyQueue.size} readyToCache=$readyToCache caching=$caching showing=$showing cacheOnShow=$cacheOnShow"
        )
        // Returning before poll keeps the key queued for a later attempt.
        if (!readyToCache || caching || !isNetworkReadyForCachingAd()) return
        if (!cacheOnShow && (applicationInBG || showing)) return
        if (keyQueue.size > 0) {
            // The key leaves the queue here whether or not cacheAdIfNeeded starts a load.
            val key = keyQueue.poll()
            Log.d(TAG, "cacheNextKey::key=$key")
            if (cacheOnShow) {
                val location = keyToLocationsMap[key]?.firstOrNull() ?: DEFAULT_LOCATION
                keyToAdInstanceMap[key] = TTPRewardedVideoAd(
                    key,
                    location,
                    adProvider.getNewRewardedAdsProvider(),
                    SharedKeyLoadCallback(key),
                    rewardedAdShowCallback,
                    this
                )
            }
            keyToAdInstanceMap[key]?.cacheAdIfNeeded()
        } else {
            Log.d(TAG, "cacheNextKey::queue is empty")
        }
    }

    /**
     * Only the key matters, so any location sharing it retries the same ad. While the app is in
     * the background, nothing is scheduled and the retry is dropped.
     */
    fun cacheLocationWithDelay(location: String) {
        val key = getKeyForLocation(location)
        Log.d(TAG, "cacheLocationWithDelay::location=$location key=$key")
        if (!applicationInBG) {
            timersHashMap[key]?.cancel()
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The timer fires once: its thread ends, and caching runs on the main thread.
                    timer.cancel()
                    Handler(Looper.getMainLooper()).post { cacheKey(key) }
                }
            }, rewardedAdsCachingDelay * 1000)
            timersHashMap[key] = timer
        }
    }

    fun cacheLocation(location: String, cacheOnShow: Boolean = false) {
        val key = getKeyForLocation(location)
        Log.d(TAG, "cacheLocation::location=$location key=$key")
        cacheKey(key, cacheOnShow)
    }

    /**
     * Deduplicates only against the queue; a key that is loading has already been polled, so it
     * can be queued again.
     */
    private fun cacheKey(key: String, cacheOnShow: Boolean = false) {
        Log.d(TAG, "cacheKey::key=$key")
        if (keyQueue.contains(key)) {
            Log.d(TAG, "cacheKey::key already in queue")
            return
        }
        keyQueue.add(key)
        cacheNextKey(cacheOnShow)
    }

    /**
     * The provider can allow caching while offline; otherwise the connectivity state decides.
     */
    private fun isNetworkReadyForCachingAd(): Boolean {
        return connected || adProvider.canCacheWithoutInternet()
    }

    fun isNetworkReadyForShowingAd(): Boolean {
        return connected || adProvider.canShowWithoutInternet()
    }

    /**
     * Before the first show, showingKey is empty, so this reports the default key.
     */
    fun getKeyForShowingLocation(): String {
        return if (showingKey.isEmpty()) defaultKey else showingKey
    }

    override fun cachingStarted(key: String) {
        Log.d(TAG, "cachingStarted::key=$key")
        caching = true
    }

    override fun cachingFinished(key: String) {
        Log.d(TAG, "cachingFinished::key=$key")
        caching = false
    }

    /**
     * The caching flag is left unset, so the next queued key can be polled immediately.
     */
    override fun cachingFailedToStart(key: String) {
        Log.d(TAG, "cachingFailedToStart::key=$key")
        cacheNextKey()
    }
}
