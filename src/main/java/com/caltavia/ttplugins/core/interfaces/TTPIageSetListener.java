/*
 * Called when an age is set in mixed mode; registered through PrivacySettings.addListener.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTPIageSetListener {
    void ageWasSetInMixedMode();
}
