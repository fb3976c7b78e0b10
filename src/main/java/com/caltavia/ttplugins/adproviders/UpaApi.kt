package com.caltavia.ttplugins.adproviders

import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration

/** What a dynamic-mode algorithm answers for its ad units. */
typealias AdUnitConfigCallback = (TTPDynamicModeAdUnitConfiguration) -> Unit

/**
 * The ad-unit config service's listener, as the fetcher hands its answer on: an answer is a
 * success.
 */
interface UpaApi {
    interface AdUnitConfigListener : AdUnitConfigCallback {
        fun onSuccess(config: TTPDynamicModeAdUnitConfiguration)

        fun onFailure(error: sg.alsekai.upa.UPAException)

        override fun invoke(config: TTPDynamicModeAdUnitConfiguration) = onSuccess(config)
    }
}
