package util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.zf3.notifications.NotificationBroadcastReceiver;

/**
 * Sets an alarm that, after the delay, broadcasts the bundle to NotificationBroadcastReceiver as its
 * "notification" extra. The id is the PendingIntent's request code, the one
 * AndroidNotificationManager.cancel looks up.
 */
public class NotificationScheduler
{
    public static void schedule(Context context, int id, int delaySeconds, Bundle data)
    {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("notification", data);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent operation = PendingIntent.getBroadcast(context, id, intent, flags);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delaySeconds * 1000L, operation);
    }
}
