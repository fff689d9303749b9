/*
 * Reads the id and message from the alarm's intent and builds a notification titled with the app's
 * label and using its icon. It posts the notification under that id, so a later notification with
 * the same id replaces the shown one.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

/**
 * Receives the alarm set by BaseAppActivity.showLocalNotification and shows its message as a
 * notification under the given id; tapping it opens the launcher activity.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "local_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing id falls back to 0, and a missing message gives null content text.
        int notificationId = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");
        Log.d("notification", "Show notification " + notificationId + ": \"" + message + "\"");

        ApplicationInfo appInfo = context.getApplicationInfo();
        CharSequence appName = appInfo.loadLabel(context.getPackageManager());
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchIntent = new Intent(context, BaseAppActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, so each id gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one rather than keeping the old
        // ones.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        // From Android 8 (API 26) a notification must name a channel; creating a channel id that
        // already exists does not make a second channel, so doing it on every alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // setAutoCancel removes the notification as soon as the user taps it and the launch intent
        // fires.
        builder.setSmallIcon(appInfo.icon)
                .setContentTitle(appName)
                .setContentText(message)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        notificationManager.notify(notificationId, builder.build());
    }
}
