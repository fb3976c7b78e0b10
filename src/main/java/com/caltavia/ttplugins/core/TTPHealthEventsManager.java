package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;

public class TTPHealthEventsManager implements TTPIHealthEventsManager {

    public TTPHealthEventsManager(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration configuration) {
    }
}
