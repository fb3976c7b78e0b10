package com.caltavia.ttplugins.adjust

import android.net.Uri

/**
 * Filters duplicate Adjust deeplink callbacks.
 *
 * The filter:
 * - Only accepts callbacks whose URI contains an Adjust tracking parameter (adj_t, adjust_t, adjust_reftag)
 * - Accepts each such URI only the first time it is seen
 * - Blocks any further callbacks with the same URI because they are duplicates of what
 *   we already delivered
 */
internal class AdjustDeeplinkFilter {

    private val trackingParamNames = listOf("adj_t", "adjust_t", "adjust_reftag")
    /**
     * Never cleared, so each distinct URI is accepted at most once for the lifetime of this
     * filter.
     */
    private val seenUris = mutableSetOf<String>()

    /**
     * Returns true if this URI should be forwarded to Unity.
     * Returns false if it has no Adjust tracking parameter or was already delivered.
     */
    fun acceptNewLink(uri: Uri): Boolean {
        val paramNames = uri.queryParameterNames
        val hasTracking = trackingParamNames.any { it in paramNames }

        if (!hasTracking) return false

        // Duplicates are matched on the full URI string, so the same link with reordered or extra
        // parameters counts as new.
        val uriString = uri.toString()
        if (uriString in seenUris) return false

        seenUris.add(uriString)
        return true
    }
}
