package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.content.Context;

import com.caltavia.ttplugins.core.common.TTPConsentData;

/**
 * Hands the player's consent to a mediation platform.
 */
public interface TTPForwardConsent {
    void setConsent(Context context, TTPConsentData consentData);
}
