package com.ixvotix.core;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import services.ServiceLocator;

/**
 * The ad context: the native ad core creates it, and it registers itself. It owns the ad event bus
 * and the one ad thread, on which it asks for the advertising id; AdvertisingId.Updated is posted
 * on the ad bus once the id is known.
 */
public class ZAdContext
{
    private final boolean m_isDebug;
    private final EventBus m_adEventBus = EventBus.builder().build();
    private final ExecutorService m_adThread = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ad"));
    private volatile String m_advertisingId = null;

    public ZAdContext(boolean isDebug)
    {
        m_isDebug = isDebug;
        ServiceLocator.getInstance().register(ZAdContext.class, this);
        Context context = ServiceLocator.getInstance().getApplicationContext();
        runOnAdThread(() -> AdvertisingId.request(context, this::setAdvertisingId));
    }

    public void cleanup()
    {
        ServiceLocator.getInstance().setService(ZAdContext.class, null);
        m_adThread.shutdown();
    }

    public boolean isDebug()
    {
        return m_isDebug;
    }

    public EventBus getAdEventBus()
    {
        return m_adEventBus;
    }

    /**
     * Null until the advertising id is known.
     */
    public String getAdvertisingId()
    {
        return m_advertisingId;
    }

    public void runOnAdThread(Runnable operation)
    {
        m_adThread.execute(operation);
    }

    private void setAdvertisingId(String advertisingId)
    {
        m_advertisingId = advertisingId;
        m_adEventBus.post(new AdvertisingId.Updated());
    }
}
