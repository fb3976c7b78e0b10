/*
 * Contract for inclusion status, id and attribution data, plus forgetting the user.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Adjust {
    boolean isAdjustIncluded();

    void forgetUser();

    String getAdjustAttributionData();

    String getAdjustId();
}
