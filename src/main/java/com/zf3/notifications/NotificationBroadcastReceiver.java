/*
 * Shows a local notification when a broadcast with a "notification" bundle arrives, unless a
 * registered NotificationFilter blocks it. NotificationBuilder reads the keys id, collapse_id,
 * title, message, channel_info, category_id and actions, sets up title, icons, tap intent, sound,
 * buttons and channel, and then posts the notification. A tap on the body relaunches the app with
 * action id "default". A button tap goes to NotificationActionListener, which cancels the
 * notification and relaunches the app with the button's id; in both cases the "notification" and
 * "action_id" extras are what AndroidNotificationManager reads back.
 */
package com.zf3.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.zf3.core.ZLog;

import res.NotificationIcons;
import services.NotificationFilter;
import services.ServiceLocator;
import util.BundleUtils;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    /**
     * With no NotificationFilter registered, every notification is allowed; otherwise the filter
     * decides.
     */
    static boolean isNotificationAllowed() {
        NotificationFilter filter = ServiceLocator.getInstance().getService(NotificationFilter.class);
        return filter == null || !filter.blocksNotifications();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!isNotificationAllowed())
            return;

        Bundle intentExtras = intent.getExtras();

        // Broadcasts without a "notification" bundle are dropped silently.
        Bundle bundle = intentExtras.getBundle("notification");
        if (bundle == null) {
            return;
        }

        NotificationBuilder builder = new NotificationBuilder(context, bundle);
        builder.show();
    }

    /**
     * One instance per notification: show() creates the builder field and the helper methods write
     * into it, so the helpers only work when called from show.
     */
    private static class NotificationBuilder {
        private Context context;
        private Bundle data;
        NotificationCompat.Builder builder;

        public NotificationBuilder(Context context, Bundle data) {
            this.context = context;
            this.data = data;
        }

        /**
         * Notification channels exist only from API 26 (O); older versions skip this method and
         * take their sound from applySound instead.
         */
        private void ensureChannel() {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Bundle channelInfo = data.getBundle("channel_info");

            String id = getChannelId();
            // The name is looked up in order: "channel_name" from channel_info, then a string
            // resource named like the channel id, then the id itself; for example, id "default"
            // with neither of the first two gives the name "default".
            String name = channelInfo != null ? channelInfo.getString("channel_name") : null;
            if (name == null) {
                int res = getResourceId(id, "string");
                if (res != 0)
                    name = context.getResources().getString(res);
            }
            if (name == null)
                name = id;

            // checking if channel already exists or has outdated name
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
            // An existing channel whose name matches is left as it is, so importance and sound
            // from later bundles are not applied to it.
            if (notificationChannel != null && notificationChannel.getName().toString().equals(name))
                return;

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if (channelInfo != null) {
                // Maps 0 to 4 onto IMPORTANCE_NONE through IMPORTANCE_HIGH, and a missing key
                // reads as 3 (DEFAULT); for example, 4 gives HIGH, while 7 matches no case and
                // keeps DEFAULT.
                switch (BundleUtils.getInt(channelInfo, "channel_importance", 3)) {
                    case 0:
                        importance = NotificationManager.IMPORTANCE_NONE;
                        break;
                    case 1:
                        importance = NotificationManager.IMPORTANCE_MIN;
                        break;
                    case 2:
                        importance = NotificationManager.IMPORTANCE_LOW;
                        break;
                    case 3:
                        importance = NotificationManager.IMPORTANCE_DEFAULT;
                        break;
                    case 4:
                        importance = NotificationManager.IMPORTANCE_HIGH;
                        break;
                }
            }

            NotificationChannel channel = new NotificationChannel(id, name, importance);

            // From API 26 the sound belongs to the channel, so a custom sound is attached here
            // rather than to the builder.
            Uri soundUri = getSoundUri();
            if (soundUri != null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();

                channel.setSound(soundUri, audioAttributes);
            }

            notificationManager.createNotificationChannel(channel);
        }

        /**
         * Builds the intent for the package's launch activity with the data bundle and the action
         * id, which getNotificationBundle and getNotificationActionId read back.
         */
        private Intent createLaunchIntent(String actionId) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.putExtra("notification", data);
            launchIntent.putExtra("action_id", actionId);
            return launchIntent;
        }

        private String getAppLabel() {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo info = null;
            try {
                info = pm.getApplicationInfo(packageName, 0);
            }
            catch (PackageManager.NameNotFoundException ex) {
                ZLog.warningWithException("Notifications", String.format("Couldn't get application info for \"%s\".", packageName), ex);
            }

            // Falls back to "(unknown)" when the application info lookup throws.
            return (String)(info != null ? pm.getApplicationLabel(info) : "(unknown)");
        }

        /**
         * Gives "default" when there is no channel_info or no channel_id; show and ensureChannel
         * both use this, so the builder and the channel agree on the id.
         */
        private String getChannelId() {
            Bundle channelInfo = data.getBundle("channel_info");
            String id = channelInfo != null ? channelInfo.getString("channel_id") : null;
            return id != null ? id : "default";
        }

        private int getResourceId(String identifier, String type) {
            // getIdentifier returns 0 when the package has no resource with that name and type.
            return context.getResources().getIdentifier(identifier, type, context.getPackageName());
        }

        private Uri getSoundUri() {
            Uri uri = null;
            Bundle channelInfo = data.getBundle("channel_info");
            if (channelInfo != null) {
                String uriValue = channelInfo.getString("sound");
                if (uriValue != null && !uriValue.isEmpty()) {
                    // "sound" names a raw resource and becomes an android.resource URI for
                    // raw/<name> in this package; an empty string counts as no sound.
                    uri = Uri.parse(String.format("%s://%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE, context.getPackageName(), uriValue));
                }
            }

            return uri;
        }

        private void addActions() {
            // A missing "id" reads as 0.
            int notificationId = data.getInt("id");
            String categoryId = data.getString("category_id");
            // Buttons are added only when the data has a category_id; without one the "actions"
            // bundle is ignored.
            if (categoryId == null)
                return;

            // add actions
            Bundle actions = data.getBundle("actions");
            if (actions != null) {
                // Each key is an action id that maps to the button's title; "default" is reserved
                // for a tap on the body and is skipped.
                for (String actionId : actions.keySet()) {
                    if (actionId.equals("default"))
                        continue;

                    Intent actionIntent = new Intent(context, NotificationActionListener.class);
                    // distinct action so each button gets its own PendingIntent
                    actionIntent.setAction(actionId);
                    actionIntent.putExtra("notification", data);
                    actionIntent.putExtra("action_id", actionId);
                    actionIntent.putExtra("category_id", categoryId);

                    int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                    // All buttons share notificationId as their request code; FLAG_UPDATE_CURRENT
                    // replaces the extras of a matching earlier PendingIntent, so the buttons of a
                    // reshown notification carry the new data.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, actionIntent, pendingIntentFlags);

                    // When no drawable is named after the action id, this is 0 and is passed to
                    // the action as it is.
                    int drawableResId = getResourceId(actionId, "drawable");
                    String actionTitle = actions.getString(actionId);
                    // A button without a title in the bundle is labelled with its action id.
                    if (actionTitle == null)
                        actionTitle = actionId;

                    NotificationCompat.Action action = new NotificationCompat.Action(drawableResId, actionTitle, pendingIntent);
                    builder.addAction(action);
                }
            }
        }

        private void setContent() {
            String title = data.getString("title");
            String content = data.getString("message");

            // A missing or empty title is replaced by the application label.
            if (title == null || title.isEmpty()) {
                title = getAppLabel();
            }

            builder.setContentTitle(title);
            builder.setContentText(content);

            builder.setSmallIcon(NotificationIcons.smallIcon);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), NotificationIcons.largeIcon));
        }

        private void setContentIntent(int requestCode) {
            // The notification id is the request code, so notifications with different ids keep
            // separate tap intents, and a repeated id refreshes the extras through
            // FLAG_UPDATE_CURRENT.
            Intent launchIntent = createLaunchIntent("default");

            final PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.setContentIntent(contentIntent);
        }

        /**
         * Before API 26 sound and lights are set on each notification; from 26 on, ensureChannel
         * handles sound through the channel.
         */
        private void applySound() {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return;
            }

            Uri soundUri = getSoundUri();
            if (soundUri != null) {
                builder.setSound(soundUri);

                // A custom sound replaces the default sound, so the defaults keep only the lights.
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
        }

        public void show() {
            int notificationId = data.getInt("id");
            // A nonzero collapse_id makes notifications replace one another under a single shown
            // id, whatever their own "id" is.
            int collapseId = BundleUtils.getInt(data, "collapse_id", 0);

            String channelId = getChannelId();

            // The builder must exist before the helper calls below; all but ensureChannel write into it.
            builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);
            builder.setAutoCancel(true);

            setContent();
            setContentIntent(notificationId);
            applySound();
            addActions();
            // ensureChannel runs before notify because the builder stores only the channel id, and
            // the channel must exist when the notification is posted.
            ensureChannel();

            Notification notification = builder.build();

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (collapseId != 0) {
                // For example, collapse_id 3 gives 3 << 16 = 196608, so every notification with
                // collapse_id 3 replaces the one shown before it; NotificationActionListener
                // computes the same id to cancel it.
                notificationId = collapseId << 16;
            }

            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Handles action button taps by dismissing the notification by the id it was shown under
     * ("collapse_id" << 16, or its "id" when there is no collapse id) and launching the app with
     * the action id.
     */
    public static class NotificationActionListener extends BroadcastReceiver {
        /**
         * Builds the same kind of launch intent as createLaunchIntent, but with the tapped
         * button's action id instead of "default".
         */
        private static Intent buildLaunchIntent(Bundle notificationData, String actionId, Context context) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.putExtra("notification", notificationData);
            launchIntent.putExtra("action_id", actionId);
            return launchIntent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle intentExtras = intent.getExtras();

            Bundle notificationData = intentExtras.getBundle("notification");
            String notificationActionId = intentExtras.getString("action_id");

            // This id must be computed exactly as in show(), otherwise cancel would target a
            // different notification and the tapped one would stay visible.
            int collapseId = BundleUtils.getInt(notificationData, "collapse_id", 0);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(collapseId != 0 ? collapseId << 16 : notificationData.getInt("id"));

            // Starting the launch activity hands the notification data and the action id to the
            // app.
            context.startActivity(buildLaunchIntent(notificationData, notificationActionId, context));
        }
    }
}
