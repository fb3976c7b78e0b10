// Part of the stand-in for the Adjust SDK, which the reachable registry does not serve (see Adjust.java).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeferredDeeplinkResponseListener {
    /**
     * @return true when the SDK should open the link itself.
     */
    boolean launchReceivedDeeplink(Uri deeplink);
}
