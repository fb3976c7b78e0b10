/*
 * Three audience modes, as returned by PrivacySettings.getAudienceMode.
 */
package com.caltavia.ttplugins.core.enums;

public enum AudienceMode {
    CHILDREN,
    MIXED_CHILDREN,
    MIXED_UNKNOWN
}
