/*
 * App-open provider the game drives: it loads through one of two loadAd overloads, checks loaded,
 * then shows. Events go to the set TTPAppOpenListener, and the show and impression event
 * parameters are built as JSON.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import org.json.JSONObject

/**
 * The app-open ad provider: loads and shows the mediation's app-open ad.
 */
interface TTPAppOpenProvider {
    fun loadAd(adUnit: String?, params: Boolean?, shouldWaitForMediationInit: Boolean?)

    fun loadAd(key: String, landscape: Boolean, gotConsent: Boolean)

    fun getAdShowEventParameters(): JSONObject

    fun createFirebaseAdImpressionEvent(): JSONObject

    fun loaded(): Boolean

    fun show()

    fun setListener(appOpenListener: TTPAppOpenListener)

    fun getAdNetwork(): String

    fun shouldWaitForMediationInit(): Boolean
}
