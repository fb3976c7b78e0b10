/*
 * A GeoService with no state or members of its own.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.interfaces.GeoService;

public class TTPGeoService implements GeoService {

    public TTPGeoService(TTPServiceManager.ServiceMap serviceMap) {
    }
}
