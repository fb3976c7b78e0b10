package com.caltavia.ttplugins.core.revenueTracker;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.RevenueTracker;

public class TTPRevenueTracker implements RevenueTracker {

    public TTPRevenueTracker(TTPServiceManager.ServiceMap serviceMap) {
    }
}
