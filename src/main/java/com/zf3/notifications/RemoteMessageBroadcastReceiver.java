/*
 * Turns the string extras of a received broadcast into the bundle layout
 * NotificationBroadcastReceiver reads, and passes it to NotificationScheduler with the message's
 * id and delay. The "content" extra is stored as "message". Each top-level field of the customData
 * JSON becomes a nested bundle when its value parses as a JSON object, and a plain string
 * otherwise.
 */
package com.zf3.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import util.BundleUtils;
import util.NotificationScheduler;

//
// This class listens for remote messages, parses them and schedules them as notifications.
//
public class RemoteMessageBroadcastReceiver extends BroadcastReceiver {

    /**
     * Returns null for any string that is not a JSON object, so the caller can fall back to
     * storing a string; nested values are kept only as their string form. For example,
     * {"channel_id":"x"} gives a bundle with channel_id "x", and "hello" gives null.
     */
    private static Bundle parseJsonToBundle(String data) {
        try {
            Bundle bundle = new Bundle();

            JSONObject json = new JSONObject(data);
            Iterator<String> iterator = json.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                bundle.putString(key, json.getString(key));
            }

            return bundle;
        }
        catch(JSONException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent originalIntent) {
        Bundle originalData = originalIntent.getExtras();

        if (originalData == null)
            return;

        // The id defaults to -1 and the delay to 1 second when these extras are absent.
        int notificationId = BundleUtils.getInt(originalData, "id", -1);
        int delaySeconds = BundleUtils.getInt(originalData, "delay", 1);

        String title = originalData.getString("title");
        String message = originalData.getString("content");
        String customData = originalData.getString("customData");

        // Send no notification if no data is provided in a message
        if (title == null && message == null && customData == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("id", notificationId);
        bundle.putString("title", title);
        bundle.putString("message", message);

        // Parse custom data
        if (customData != null) {
            try {
                JSONObject customJson = new JSONObject(customData);
                Iterator<String> iterator = customJson.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = customJson.getString(key);

                    // This is how customData fields such as "channel_info" or "actions" become the
                    // nested bundles that NotificationBuilder reads with getBundle.
                    Bundle inner = parseJsonToBundle(value);
                    if (inner != null) {
                        bundle.putBundle(key, inner);
                    }
                    else {
                        bundle.putString(key, value);
                    }
                }
            } catch (JSONException e) {
                // On invalid JSON, the fields parsed before the error are kept and the
                // notification is still scheduled with its title and message.
                Log.e("Notifications", "Custom data object is not a valid JSON: ", e);
            }
        }

        NotificationScheduler.schedule(context, notificationId, delaySeconds, bundle);
    }
}
