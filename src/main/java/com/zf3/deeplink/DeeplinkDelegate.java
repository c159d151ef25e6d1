package com.zf3.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;

import com.zf3.core.events.NewIntentReceived;

import da.j_2;

import framework.ActivityHolder;

/**
 * Hands the URI the activity was opened with to native code, once at init and again on each new
 * intent.
 */
@Keep
public class DeeplinkDelegate
{
    /**
     * Returns without a call when there is no activity, intent or data URI.
     */
    private void openDeeplinkFromIntent()
    {
        Activity activity = ActivityHolder.getInstance().getActivity();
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
        ActivityHolder.getInstance().getEventBus().p(this);
    }

    public void init()
    {
        // Subscribes before reading the current intent, so later intents are also delivered.
        ActivityHolder.getInstance().getEventBus().n(this);
        openDeeplinkFromIntent();
    }

    @j_2
    public void onNewIntent(NewIntentReceived eventArgs)
    {
        openDeeplinkFromIntent();
    }

    // region Native methods
    private native void openedWithDeeplink(String deeplink);
    // endregion
}
