package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import org.json.JSONObject

/**
 * A floor algorithm for one ad type: its JS file and the eCPM of each ad unit it may name.
 */
class TTPFloorAdjustedConfiguration(val adType: TTPAdType, val algorithmPath: String, val adUnitsEcpmMap: JSONObject)
