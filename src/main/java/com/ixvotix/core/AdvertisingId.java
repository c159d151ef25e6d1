package com.ixvotix.core;

import android.adservices.adid.AdId;
import android.adservices.adid.AdIdManager;
import android.content.Context;
import android.os.Build;
import android.os.OutcomeReceiver;

import com.zf3.core.ZLog;

import java.util.function.Consumer;

/**
 * The device's advertising id, asked of the platform's ad services (Android 13 and later).
 */
public class AdvertisingId
{
    private static final String TAG = "AdvertisingId";

    /**
     * Posted on the ad event bus once the advertising id is known.
     */
    public static class Updated
    {
    }

    /**
     * Hands the id to onKnown, on the thread that delivers the ad services' answer, once they
     * answer; logs a warning and hands nothing when they cannot.
     */
    static void request(Context context, Consumer<String> onKnown)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            ZLog.warning(TAG, "No advertising id before Android 13.");
            return;
        }

        try
        {
            AdIdManager.get(context).getAdId(Runnable::run, new OutcomeReceiver<AdId, Exception>() {
                @Override
                public void onResult(AdId adId)
                {
                    onKnown.accept(adId.getAdId());
                }

                @Override
                public void onError(Exception error)
                {
                    ZLog.warning(TAG, "Advertising id is not available: " + error);
                }
            });
        }
        catch (RuntimeException | LinkageError error)
        {
            ZLog.warning(TAG, "Advertising id is not available: " + error);
        }
    }
}
