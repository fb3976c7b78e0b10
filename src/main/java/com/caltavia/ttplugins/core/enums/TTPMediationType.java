/*
 * Three mediation platform constants; the enum carries no data.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMediationType {
    ADMOB,
    MAX,
    CLOUDX
}
