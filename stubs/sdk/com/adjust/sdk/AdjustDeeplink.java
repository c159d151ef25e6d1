/*
 * Stand-in for the Adjust SDK's AdjustDeeplink: the deeplink URI handed to processDeeplink.
 */
package com.adjust.sdk;

import android.net.Uri;

public class AdjustDeeplink {
    private final Uri url;

    public AdjustDeeplink(Uri url) {
        this.url = url;
    }

    public Uri getUrl() {
        return url;
    }
}
