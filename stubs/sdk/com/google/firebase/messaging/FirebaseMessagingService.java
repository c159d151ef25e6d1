/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the base class of the app's
 * messaging service. The push service that would call onNewToken and onMessageReceived is absent
 * here; whoever plays it calls them on the created service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public void onMessageReceived(RemoteMessage message)
    {
    }

    public void onNewToken(String token)
    {
    }
}
