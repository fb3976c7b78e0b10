/*
 * Single constant, so every non-null value here is TTP_MMP_ADJUST.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMMPType {
    TTP_MMP_ADJUST
}
