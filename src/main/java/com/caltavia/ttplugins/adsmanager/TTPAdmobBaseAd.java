/*
 * Holds what one MAX ad reported when it loaded: its network, its waterfall, its loaded-ad info,
 * and the request id the caller stamps on it. These values are exposed through TTPAd. Subclasses
 * fill the fields from their MAX listeners through the protected setters. They also supply the
 * impression network, format and unit id through the abstract max* methods.
 */
package com.caltavia.ttplugins.adsmanager;

import android.util.Pair;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One MAX ad of a manager: what its load and impression told of the network, the waterfall and
 * the revenue, as a TTPAd.
 */
public abstract class TTPAdmobBaseAd implements TTPAd {

    protected final TTPAppInfo mAppInfo;
    protected String mAdNetwork;
    private MaxAdWaterfallInfo mMaxWaterfall;
    private String mAdRequestId;
    private TTPLoadedAdInfo mLoadedAdInfo;

    protected TTPAdmobBaseAd(TTPServiceManager.ServiceMap serviceMap) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
    }

    public abstract String getTag();

    public abstract void loadAd(String key);

    public abstract String maxNetworkName();

    public abstract String maxAdFormat();

    public abstract String maxAdUnitId();

    /**
     * This hook lets a subclass name the network differently, and by default it returns MAX's own
     * network name.
     */
    protected String extractAdNetwork(MaxAd ad) {
        return ad.getNetworkName();
    }

    protected void setMAdNetwork(String adNetwork) {
        mAdNetwork = adNetwork;
    }

    protected void setMaxWaterfall(MaxAdWaterfallInfo maxWaterfall) {
        mMaxWaterfall = maxWaterfall;
    }

    public void setAdRequestId(String adRequestId) {
        mAdRequestId = adRequestId;
    }

    // Revenue in USD, as MAX reports it.
    protected TTPILRDData createILRDData(MaxAd ad) {
        // MAX gives revenue as a double, and it is narrowed to float here, so the ILRD data
        // carries only float precision.
        TTPILRDData ilrdData = new TTPILRDData((float) ad.getRevenue(), "USD", ad.getCreativeId());
        ilrdData.setAdditionalILRDData(ad.getNetworkPlacement(), ad.getPlacement());
        return ilrdData;
    }

    /**
     * Mintegral takes the revenue of its own impressions through its SDK, which is not part of
     * this build, so there is no one to post it to.
     */
    protected void mintegralROASDataPostback(MaxAd ad) {
    }

    protected void setLoadedAdInfo(MaxAd ad) {
        // A revenue above zero marks the info as carrying an ad value, and zero or less marks it
        // as having none. For example, 0.0 gives REVENUE_SOURCE_NO_VALUE.
        mLoadedAdInfo = new TTPLoadedAdInfo(ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(),
                ad.getRevenue() > 0 ? TTPLoadedAdInfo.REVENUE_SOURCE_AD_VALUE : TTPLoadedAdInfo.REVENUE_SOURCE_NO_VALUE);
    }

    public TTPLoadedAdInfo getLoadedAdInfo() {
        return mLoadedAdInfo;
    }

    @Override
    public String getAdNetwork() {
        return mAdNetwork;
    }

    @Override
    public String getAdRequestId() {
        return mAdRequestId;
    }

    @Override
    public String getAdSourceName() {
        // This returns the same value as getAdNetwork: the network MAX reported, or whatever a
        // subclass wrote, such as a placeholder after a failed load.
        return mAdNetwork;
    }

    @Override
    public List<Pair<String, Long>> getAdapterResponseInfo() {
        // Each call builds a new list with one pair of network name and latency in milliseconds
        // for each waterfall response. The list is empty before any waterfall is set.
        List<Pair<String, Long>> responses = new ArrayList<Pair<String, Long>>();
        if (mMaxWaterfall != null) {
            for (MaxNetworkResponseInfo response : mMaxWaterfall.getNetworkResponses()) {
                responses.add(new Pair<String, Long>(response.getMediatedNetwork().getName(), response.getLatencyMillis()));
            }
        }
        return responses;
    }

    @Override
    public String adImpressionNetworkName() {
        // The impression getters delegate to the subclass, so they can differ from getAdNetwork.
        return maxNetworkName();
    }

    @Override
    public String adImpressionAdUnitId() {
        return maxAdUnitId();
    }

    @Override
    public String adImpressionAdFormat() {
        return maxAdFormat();
    }
}
