package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {
    void setMobileAsConfig(boolean tagForChildDirectedTreatment, boolean isUA, List<String> testDevices);

    void setDisableB2BAdUnits(List<String> adUnitIds);

    void initializeMediation(TTPMediationProviderListener listener);

    /**
     * The ad units a platform that preloads should cache for the ad type. A platform whose
     * managers name their own units, as MAX's do, takes none.
     */
    default void setCacheAdUnits(TTPAdType adType, List<String> adUnits) {
    }

    /**
     * Whether an app-open ad must wait for the mediation to initialize before it loads.
     */
    boolean appOpenShouldWaitForMedInit();

    interface TTPMediationProviderListener {
        void onInit(boolean success);
    }
}
