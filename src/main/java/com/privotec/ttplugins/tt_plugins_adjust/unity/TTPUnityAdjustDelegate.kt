/*
 * Forwards Adjust attribution events to Unity as named messages through the injected messenger. An
 * installation change goes out as a JSON object, while the Adjust id and the deep link URI are
 * sent as raw strings.
 */
package com.privotec.ttplugins.tt_plugins_adjust.unity

import android.util.Log

import com.privotec.ttplugins.ttpcore.interfaces.delegates.AttributionUnityMessenger
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

import org.json.JSONException
import org.json.JSONObject

class TTPUnityAdjustDelegate(private val unityMessenger: TTPUnityMessenger) : AttributionUnityMessenger {
    override fun onInstallationChanged(campaignId: String, campaignName: String, mediaSource: String) {
        Log.d(TAG, "onInstallationChanged: campaignId=$campaignId, campaignName=$campaignName, mediaSource=$mediaSource")
        try {
            val jsonObject = JSONObject()
            // Empty values are replaced by "NA", so Unity always receives all three fields with
            // non-empty text.
            jsonObject.put("campaignId", if (!campaignId.isEmpty()) campaignId else "NA")
            jsonObject.put("mediaSource", if (!mediaSource.isEmpty()) mediaSource else "NA")
            jsonObject.put("campaignName", if (!campaignName.isEmpty()) campaignName else "NA")
            unityMessenger.unitySendMessage("AdjustInstallationReceived", jsonObject.toString())
        } catch (e: JSONException) {
            // A JSON failure is only logged and no message reaches Unity.
            Log.e(TAG, "Error creating JSON object for OnInstallationChanged", e)
        }

    }

    fun onAdjustIdReceived(adjustId: String) {
        Log.d(TAG, "onAdjustIdReceived: " + adjustId)
        unityMessenger.unitySendMessage("OnAdjustIdReceived", adjustId)
    }

    fun onAdjustDeeplinkReceived(linkUri: String) {
        Log.d(TAG, "onAdjustDeeplinkReceived: uri=" + linkUri)
        unityMessenger.unitySendMessage("OnAdjustDeeplinkReceived", linkUri)
    }
    companion object {
        private const val TAG = "TTPUnityAdjustDelegate"
    }
}
