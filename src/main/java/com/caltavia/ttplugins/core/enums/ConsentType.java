/*
 * A single constant, UNKNOWN, is the only non-null consent value.
 */
package com.caltavia.ttplugins.core.enums;

public enum ConsentType {
    UNKNOWN
}
