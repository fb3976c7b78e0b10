/*
 * Implements both Clik marker interfaces; its constructor keeps nothing from the service map.
 */
package com.caltavia.ttplugins.core.clikinfo;

import com.caltavia.ttplugins.core.TTPServiceManager;

public class TTPClikInfoService implements ClikInfoUnityBridge, ClikOffer {

    public TTPClikInfoService(TTPServiceManager.ServiceMap serviceMap) {
    }
}
