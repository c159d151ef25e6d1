/*
 * Receives Firebase Cloud Messaging callbacks and passes them on inside the app. A data payload
 * becomes a REMOTE_MESSAGE_RECEIVED broadcast that carries each data pair as a string extra. A new
 * token is posted on EventBus and is also broadcast as FIREBASE_TOKEN_RECEIVED under the "token"
 * extra. Both broadcasts go through broadcastToReceivers.
 */
package com.zf3.notifications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.zf3.notifications.events.InstanceIdTokenReceived;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Copies each key/value pair as a string extra; an empty map gives an empty bundle.
     */
    private static Bundle toBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> e : map.entrySet())
            bundle.putString(e.getKey(), e.getValue());

        return bundle;
    }

    /**
     * From Android 8 implicit broadcasts do not reach manifest receivers, so each matching
     * receiver of this app gets its own explicit copy of the intent.
     */
    private static void broadcastToReceivers(Context context, Intent intent) {
        // Looking for receivers registered in the app manifest
        intent.setPackage(context.getPackageName());
        PackageManager pm = context.getPackageManager();
        // Finds the receivers in this package whose filters match the intent; when none match,
        // nothing is sent.
        List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo info : infos) {
            // Each receiver gets a copy, so the shared intent never has a component set and each
            // copy targets exactly one receiver.
            Intent broadcastIntent = new Intent(intent);
            broadcastIntent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name));

            context.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // A message with only a notification payload and no data causes no broadcast here.
            Map<String, String> data = remoteMessage.getData();

            Intent intent = new Intent();
            intent.setAction("com.zf3.notifications.REMOTE_MESSAGE_RECEIVED");
            intent.putExtras(toBundle(data));

            broadcastToReceivers(this, intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.d("Notifications", String.format("Refreshed token received: \"%s\".", token));

        // Reaches AndroidNotificationManager.onInstanceIdTokenReceived only while that manager is
        // registered on the default EventBus.
        EventBus.getDefault().post(new InstanceIdTokenReceived(token));

        Intent intent = new Intent();
        intent.setAction("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED");

        Bundle bundle = new Bundle();
        bundle.putString("token", token);

        intent.putExtras(bundle);
        broadcastToReceivers(this, intent);
    }
}
