// Stand-in for Amazon APS, an ad service that is not rebuilt. Amazon's bidding is not here: every
// request answers "no bid", on the main looper, as APS does when it has no ad for the slot.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {

    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(final DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError("no bid")));
    }
}
