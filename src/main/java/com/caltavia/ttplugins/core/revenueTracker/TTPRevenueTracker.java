/*
 * Keeps a running revenue total per ad type in local storage and, on each call, adds the new
 * revenue and pushes the updated total to analytics as a user property. Storage is looked up once
 * at construction. Analytics is looked up on every call, and when it is absent only the stored
 * total changes.
 */
package com.caltavia.ttplugins.core.revenueTracker;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds up each ad type's revenue across starts and keeps the totals as analytics user properties.
 */
public class TTPRevenueTracker implements RevenueTracker {

    private final TTPServiceManager.ServiceMap mServiceMap;
    private final TTPLocalStorage mLocalStorage;

    public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
        mLocalStorage = serviceMap.getService(TTPLocalStorage.class);
    }

    @Override
    public void trackAdUserProperties(TTPAdType adType, double revenue) {
        // The key comes from the enum name in lower case, so REWARDED_ADS gives
        // adRevenue_rewarded_ads.
        String key = "adRevenue_" + adType.name().toLowerCase();
        // A missing key counts as zero. For example, a stored 0.05 plus a revenue of 0.02 gives
        // about 0.07, held as a float.
        float total = mLocalStorage.getFloat(key, 0f) + (float) revenue;
        mLocalStorage.setFloat(key, total);
        Analytics analytics = mServiceMap.getService(Analytics.class);
        if (analytics != null) {
            Map<String, String> userProperties = new HashMap<String, String>();
            userProperties.put(key, String.valueOf(total));
            analytics.setUserProperties(userProperties);
        }
    }
}
