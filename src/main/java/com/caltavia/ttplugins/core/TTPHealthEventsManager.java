/*
 * A health events manager whose only state is the banner key it is given.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;

public class TTPHealthEventsManager implements TTPIHealthEventsManager {

    /**
     * Null until setBannersKey is called; each call replaces it.
     */
    private String mBannersKey;

    public TTPHealthEventsManager(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration configuration) {
    }

    // The banner ad unit whose health is watched.
    @Override
    public void setBannersKey(String bannersKey) {
        mBannersKey = bannersKey;
    }
}
