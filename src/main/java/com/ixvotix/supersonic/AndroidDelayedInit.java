/*
 * Puts Supersonic start-up behind a native gate: the constructor registers this object so
 * SupersonicInitializer asks nativeCanInit first, notifyTryInit posts a retry event and cleanup
 * unregisters it.
 */
package com.ixvotix.supersonic;

import services.ServiceLocator;

public class AndroidDelayedInit
{
    public AndroidDelayedInit()
    {
        ServiceLocator.getInstance().registerService(this);
    }

    public void notifyTryInit()
    {
        ServiceLocator.getInstance().getEventBus().post(new TryInitSupersonicSdk());
    }

    public void cleanup()
    {
        ServiceLocator.getInstance().setService(AndroidDelayedInit.class, null);
    }


    public native boolean nativeCanInit();
}
