package com.zf3;

import android.app.Application;

import com.be.anrsupervisor.AnrSupervisor;
import com.zf3.anrreporter.AnrReporter;
import com.zf3.analytics.AdjustAnalytics;
import com.zf3.core.events.GameApplicationOnCreateCalled;
import com.zf3.googleplayservices.PlayGamesAccessPoint;

import org.greenrobot.eventbus.EventBus;

import services.ServiceLocator;

/**
 * Hands ServiceLocator the application context and starts the services that must hear the app's
 * lifecycle events before any activity exists.
 */
public class GameApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ServiceLocator.getInstance().setApplicationContext(this);
        AnrReporter.init();
        AnrSupervisor.init();
        AdjustAnalytics.init();
        PlayGamesAccessPoint.init();
        EventBus.getDefault().post(new GameApplicationOnCreateCalled());
    }
}
