package com.caltavia.ttplugins.core.cpe;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.CpeEventManager;

/**
 * Reports each completed mission to the measurement partner as a CPE event named by the mission's
 * number; the partner maps it to its own event.
 */
public class TTPCpeEventManager implements CpeEventManager {

    private static final String TAG = TTPCpeEventManager.class.getSimpleName();
    private final TTPServiceManager.ServiceMap mServiceMap;

    public TTPCpeEventManager(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
    }

    @Override
    public void setLevel(int level) {
        Log.d(TAG, "setLevel:: " + level);
        AppsFlyer mmpService = mServiceMap.getService(AppsFlyer.class);
        if (mmpService != null) {
            mmpService.logCpeEvent(String.valueOf(level));
        }
    }
}
