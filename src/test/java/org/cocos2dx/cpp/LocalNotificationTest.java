/*
 * Tests the alarm-backed local notifications. showLocalNotification schedules an AlarmManager
 * alarm, and firing the alarm's PendingIntent lets LocalNotificationReceiver post the
 * notification. Cancelling, or pausing and resuming the activity, removes an alarm that is still
 * pending.
 */
package org.cocos2dx.cpp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private ActivityController<BaseAppActivity> game;
    private ShadowAlarmManager alarms;

    @Before
    public void start() {
        game = AppStart.launch();
        // The shadow AlarmManager lists what is scheduled without waiting for real time to pass.
        alarms = shadowOf((AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void scheduledNotificationShowsItsMessageWhenTheAlarmFires() throws Exception {
        BaseAppActivity.showLocalNotification("See you", 30, 1);
        long now = System.currentTimeMillis();
        // A second call with the same id 1 replaces the 30-second alarm, so only the 60-second one
        // remains.
        BaseAppActivity.showLocalNotification("Come back!", 60, 1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The delay is in seconds, so 60 means now + 60000 ms; the 2000 ms tolerance covers the
        // time between reading now and scheduling.
        assertEquals(now + 60000, alarm.triggerAtTime, 2000);

        // Sending the operation stands for the alarm firing, and the broadcast reaches the
        // receiver once the main looper idles.
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Come back!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The title is the app's label, which this project sets to "Mysteries".
        assertEquals("Mysteries", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(game.get().getApplicationInfo().icon, notification.getSmallIcon().getResId());
        // Tapping the notification must open BaseAppActivity.
        assertEquals(BaseAppActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelAndResumeRemoveThePendingNotification() {
        BaseAppActivity.showLocalNotification("Come back!", 60, 1);
        BaseAppActivity.cancelLocalNotification(1);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        BaseAppActivity.showLocalNotification("Come back!", 60, 1);
        // Resuming the activity removes an alarm that is still pending, so a notification
        // scheduled before a pause never fires.
        game.pause().resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
