package com.zf3.analytics;

import java.util.HashMap;

import services.ServiceLocator;

/**
 * The Java side of the engine's analytics object, created by the engine with its pointer. It
 * becomes the consumer of the registered AdjustAnalytics and passes each callback to the engine.
 */
public class AdjustAnalyticsConsumer {

    private final long nativePtr;
    private final AdjustAnalytics analytics;

    public AdjustAnalyticsConsumer(long nativePtr) {
        this.nativePtr = nativePtr;
        analytics = ServiceLocator.getInstance().get(AdjustAnalytics.class);
        // Paired with the call in cleanup(). Callbacks queued so far are replayed here.
        analytics.setConsumer(this);
    }

    public void cleanup() {
        analytics.setConsumer(null);
    }

    public String getAdid() {
        return analytics.getAdid();
    }

    public void updateExternalDeviceId(String deviceId) {
        analytics.updateExternalDeviceId(deviceId);
    }

    void deeplinkResponse(String deeplink) {
        onDeeplinkResponse(nativePtr, deeplink);
    }

    void attributionChanged(HashMap<String, String> attribution) {
        onAttributionChanged(nativePtr, attribution);
    }

    void eventTrackingSucceeded(String eventToken) {
        onEventTrackingSucceeded(nativePtr, eventToken);
    }

    void eventTrackingFailed(String eventToken) {
        onEventTrackingFailed(nativePtr, eventToken);
    }

    void sessionTrackingSucceeded(String message) {
        onSessionTrackingSucceeded(nativePtr, message);
    }

    void sessionTrackingFailed(String message) {
        onSessionTrackingFailed(nativePtr, message);
    }

    private native void onDeeplinkResponse(long nativePtr, String deeplink);
    private native void onAttributionChanged(long nativePtr, HashMap<String, String> attribution);
    private native void onEventTrackingSucceeded(long nativePtr, String eventToken);
    private native void onEventTrackingFailed(long nativePtr, String eventToken);
    private native void onSessionTrackingSucceeded(long nativePtr, String message);
    private native void onSessionTrackingFailed(long nativePtr, String message);
}
