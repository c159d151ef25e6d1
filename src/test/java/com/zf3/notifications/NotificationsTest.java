/*
 * Tests AndroidNotificationManager and the Firebase messaging service against Robolectric's alarm
 * and notification managers, with engine callbacks replaced by a recorder of short labels. A local
 * notification is scheduled as an alarm from a Bundle. It is shown when the test fires the next
 * alarm and idles the main looper, and is then inspected, opened or dismissed through its pending
 * intents. Other tests cover the notification permission request and its result code, push token
 * delivery to the engine and to receivers in this package, and remote messages turned into
 * scheduled notifications. A GameActivity started with the launch intent is set up before each
 * test and destroyed after it.
 */
package com.zf3.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zf3.GameActivity;
import com.zf3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import services.NotificationFilter;
import services.ServiceLocator;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationsTest.Engine.class)
public class NotificationsTest
{
    /**
     * Shared by all tests and cleared before each one.
     */
    static final List<String> calls = new ArrayList<>();

    @Implements(AndroidNotificationManager.class)
    public static class Engine
    {
        @Implementation protected void onHasBeenWokenByNotification(long h) { calls.add("woken"); }
        @Implementation protected void onInstanceIdTokenReceived(long h) { calls.add("token received"); }
        @Implementation protected void onInstanceIdTokenRetrieved(long h, String v) { calls.add("token " + v); }
        @Implementation protected void onRegisterForNotificationsFailed(long h) { calls.add("denied"); }
        @Implementation protected void onRegisterForNotificationsSucceeded(long h) { calls.add("granted"); }
    }

    Application app = RuntimeEnvironment.getApplication();
    ActivityController<GameActivity> controller;
    AndroidNotificationManager manager;
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    ShadowNotificationManager shown = shadowOf(notifications);

    @Before
    public void start()
    {
        calls.clear();
        // Started with the package's launch intent, as a launcher would start it.
        controller = Robolectric.buildActivity(GameActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Handle 1 is passed to every engine callback, though the recorder ignores it.
        manager = new AndroidNotificationManager(1);
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
    }

    /**
     * Takes key and value strings in pairs; an odd count would read past the end of the array.
     */
    static Bundle bundle(String... pairs)
    {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2)
            b.putString(pairs[i], pairs[i + 1]);
        return b;
    }

    void fireAlarm()
    {
        // Fires only the earliest scheduled alarm, then lets the main looper run what it posted,
        // which is what displays the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void schedulesShowsCancelsAndFilters()
    {
        // The empty title is replaced by "Game", which is also the name given to the channel.
        Bundle data = bundle("title", "", "message", "Hi", "category_id", "game", "collapse_id", "3");
        data.putInt("id", 7);
        // A delay of 60 becomes an alarm 60000 ms ahead on the elapsed-realtime clock.
        data.putInt("delay", 60);
        data.putBundle("channel_info", bundle("channel_id", "app_name", "channel_importance", "4", "sound", "ding"));
        // The "default" entry does not become a button; only "play" does, so one action is
        // expected.
        data.putBundle("actions", bundle("default", "Open", "play", "Play"));
        manager.schedule(data);

        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireAlarm();
        // With collapse_id 3 the notification is posted under 3 << 16 = 196608, not under id 7.
        Notification n = shown.getNotification(3 << 16);
        assertEquals("Game", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
        // The small icon comes from the app's drawable; a large icon is set as well.
        assertEquals(R.drawable.notification_icon_small, n.getSmallIcon().getResId());
        assertTrue(n.getLargeIcon() != null);
        assertEquals(1, n.actions.length);
        assertEquals("Play", n.actions[0].title);
        NotificationChannel channel = notifications.getNotificationChannel("app_name");
        assertEquals("Game", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Importance "4" maps to IMPORTANCE_HIGH, and sound "ding" becomes a raw resource URI in
        // the package.
        assertEquals("android.resource://com.zf3/raw/ding", channel.getSound().toString());

        // clearShown removes every displayed notification.
        manager.clearShown();
        assertEquals(0, shown.size());

        data.putInt("id", 8);
        manager.schedule(data);
        // Cancelling an unknown id (9) leaves the alarm for 8 in place; cancelling 8 removes it.
        manager.cancel(9);
        assertEquals(1, alarms.getScheduledAlarms().size());
        manager.cancel(8);
        assertEquals(0, alarms.getScheduledAlarms().size());

        // A NotificationFilter that answers true stops display: the alarm fires but nothing is
        // shown. The filter is removed straight after so later tests are unaffected.
        ServiceLocator.getInstance().setService(NotificationFilter.class, () -> true);
        manager.schedule(data);
        fireAlarm();
        ServiceLocator.getInstance().setService(NotificationFilter.class, null);
        assertEquals(0, shown.size());
    }

    @Test
    public void opensFromNotificationAndActionButton() throws Exception
    {
        // There is no collapse_id here, so the notification is posted under its own id, 4.
        Bundle data = bundle("message", "Hi", "category_id", "game");
        data.putInt("id", 4);
        data.putBundle("actions", bundle("play", "Play"));
        manager.schedule(data);
        fireAlarm();
        Notification n = shown.getNotification(4);

        // Tapping the notification starts an activity. Passing that intent to the running activity
        // reports "woken" and exposes action id "default" and the original bundle.
        n.contentIntent.send();
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("woken"), calls);
        assertEquals("default", manager.getNotificationActionId());
        assertEquals("Hi", manager.getNotificationBundle().getString("message"));

        // A plain VIEW intent does not report a wake and clears the stored bundle.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of("woken"), calls);
        assertNull(manager.getNotificationBundle());

        // The action button dismisses the notification and launches GameActivity with action_id
        // "play" and the original data under "notification".
        n.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shown.size());
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("play", launch.getStringExtra("action_id"));
        assertEquals("Hi", launch.getBundleExtra("notification").getString("message"));

        // Shown under collapse_id << 16, and dismissed under it too.
        data.putInt("id", 8);
        data.putString("collapse_id", "2");
        manager.schedule(data);
        fireAlarm();
        // The button is found under 2 << 16 = 131072, and dismissal clears that same id rather
        // than 8.
        shown.getNotification(2 << 16).actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shown.size());
        launch = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("play", launch.getStringExtra("action_id"));
    }

    @Test
    public void asksForPermissionAndReportsTheAnswer()
    {
        String[] permission = {Manifest.permission.POST_NOTIFICATIONS};
        GameActivity activity = controller.get();
        assertFalse(manager.isRegisteredForNotifications());
        manager.registerForNotifications();
        // The request uses code 12001; no callback is made until a result arrives.
        assertEquals(12001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(), calls);

        // A result with another code is ignored. The two results for 12001 report "denied" and
        // then "granted".
        activity.onRequestPermissionsResult(1, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(12001, permission, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(12001, permission, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("denied", "granted"), calls);

        // Once the permission is held, registering reports success straight away.
        shadowOf(app).grantPermissions(permission);
        assertTrue(manager.isRegisteredForNotifications());
        manager.registerForNotifications();
        assertEquals(List.of("denied", "granted", "granted"), calls);
    }

    @Test
    public void deliversPushTokens()
    {
        // The token request finishes on the main looper and delivers whatever token Firebase
        // returns.
        manager.requestToken();
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("token " + FirebaseMessaging.getInstance().getToken().getResult()), calls);

        // Two receivers listen for the token action: one in this package and one in another app.
        ComponentName receiver = new ComponentName(app, "com.zf3.TokenListener");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED"));
        ComponentName otherApp = new ComponentName("com.other.game", "com.other.game.TokenListener");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(otherApp);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(otherApp, new IntentFilter("com.zf3.notifications.FIREBASE_TOKEN_RECEIVED"));
        // A new token is reported to the engine as the second entry. It is also broadcast
        // explicitly to this package's receiver with a "token" extra, while the other app's
        // receiver gets nothing.
        Robolectric.setupService(FirebaseMessagingService.class).onNewToken("t1");
        assertEquals("token received", calls.get(1));
        Intent sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> receiver.equals(i.getComponent())).findFirst().get();
        assertEquals("t1", sent.getStringExtra("token"));
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> otherApp.equals(i.getComponent())));
    }

    @Test
    public void schedulesRemoteMessages()
    {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // Remote values arrive as strings: id "11", and delay "5" seconds becomes 5000 ms.
        // "content" becomes the text, and the JSON in customData supplies collapse_id and
        // channel_info as local fields would.
        service.onMessageReceived(new RemoteMessage(bundle("id", "11", "delay", "5", "title", "T", "content", "C",
                "customData", "{\"collapse_id\":\"2\",\"channel_info\":{\"channel_id\":\"news\"}}")));
        shadowOf(getMainLooper()).idle();
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireAlarm();
        // collapse_id 2 places it under 2 << 16.
        Notification n = shown.getNotification(2 << 16);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", n.getChannelId());

        // These two messages leave a single alarm; firing it shows id 12, with the broken
        // customData adding no collapse id.
        service.onMessageReceived(new RemoteMessage(bundle("id", "12", "customData", "{broken")));
        service.onMessageReceived(new RemoteMessage(bundle("id", "13")));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        fireAlarm();
        assertTrue(shown.getNotification(12) != null);
    }
}
