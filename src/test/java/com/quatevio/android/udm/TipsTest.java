package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Weekly tips. */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {
    private final AndroidHost host = new AndroidHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    private final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The Notifier alarm that the app scheduled, fired as Android would. */
    private ShadowAlarmManager.ScheduledAlarm fireTipAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm tip = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && new ComponentName(host.app, Notifier.class).equals(shadowOf(alarm.operation).getSavedIntent().getComponent())) tip = alarm;
        }
        // a week passes: the app's clock is the real one
        prefs.edit().putLong("last_notification_time", prefs.getLong("last_notification_time", 0) - 7 * 86400000L).commit();
        tip.operation.send();
        host.settle();
        return tip;
    }

    @Test
    public void weeklyTipFromBootIsShownOnTheMainScreenWhenTapped() throws Exception {
        host.grantAll();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        host.settle();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(fireTipAlarm().triggerAtTime);
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));

        Notification tip = shadowOf(notifications).getNotification(Notifier.NOTIF_ID);
        tip.contentIntent.send();
        host.settle();
        assertEquals(MainActivity.class, host.front.get().getClass());
        String key = prefs.getString("notification_0", "");
        assertTrue(ShadowDialog.getLatestDialog() != null || host.screen().contains(NotifInfoList._notifInfo.get(key)._tipText));
    }

    @Test
    public void tipsSkipTheLastShownAndWaitFiveDays() throws Exception {
        host.grantAll();
        Util.init(host.app);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            prefs.edit().putLong("last_notification_time", 0).commit();
            host.app.sendBroadcast(new Intent(Intent.ACTION_VIEW).setClass(host.app, Notifier.class));
            host.settle();
            shown.add(prefs.getString("notification_0", ""));
        }
        assertEquals(5, shown.stream().distinct().count());

        host.app.sendBroadcast(new Intent(Intent.ACTION_VIEW).setClass(host.app, Notifier.class));
        host.settle();
        assertEquals(shown.get(4), prefs.getString("notification_0", ""));

        prefs.edit().putLong("last_notification_time", 0).putBoolean("show_notifications", false).commit();
        host.app.sendBroadcast(new Intent(Intent.ACTION_VIEW).setClass(host.app, Notifier.class));
        host.settle();
        assertEquals(shown.get(4), prefs.getString("notification_0", ""));
        assertNotEquals(0, prefs.getLong("last_notification_time", 0));
    }
}
