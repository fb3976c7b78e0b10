// Part of the stand-in for Amazon APS, an ad service that is not rebuilt (see DTBAdRequest.java).
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdError " + message;
    }
}
