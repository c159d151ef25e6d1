/*
 * Stand-in for the Adjust SDK (attribution service, absent here): keeps the config, the listeners
 * and the external device id it is given and records processed deeplinks. It sends nothing, so no
 * attribution, session or event callback ever comes by itself, and no adid becomes known.
 */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    /** What the SDK was given, for anyone who looks. */
    public static volatile AdjustConfig config;
    public static volatile String externalDeviceId;
    public static final List<AdjustDeeplink> processedDeeplinks = new ArrayList<>();

    private static final List<OnAdidReadListener> adidListeners = new ArrayList<>();

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void processDeeplink(AdjustDeeplink deeplink, Context context) {
        processedDeeplinks.add(deeplink);
    }

    public static void setExternalDeviceIdInDelay(String deviceId) {
        externalDeviceId = deviceId;
    }

    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        listener.onSdkVersionRead("stand-in");
    }

    /** The adid comes from the attribution service, so none is known here: the listener waits. */
    public static synchronized void getAdid(OnAdidReadListener listener) {
        adidListeners.add(listener);
    }
}
