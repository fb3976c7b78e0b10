/*
 * Keeps at most one interstitial cached. The configuration picks a single key, a waterfall or a
 * floor chooser; startCaching optionally fetches an Amazon bid, and cacheNextAd then builds and
 * loads the matching TTPBaseInterstitialAd subclass. A failed load clears the slot and retries
 * after an exponential backoff on a Timer. A dismissed show clears the slot and caches again, and
 * coming back online cancels a pending retry and caches at once. readyToCache holds caching back
 * until the Amazon step ends, disabled stops every caching path, and a non-null interstitialAd
 * marks an ad as loading or cached.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.caltavia.ttplugins.adsmanager.adtypeimpls.amazonAds.TTPAmazonFullScreenAdLoader
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.adsmanager.TTPFloorAdUnitChooser
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min
import kotlin.math.pow

class TTPInterstitialManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val interstitialListener: TTPInterstitialAdListener,
) : TTPInterstitialManager {
    /**
     * Read once in init; startCaching takes the Amazon slot ID from it.
     */
    private val additionalConfig: JSONObject
    private val privacySettings: PrivacySettings?
    private var readyToCache = false
    /**
     * Set by disable and cleared only by startCaching.
     */
    private var disabled = false
    /**
     * While this is empty, startCaching returns without caching anything.
     */
    private var key: String = ""
    private var waterfall: List<String> = listOf()
    /**
     * Set by the Amazon callback to either the bid response or the error, then passed to every ad
     * created later; it stays null when no slot ID is configured.
     */
    private var amazonExtras: Pair<String, Any?>? = null
    /**
     * Reset to 0 after a successful load and incremented before each backoff delay is computed.
     */
    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null
    fun setWaterfall(waterfall: List<String>) {
        this.waterfall = waterfall
    }

    fun setKey(key: String) {
        Log.d(TAG, "setKey: key=$key")
        this.key = key
    }

    fun getKey() = key

    private val appInfo = serviceMap.getService(TTPAppInfo::class.java) as TTPAppInfo
    /**
     * The last known status, kept so that only an offline-to-online change triggers caching.
     */
    private var connected: Boolean
    private var globalConfig: JSONObject? = null

    init {
        globalConfig = (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("global")
        additionalConfig =
            (serviceMap.getService(TTPConfiguration::class.java) as TTPConfiguration).getConfiguration("additionalConfig")
        privacySettings = serviceMap.getService(PrivacySettings::class.java) as PrivacySettings?
        val connectivityManager = serviceMap.getService(TTPConnectivityManager::class.java) as TTPConnectivityManager
        connected = connectivityManager.isConnectedToTheInternet()
        connectivityManager.addListener { connectedStatus ->
            if (connectedStatus && !connected) {
                Log.d(TAG, "reachabilityChangedInter connectedStatus=$connectedStatus connected=$connected")
                // A pending backoff is dropped so that caching starts now; cacheNextAd still does
                // nothing if an ad is already in the slot or readyToCache is false.
                cancelCachingTimer()
                if (disabled.not()) cacheNextAd()
            }
            connected = connectedStatus
        }
    }

    /**
     * Returns the current ad, whether it is loading, loaded or showing.
     */
    override fun getShownInterstitial(): TTPAd? = interstitialAd

    override fun getLoadedAdInfo(): TTPLoadedAdInfo? = interstitialAd?.takeIf { it.isLoaded() }?.loadedAdInfo

    // The manager caches one ad at a time, so preload caching caches the ads of its key.
    override fun setConfiguration(interMode: TTPInterMode) {
        Log.d(TAG, "setConfiguration: $interMode")
        // Disabled only stops caching; key, waterfall and chooser keep their values until another
        // mode replaces them.
        when (interMode) {
            is TTPInterMode.Disabled -> disable()
            is TTPInterMode.SingleCaching -> useKey(interMode.key)
            is TTPInterMode.Waterfall -> {
                // Cleared so that createInterstitialAd falls through to the waterfall branch.
                floorChooser = null
                // The waterfall's first key lets caching start; the ads load from the waterfall.
                setKey(interMode.waterfallArray.firstOrNull() ?: "")
                setWaterfall(interMode.waterfallArray)
            }
            is TTPInterMode.PreloadCaching -> useKey(interMode.key)
            is TTPInterMode.FloorAdjusted -> useKey(interMode.key, TTPFloorAdUnitChooser.create(
                serviceMap, TTPAdType.INTERSTITIALS, interMode.algorithmPath, interMode.adUnitIds, interMode.key))
            is TTPInterMode.Dynamic -> useKey(interMode.key, TTPFloorAdUnitChooser.create(
                serviceMap, TTPAdType.INTERSTITIALS, interMode.algorithmPath, null, interMode.key))
        }
    }

    // A floor mode loads the ad units its coordinator chooses, starting with the next ad cached.
    private fun useKey(key: String, floorChooser: TTPFloorAdUnitChooser? = null) {
        // An empty waterfall lets the chooser or the single key take effect, because
        // createInterstitialAd checks the chooser first, then the waterfall, then the key.
        this.floorChooser = floorChooser
        setKey(key)
        setWaterfall(emptyList())
    }

    override fun isLoaded() = interstitialAd?.isLoaded() ?: false

    override fun show() {
        // Does nothing when the slot is empty; an ad that exists but is not ready reports a show
        // failure and still runs the dismiss handler.
        interstitialAd?.show {
            handleDismissAd()
        }
    }

    private fun handleDismissAd() {
        // The slot must be cleared first, or cacheNextAd would find the old ad and return.
        interstitialAd = null
        if (disabled.not()) cacheNextAd()
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")

        val amazonSlotId = additionalConfig.optString(AMAZON_INTERSTITIAL_SLOT_ID_KEY, "")
        // The only place that undoes disable; each call that has a slot ID fetches a new Amazon
        // bid before caching.
        disabled = false
        if (key.isEmpty()) {
            Log.d(TAG, "interstitial will not start caching,the key is empty")
            return
        }

        if (amazonSlotId.isNotEmpty()) {
            loadAmazonAd(amazonSlotId)
        } else {
            Log.d(TAG, "loadAmazonAd:: amazonSlotId is empty")
            readyToCache = true
            if (!disabled) cacheNextAd()
        }
    }

    private fun loadAmazonAd(amazonSlotId: String) {
        Log.d(TAG, "loadAmazonAd::amazonKey=$amazonSlotId")
        TTPAmazonFullScreenAdLoader(
            appInfo.activity.applicationContext,
            amazonSlotId,
            globalConfig,
            getConsentData()
        ).loadAd(object : DTBAdCallback {
            override fun onFailure(error: AdError) {
                Log.d(TAG, "loadAmazonAd::onFailure:error=$error")
                // A failed bid does not block caching: the error is stored as the extra, and the
                // MAX load goes ahead.
                amazonExtras = Pair("amazon_ad_response", error)
                readyToCache = true
                if (!disabled) cacheNextAd()
            }

            override fun onSuccess(response: DTBAdResponse) {
                Log.d(TAG, "loadAmazonAd::onSuccess")
                amazonExtras = Pair("amazon_ad_response", response)
                readyToCache = true
                if (!disabled) cacheNextAd()
            }
        })
    }

    private fun getConsentData(): TTPConsentData {
        // With no privacy settings service, an empty map is passed.
        return TTPConsentData(privacySettings?.getPrivacyMap() ?: hashMapOf())
    }

    /**
     * Non-null from the moment a load starts until it fails, the ad is dismissed, or disable runs.
     */
    private var interstitialAd: TTPBaseInterstitialAd? = null
    private var floorChooser: TTPFloorAdUnitChooser? = null

    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (readyToCache.not()) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }
        if (interstitialAd != null) {
            Log.d(TAG, "cacheNextAd: interstitialAd already cached or caching")
            return
        }
        if (disabled) {
            Log.d(TAG, "cacheNextAd: interstitial ads are disabled, not caching")
            return
        }
        val ad = createInterstitialAd()
        // Claimed before loading, so a re-entrant cacheNextAd call sees the slot as taken.
        interstitialAd = ad
        ad.loadAd { success ->
            if (disabled) {
                Log.d(TAG, "cacheNextAd: interstitial ads are disabled, not processing load result")
                return@loadAd
            }

            if (success) {
                // The loaded ad stays in the slot until it is shown and dismissed.
                cachingRetryAttempt = 0
            } else if (interstitialAd === ad) {
                // A load that an earlier show replaced leaves the ad loading now alone.
                interstitialAd = null
                cacheNextAdWithDelay()
            }
        }
    }

    private fun createInterstitialAd(): TTPBaseInterstitialAd {
        val floorChooser = floorChooser
        return if (floorChooser != null) {
            TTPFloorInterstitialAdImpl(serviceMap, floorChooser, interstitialListener, amazonExtras)
        } else if (waterfall.isNotEmpty()) {
            Log.d(TAG, "createInterstitialAd::interstitialWaterfall count=${waterfall.count()}")
            TTPWaterfallInterstitialAdImpl(
                serviceMap,
                ArrayList(waterfall),
                interstitialListener,
                amazonExtras,
            )
        } else {
            Log.d(TAG, "createInterstitialAd::key=$key")
            TTPInterstitialAdImpl(
                serviceMap,
                key,
                interstitialListener,
                amazonExtras,
            )
        }
    }

    private fun cacheNextAdWithDelay() {
        // Exponential backoff in seconds, capped at 2^6
        val retryDelay = 2.0.pow(min(6, ++cachingRetryAttempt)).toLong()
        // Keeps at most one retry pending.
        cancelCachingTimer()
        val timer = Timer()
        cachingTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The timer fires once: its thread ends, and the retry runs on the main thread.
                timer.cancel()
                // disabled is checked again when the timer fires, because disable may run during
                // the wait.
                Handler(Looper.getMainLooper()).post { if (!disabled) cacheNextAd() }
            }
        }, 1000 * retryDelay)
    }

    private fun cancelCachingTimer() {
        val cachingTimer = this.cachingTimer
        if (cachingTimer != null) {
            cachingTimer.cancel()
            // purge removes the cancelled task from the queue; nulling the field makes a second
            // call a no-op.
            cachingTimer.purge()
            this.cachingTimer = null
        }
    }

    fun disable() {
        Log.d(TAG, "disable: interstitial ads disabled")
        disabled = true
        // The current ad is told to disable through its listener before it is dropped;
        // readyToCache is left as is, and startCaching sets it again anyway.
        interstitialAd?.disable()
        interstitialAd = null
        cancelCachingTimer()
    }

    companion object {
        private const val TAG = "TTPInterstitialManagerImpl"
        private const val AMAZON_INTERSTITIAL_SLOT_ID_KEY = "amazonInterstitialSlotId"
    }
}
