package com.zf3;

import android.app.Application;

import com.be.anrsupervisor.AnrSupervisor;
import com.helpshift.Helpshift;
import com.zf3.anrreporter.AnrReporter;
import com.zf3.analytics.AdjustAnalytics;
import com.zf3.core.events.GameApplicationOnCreateCalled;
import com.zf3.googleplayservices.PlayGamesAccessPoint;
import com.zf3.helpshift.HelpshiftHelpers;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;

import services.ServiceLocator;

/**
 * Hands ServiceLocator the application context, starts the services that must hear the app's
 * lifecycle events before any activity exists, and installs the help desk SDK.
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
        if (HelpshiftHelpers.isSupported())
            Helpshift.install(this, "YOUR_HELPSHIFT_PLATFORM_ID", "YOUR_HELPSHIFT_DOMAIN.helpshift.com", new HashMap<>());
        EventBus.getDefault().post(new GameApplicationOnCreateCalled());
    }
}
