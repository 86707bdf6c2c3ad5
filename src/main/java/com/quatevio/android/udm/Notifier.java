package com.quatevio.android.udm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** This class is responsible for showing periodic notifications to the
 * user about things the app can do. The most recent notifications
 * are stored in shared preferences, so that they are not repeated
 * too quickly.
 *
 */
public class Notifier extends BroadcastReceiver{
	
	/**
	 * Compared with Calendar.DAY_OF_WEEK, where 1 is Sunday, so 2 means Monday.
	 */
	public static final int DAY_OF_WEEK = 2;
	/**
	 * One fixed ID, so each new notification replaces any earlier one still showing.
	 */
	public static final int NOTIF_ID = 1991;

	/**
	 * Set in onReceive() before the finder methods, which read them.
	 */
	private Context context;
	private SharedPreferences prefs;
	
	@Override
	public void onReceive(final Context context_in, final Intent intent) {
		Util.init(context_in);
		Log.v("Notifier", "Intent Received: " + Log.intentToString(intent, 2));
		
		if (!Util.allPermissionsEnabled(context_in)) {
			Log.d("Notifier", "Cancelling due to lack of permissions.");
			return;
		}
		
		if ((intent == null) || (intent.getAction() == null)
			|| !intent.getAction().equals(Intent.ACTION_VIEW)) {
			Log.d("Notifier", "ACTION_VIEW not received.");
			return;
		}
		
		context = context_in;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// See if the user has disabled notifications.
		if (!prefs.getBoolean("show_notifications", true)) {
			Log.v("Notifier", "User has disabled notifications. Not showing one.");
			// Recording now as the last time pushes the next attempt a full week out, the same as
			// if a notification had been shown.
			prefs.edit().putLong("last_notification_time", System.currentTimeMillis()).apply();
			scheduleNextNotification(context);
			return;
		}
		
		// Make sure it's been at least 5 days since the last notification was sent.
		if (System.currentTimeMillis() - prefs.getLong("last_notification_time", 0)
			< 432000000L) {
			Log.d("Notifier", "The app attempted to show a notification less than 5 days after " +
					"the prior one. Last Notification: " + Util.getDateTimeString(
							prefs.getLong("last_notification_time", 0)));
			scheduleNextNotification(context);
			return;
		}
		
		// Figure out which notification to show.
		String key = findPriorityNotification();
		String notif_type = "priority";
		if (!Util.isValid(key)) {
			key = findRegularNotification();
			notif_type = "regular";
			Log.v("Notifier", "Showing regular notification: " + key);
		}
		else {
			Log.v("Notifier", "Showing priority notification: " + key);
		}
		
		// Both searches return null when every candidate is ineligible or among the last four
		// shown. The alarm is still rescheduled so the weekly chain continues.
		if (!Util.isValid(key)) {
			scheduleNextNotification(context);
			return;
		}
		
		Intent notif_intent = new Intent(context, StartupActivity.class);
		notif_intent.setAction(Intent.ACTION_MAIN);
		notif_intent.addCategory(Intent.CATEGORY_LAUNCHER);
		notif_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The data URI differs per key, so intents for different keys are not equal.
		// FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so the extras always come
		// from this key.
		notif_intent.setData(Uri.parse("ultimatedrivingmode:notification/"+key));
		notif_intent.putExtra("from_notification", true);
		NotifInfo info = NotifInfoList._notifInfo.get(key);
		if (Util.isValid(info._tipText)) {
			notif_intent.putExtra("tip_text", info._tipText);
		}
		else {
			// Use an empty string so it won't turn up null in the tip screen.
			notif_intent.putExtra("tip_text", "");
		}
		notif_intent.putExtra("requires_alexa", info._requiresAlexa);
		notif_intent.putExtra("requires_add_on", info._requiresAddOn);
		notif_intent.putExtra("notification_key", key);
		PendingIntent pending_intent =
				PendingIntent.getActivity(context,0,notif_intent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		NotificationCompat.Builder notif_builder = new NotificationCompat.Builder(
			context, "udm_miscellaneous");
		notif_builder.setContentTitle(info._title).setContentText(info._text)
			.setTicker(info._title).setShowWhen(false).setContentIntent(pending_intent)
			.setPriority(NotificationCompat.PRIORITY_DEFAULT)
			.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
				R.mipmap.ic_launcher))
			.setSmallIcon(R.drawable.ic_steering_wheel_white);
		Notification notif = notif_builder.build();

		// Try to remove the small icon from the notification.
		try {
			// Looks up the platform's "right_icon" view by name, where 0 means absent. Any failure
			// is only logged and the notification still goes out.
			int resource = context.getResources().getIdentifier(
					"right_icon", "id", android.R.class.getPackage().getName());
			if (resource != 0) {
				if (notif.contentView != null) {
					notif.contentView.setViewVisibility(resource, View.INVISIBLE);
				}
				if ((Build.VERSION.SDK_INT >= 21) && (notif.headsUpContentView != null)) {
					notif.headsUpContentView.setViewVisibility(resource, View.INVISIBLE);
				}
				if (notif.bigContentView != null) {
					notif.bigContentView.setViewVisibility(resource, View.INVISIBLE);
				}
			}
		}
		catch (Exception e) {
			Log.w("Notifier", "Can't remove small icon from notification.", e);
		}

		NotificationManager notif_mgr =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notif_mgr.notify(NOTIF_ID, notif);
		
		// History and time are saved only after notify(), so an exception while building leaves
		// this key uncounted.
		saveNotificationHistory(key);
		prefs.edit().putLong("last_notification_time", System.currentTimeMillis()).apply();
		
		// The milestone recording is delayed by a random number of milliseconds.
		Long delay = Math.round(60000*Math.random());
		final String final_key = key;
		final String final_notif_type = notif_type;
		GuardTimer timer = new GuardTimer();
		timer.start(delay.intValue(), new Runnable() {
			@Override
			public void run() {
				Util.recordMilestone(context, "Notification Shown", final_key, final_notif_type, 
					null, null);
			}
		});
		
		scheduleNextNotification(context);
	}

	/** This identifies a priority notification that we have not shown to the user
	 * recently.
	 * 
	 * @return The notification key
	 */
	private String findPriorityNotification() {
		
		int start;
		// The search starts one past the most recently shown key. indexOf gives -1 for an unknown
		// key, which, like an empty history, becomes index 0. The modulo wraps the last index back
		// to 0. With the key at index 3 of 5, the search starts at 4.
		String recent_key = prefs.getString("notification_0", "");
		if (Util.isValid(recent_key)) {
			start = NotifInfoList._searchOrder.indexOf(recent_key);
		}
		else {
			start = -1;
		}
		start++;
		// Go around NotifInfoList._searchOrder once, looking for notifications that are
		// high priority and not recently shown.
		start = start % NotifInfoList._searchOrder.size();
		int i = start;
		boolean first = true;
		// The first flag lets the loop enter while i == start, and the loop stops after visiting
		// each index once. Entries without a priority checker are passed over.
		while ((i != start) || first) {
			first = false;
			String key = NotifInfoList._searchOrder.get(i);
			NotifInfo info = NotifInfoList._notifInfo.get(key);
			if ((info._priorityChecker != null)
				&& info._priorityChecker.checkForHighPriority()) {
				if (!wasRecentlyShown(key)) {
					return key;
				}
			}
			i++;
			i = i % NotifInfoList._searchOrder.size();
		}
		
		return null;
	}
	
	/** This identifies a regular notification to show to the user (i.e. one that applies
	 * to the current phone, and was not recently shown to the user).
	 * 
	 * @return The notification key
	 */
	private String findRegularNotification() {
		
		int start;
		String recent_key = prefs.getString("notification_0", "");
		if (Util.isValid(recent_key)) {
			start = NotifInfoList._searchOrder.indexOf(recent_key);
		}
		else {
			start = -1;
		}
		start++;
		// Go around NotifInfoList._searchOrder once, looking for notifications that are
		// applicable and not recently shown.
		start = start % NotifInfoList._searchOrder.size();
		int i = start;
		boolean first = true;
		while ((i != start) || first) {
			first = false;
			String key = NotifInfoList._searchOrder.get(i);
			NotifInfo info = NotifInfoList._notifInfo.get(key);
			// There is no null test here, so every entry reached must carry an applicability
			// checker.
			if (info._applicabilityChecker.isApplicable()) {
				if (!wasRecentlyShown(key)) {
					return key;
				}
			}
			i++;
			i = i % NotifInfoList._searchOrder.size();
		}
		
		Log.e("Notifier", "Could not find regular notification to display.");
		return null;
	}
	
	/** This returns whether the given notification was recently shown to the user.
	 * Recently shown means within the last four notification instances.
	 * 
	 * @param key		Notification key
	 * @return True if the notification is among the last four shown
	 */
	private boolean wasRecentlyShown(final String key) {
		// Covers four slots. notification_0 is always the key the search started after, so that
		// key is never picked twice in a row.
		if (prefs.getString("notification_0", "").equals(key)) {
			return true;
		}
		if (prefs.getString("notification_1", "").equals(key)) {
			return true;
		}
		if (prefs.getString("notification_2", "").equals(key)) {
			return true;
		}
		if (prefs.getString("notification_3", "").equals(key)) {
			return true;
		}
		return false;
	}
	
	/** This shifts the notification history over (1 -> 2, 2 -> 3, etc.), and puts the
	 * given notification in as 0.
	 * 
	 * @param key		Notification key
	 */
	private void saveNotificationHistory(final String key) {
		// All values are read before apply(), so each slot gets its predecessor's old value. The
		// oldest key, in notification_3, is dropped.
		prefs.edit().putString("notification_3", prefs.getString("notification_2", ""))
			.putString("notification_2", prefs.getString("notification_1", ""))
			.putString("notification_1", prefs.getString("notification_0", ""))
			.putString("notification_0", key).apply();
	}
	
	/** This schedules the next notification for the upcoming DAY_OF_WEEK at 6am, or
	 * for later today if today is DAY_OF_WEEK and at least 5 days have passed since
	 * the value of shared preference "last_notification_time".
	 * 
	 * @param context
	 */
	public static void scheduleNextNotification(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		GregorianCalendar cal;
		
		// On first run the baseline is the most recent DAY_OF_WEEK at the current time of day, or
		// now if today is DAY_OF_WEEK. For example, installed on a Wednesday, the baseline is two
		// days back and the next DAY_OF_WEEK at 6am is over 5 days later, so it fires then.
		// Installed on DAY_OF_WEEK, it waits until the following week.
		if (prefs.getLong("last_notification_time", 0) == 0) {
			// No notification time has been recorded yet. Set the baseline to the most
			// recent DAY_OF_WEEK (or to now, if today is DAY_OF_WEEK).
			cal = new GregorianCalendar();
			if (cal.get(Calendar.DAY_OF_WEEK) != DAY_OF_WEEK) {
				// Go back a day at a time to reach DAY_OF_WEEK.
				while (cal.get(Calendar.DAY_OF_WEEK) != DAY_OF_WEEK) {
					cal.add(Calendar.DAY_OF_MONTH, -1);
				}
				prefs.edit().putLong("last_notification_time", cal.getTimeInMillis()).apply();
				Log.v("Notifier", "Initial value of last notification time set to " 
						+ Util.getDateTimeString(
								prefs.getLong("last_notification_time", 0)));
			}
			else {
				prefs.edit().putLong("last_notification_time", System.currentTimeMillis()).apply();
				Log.v("Notifier", "Initial value of last notification time set to today.");
			}
		}
		
		cal = new GregorianCalendar();
		if (cal.get(Calendar.DAY_OF_WEEK) != DAY_OF_WEEK) {
			// Add one day at a time to reach DAY_OF_WEEK.
			while (cal.get(Calendar.DAY_OF_WEEK) != DAY_OF_WEEK) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Milliseconds are not cleared, so the target keeps the current millisecond offset.
			cal.set(Calendar.HOUR_OF_DAY, 6);	// 6am
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
		}
		else {
			// Today's the scheduled day of the week, so see if it's been at least 5 days
			// since the most recent notification. If so, show it today.
			if (System.currentTimeMillis() - prefs.getLong("last_notification_time", 0)
				< 432000000L) {
				// The last notification was sent less than 5 days ago, so we
				// schedule it for next week.
				cal.add(Calendar.DAY_OF_MONTH, 7);
				cal.set(Calendar.HOUR_OF_DAY, 6);	// 6am
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
			}
			else {
				// This is the target day and 5 days have passed. Before 6am the alarm fires at 6am
				// today; otherwise it fires in 5 minutes.
				if (cal.get(Calendar.HOUR_OF_DAY) < 6) {
					cal.set(Calendar.HOUR_OF_DAY, 6);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
				}
				else {
					// We missed today's 6am deadline. Set it for 5 minutes from now.
					cal.add(Calendar.MINUTE, 5);
				}
			}
		}
		
		Log.v("Notifier", "Scheduling next notification for "
			+ Util.getDateTimeString(cal.getTimeInMillis()));
		Intent intent = new Intent(context, Notifier.class);
		intent.setAction(Intent.ACTION_VIEW);
		PendingIntent pending_intent =
			PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so the alarm is delivered at the next wake-up after the
		// set time.
		alarm.set(AlarmManager.RTC, cal.getTimeInMillis(), pending_intent);
	}
}
