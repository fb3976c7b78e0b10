package com.caltavia.ttplugins.core.common.testmode;

import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;

/**
 * Test mode reads the sections from the assets' testMode folder instead of the local ones.
 */
public class TTPConfigurationTestMode extends TTPConfiguration {

    public TTPConfigurationTestMode(TTPAppInfo appInfo) {
        super(appInfo);
    }

    @Override
    protected String getConfigurationsFolder() {
        return super.getConfigurationsFolder() + "/testMode";
    }
}
