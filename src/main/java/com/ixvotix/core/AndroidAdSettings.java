/*
 * Lets native code reach the ad settings: construction registers the instance, consent changes go
 * out as GdprConsentStatusChanged on the default bus, and cleanup unregisters it.
 */
package com.ixvotix.core;

import services.ServiceLocator;

/**
 * The native ad settings; registers itself on construction.
 */
public class AndroidAdSettings
{
    public AndroidAdSettings()
    {
        ServiceLocator.getInstance().registerService(this);
    }

    public void notifyConsentStatusChanged()
    {
        ServiceLocator.getInstance().getEventBus().post(new GdprConsentStatusChanged());
    }

    public void cleanup()
    {
        ServiceLocator.getInstance().setService(AndroidAdSettings.class, null);
    }

    public native boolean nativeIsConsentGiven();
}
