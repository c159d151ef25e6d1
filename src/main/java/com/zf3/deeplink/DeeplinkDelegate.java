/*
 * Passes the data URI of the current activity's intent to native code as a string. init registers
 * with the event bus and checks the intent once, and each NewIntentReceived event checks it again.
 * cleanup unregisters, which ends the event-driven checks.
 */
package com.zf3.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

import com.zf3.core.events.NewIntentReceived;

import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

@Keep
public class DeeplinkDelegate
{
    /**
     * Returns silently when the activity, the intent or its data is missing, so nothing reaches
     * native code.
     */
    private void openDeeplinkFromIntent()
    {
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null)
            return;

        Intent intent = activity.getIntent();
        if (intent == null)
            return;

        Uri data = intent.getData();
        if (data == null)
            return;

        openedWithDeeplink(data.toString());
    }

    public void cleanup()
    {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    public void init()
    {
        ServiceLocator.getInstance().getEventBus().register(this);
        openDeeplinkFromIntent();
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived eventArgs)
    {
        openDeeplinkFromIntent();
    }

    // region Native methods
    private native void openedWithDeeplink(String deeplink);
    // endregion
}
