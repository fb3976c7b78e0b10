/*
 * Privacy state the plugins query: the audience mode, the consent value, GDPR jurisdiction and two
 * consent flags, plus a raw privacy map. Two kinds of listener can be added: one for consent
 * updates and one for an age being set in mixed mode.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.Map;

public interface PrivacySettings {
    void addListener(Listener listener);

    void addListener(TTPIageSetListener listener);

    AudienceMode getAudienceMode();

    ConsentType getConsent();

    boolean isGdprJurisdiction();

    boolean hasUserConsentedToPersonalizedAds();

    boolean hasUserGrantedConsentToPersonalData();

    Map<String, Object> getPrivacyMap();

    interface Listener {
        void onConsentUpdate();
    }
}
