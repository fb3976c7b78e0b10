// Stand-in for Google Play services' advertising id client. The device here has no Play
// services, so it answers as such a device does: the id can't be read.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available on this device");
    }

    public static class Info {
        public String getId() {
            return null;
        }
    }
}
