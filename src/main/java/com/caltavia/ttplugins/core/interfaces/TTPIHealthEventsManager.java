/*
 * Takes the banners key through setBannersKey and declares nothing else.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTPIHealthEventsManager {
    void setBannersKey(String bannersKey);
}
