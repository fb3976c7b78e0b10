package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.util.Pair;

import java.util.List;

/**
 * The mediation layer's handle for one loaded or shown ad.
 */
public interface TTPAd {
    String getAdNetwork();

    String getAdRequestId();

    void setAdRequestId(String adRequestId);

    boolean isLoaded();

    String getAdSourceName();

    /**
     * Each network the mediation asked for this ad, with its response time in milliseconds.
     */
    List<Pair<String, Long>> getAdapterResponseInfo();

    String adImpressionNetworkName();

    String adImpressionAdUnitId();

    String adImpressionAdFormat();
}
