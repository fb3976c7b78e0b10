package com.caltavia.ttplugins.core.common;

import java.util.Map;

/**
 * The player's consent, from the privacy settings' map, as the mediations take it.
 */
public class TTPConsentData {

    private final Map<String, Object> mPrivacyMap;

    public TTPConsentData(Map<String, Object> privacyMap) {
        mPrivacyMap = privacyMap;
    }

    private boolean flag(String key) {
        return Boolean.TRUE.equals(mPrivacyMap.get(key));
    }

    public boolean gotConsent() {
        return flag("gotConsent");
    }

    public boolean tagForChildDirectedTreatment() {
        return flag("tagForChildDirectedTreatment");
    }

    public boolean isUA() {
        return flag("isUA");
    }
}
