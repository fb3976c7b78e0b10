package com.caltavia.ttplugins.core.common.httpconnector;

/**
 * Makes the connectors the plugins use to reach their servers, over HTTPS unless the global
 * config turns it off.
 */
public class TTPHttpConnectorFactory {

    private final boolean mWorkWithHttps;

    public TTPHttpConnectorFactory(boolean workWithHttps) {
        mWorkWithHttps = workWithHttps;
    }

    public TTPHttpConnector createHttpConnector() {
        return new TTPHttpConnector(mWorkWithHttps);
    }
}
