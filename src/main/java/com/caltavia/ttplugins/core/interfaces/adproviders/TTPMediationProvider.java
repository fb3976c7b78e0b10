package com.caltavia.ttplugins.core.interfaces.adproviders;

import java.util.List;

public interface TTPMediationProvider {
    void setMobileAsConfig(boolean tagForChildDirectedTreatment, boolean isUA, List<String> testDevices);

    void setDisableB2BAdUnits(List<String> adUnitIds);

    void initializeMediation(TTPMediationProviderListener listener);

    interface TTPMediationProviderListener {
        void onInit(boolean success);
    }
}
