/*
 * Connects a native engine, identified by an opaque long handle, to Android notifications. It
 * schedules and cancels alarms, clears shown notifications, reads the notification extras of the
 * launch intent, asks for POST_NOTIFICATIONS and fetches the Firebase messaging token. Results go
 * back through native callbacks that receive nativePointer. The constructor registers the object
 * with the default EventBus and the service locator, and the GameActivityOnDestroyCalled handler
 * undoes both, so the @Subscribe handlers are meant to run only between those two points.
 */
package com.zf3.notifications;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.core.events.PermissionsResultReceived;
import com.zf3.notifications.events.InstanceIdTokenReceived;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class AndroidNotificationManager {
    /**
     * Tags the permission request so that onPermissionsResultReceived can ignore results that
     * belong to requests with other codes.
     */
    private final int permissionRequestCode = 12001;
    private final String postNotificationsPermission = Manifest.permission.POST_NOTIFICATIONS;

    /**
     * Opaque handle that is passed back unchanged to every native callback; the Java side never
     * interprets it.
     */
    private final long nativePointer;

    public AndroidNotificationManager(long nativePointer) {
        this.nativePointer = nativePointer;

        // From here on the @Subscribe methods receive events, and this registration must be undone
        // by onApplicationWillTerminate.
        EventBus.getDefault().register(this);

        ServiceLocator.getInstance().setService(AndroidNotificationManager.class, this);
    }

    public void cancel(int notificationId) {
        Context context = ServiceLocator.getInstance().getContext();

        // FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent, so
        // only an existing one with this request code and an equal NotificationBroadcastReceiver
        // intent is found.
        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent intent = PendingIntent.getBroadcast(context, notificationId, new Intent(context, NotificationBroadcastReceiver.class), flags);

        // Null means nothing is pending for this id, so there is nothing to cancel.
        if (intent == null) {
            return;
        }

        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
    }

    public void clearShown() {
        Context context = ServiceLocator.getInstance().getContext();

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Removes the notifications this app currently shows; pending alarms stay scheduled and
        // must be removed through cancel.
        manager.cancelAll();
    }

    /**
     * The launch intent carries "default" for a tap on the notification body, or a button's action
     * id, as set by NotificationBroadcastReceiver; the method returns null when the intent has no
     * extras.
     */
    public String getNotificationActionId() {
        Activity activity = ServiceLocator.getInstance().getActivity();
        Intent intent = activity.getIntent();
        android.os.Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        return extras.getString("action_id");
    }

    /**
     * Returns the data bundle of the notification that launched the activity, or null when the
     * launch did not come from a notification.
     */
    public android.os.Bundle getNotificationBundle() {
        Activity activity = ServiceLocator.getInstance().getActivity();
        Intent intent = activity.getIntent();
        android.os.Bundle extras = intent.getExtras(); // getExtras returns null if nothing is set
        if (extras == null) {
            return null;
        }

        return extras.getBundle("notification");
    }

    public boolean isRegisteredForNotifications() {
        // Below API 33 (TIRAMISU) POST_NOTIFICATIONS is not a runtime permission, so the app
        // counts as registered.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        Activity activity = ServiceLocator.getInstance().getActivity();
        int currentPermission = ContextCompat.checkSelfPermission(activity, postNotificationsPermission);
        return currentPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Subscribe
    public void onApplicationWillTerminate(GameActivityOnDestroyCalled evt) {
        EventBus.getDefault().unregister(this);


        // Passing null undoes the service registration made in the constructor.
        ServiceLocator.getInstance().setService(AndroidNotificationManager.class, null);
    }

    @Subscribe
    public void onInstanceIdTokenReceived(InstanceIdTokenReceived evt) {
        // The token carried in the event is not forwarded; the native side only learns that a new
        // token exists and receives the value through requestToken.
        onInstanceIdTokenReceived(nativePointer);
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived evt) {
        // Only an intent that carries a "notification" bundle counts as being woken by a
        // notification; every other new intent is ignored.
        android.os.Bundle bundle = getNotificationBundle();
        if (bundle == null) {
            return;
        }

        onHasBeenWokenByNotification(nativePointer);
    }

    @Subscribe
    public void onPermissionsResultReceived(PermissionsResultReceived evt) {
        // Results on older APIs and results with a different request code belong to other flows.
        if (
            android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || evt.requestCode != permissionRequestCode
        ) {
            return;
        }

        // The loop is bounded by the shorter array so that a length mismatch cannot index past
        // either one; each POST_NOTIFICATIONS entry triggers exactly one success or failure
        // callback.
        for (int i = 0; i < Math.min(evt.permissions.length, evt.grantResults.length); ++i) {
            if (Objects.equals(evt.permissions[i], postNotificationsPermission)) {
                if (evt.grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onRegisterForNotificationsSucceeded(nativePointer);
                }
                else {
                    onRegisterForNotificationsFailed(nativePointer);
                }
            }
        }
    }

    /**
     * Success is reported at once when no prompt is needed; otherwise the answer arrives later and
     * asynchronously through onPermissionsResultReceived.
     */
    public void registerForNotifications() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onRegisterForNotificationsSucceeded(nativePointer);
            return;
        }

        Activity activity = ServiceLocator.getInstance().getActivity();
        if (ContextCompat.checkSelfPermission(activity, postNotificationsPermission) == PackageManager.PERMISSION_GRANTED) {
            onRegisterForNotificationsSucceeded(nativePointer);
            return;
        }

        activity.requestPermissions(new String[] {postNotificationsPermission}, permissionRequestCode);
    }

    public void requestToken() {
        // The fetch is asynchronous: on success the value goes to native code through
        // onInstanceIdTokenRetrieved, while a failure is only logged and triggers no native
        // callback.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String tokenValue) {
                ZLog.info("Notifications", "Token retrieved: " + tokenValue);

                onInstanceIdTokenRetrieved(nativePointer, tokenValue);
            }
        })
        .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                ZLog.errorWithException("Notifications", "Token retrieval failed: ", e);
            }
        });
    }

    public void schedule(android.os.Bundle data) {
        // A missing "id" becomes -1 and a missing "delay" becomes 1 second; for example, a bundle
        // with id 7 and no delay schedules id 7 after 1 second.
        int id = data.getInt("id", -1);
        int delaySeconds = data.getInt("delay", 1);

        Context context = ServiceLocator.getInstance().getContext();
        util.NotificationScheduler.schedule(context, id, delaySeconds, data);
    }

    /**
     * Implemented in native code; each callback receives nativePointer so it can find its native
     * owner.
     */
    private native void onHasBeenWokenByNotification(long handle);
    private native void onInstanceIdTokenReceived(long handle);
    private native void onInstanceIdTokenRetrieved(long handle, String value);

    private native void onRegisterForNotificationsFailed(long handle);
    private native void onRegisterForNotificationsSucceeded(long handle);
}
