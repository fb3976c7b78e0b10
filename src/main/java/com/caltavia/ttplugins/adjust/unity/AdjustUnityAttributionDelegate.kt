/*
 * Forwards install attribution to Unity: each onInstallationChanged call builds one JSON object
 * with campaignId, mediaSource and campaignName and sends it through the given TTPUnityMessenger
 * as the AdjustInstallationReceived message.
 */
package com.caltavia.ttplugins.adjust.unity

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.delegates.AttributionUnityMessenger
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger
import org.json.JSONException
import org.json.JSONObject

class AdjustUnityAttributionDelegate(val unityMessenger: TTPUnityMessenger) :
    AttributionUnityMessenger {
    
    override fun onInstallationChanged(campaignId: String, campaignName: String, mediaSource: String) {
        Log.d("TTPUnityAdjustDelegate", "onInstallationChanged: campaignId=$campaignId, campaignName=$campaignName, mediaSource=$mediaSource")
        
        try {
            val jsonBody = JSONObject().apply {
                // Each empty field becomes the literal "NA", so all three keys are always present;
                // campaignId "" with mediaSource "organic" reaches Unity as campaignId "NA",
                // mediaSource "organic".
                put("campaignId", if (campaignId.isNotEmpty()) campaignId else "NA")
                put("mediaSource", if (mediaSource.isNotEmpty()) mediaSource else "NA")
                put("campaignName", if (campaignName.isNotEmpty()) campaignName else "NA")
            }
            unityMessenger.unitySendMessage("AdjustInstallationReceived", jsonBody.toString())
        } catch (e: JSONException) {
            // If building the JSON throws, no message is sent to Unity and the failure is only
            // logged.
            Log.e("TTPUnityAdjustDelegate", "Error creating JSON object for OnInstallationChanged", e)
        }
    }
}
