/*
 * On an ACTION_VIEW broadcast, posts a notification saying how much is left of a 14-day trial that
 * starts at the saved install_date preference. Nothing is posted if that preference is missing or
 * AddOns gives a license state other than 1. The days left choose one of three string resources,
 * and tapping the notification opens StartupActivity. Before posting, it tries to hide the
 * platform's right_icon view in each of the notification's remote views.
 */
package com.quatevio.android.udm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.NotificationCompat;

public class FreeTrialNotifier extends BroadcastReceiver {
   /** Receives an ACTION_VIEW intent and displays a notification regarding the
    *  free trial.
    */

   @Override
   public void onReceive(Context context, Intent intent) {
      Util.init(context);
      Log.v("FreeTrialNotifier", "Intent Received: "+Log.intentToString(intent, 2));

      // Broadcasts with any other action are ignored and post nothing.
      if (intent.getAction().equals(Intent.ACTION_VIEW)) {
         // We have an ACTION_VIEW intent. Display the notification.
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

         // Check if we know the install date. If we don't, don't show any notification.
         if (!prefs.contains("install_date")) {
            Log.d("FreeTrialNotifier", "Not displaying trial reminder because install date is not set.");
            return;
         }

         // Double-check the license state. If we aren't in a trial any more, don't
         // show the notification.
         AddOns.createDatabaseTables();
         if (AddOns.getLicenseState(context) != 1) {
            Log.v("FreeTrialNotifier", "Not showing notification because license state is "+
                    AddOns.getLicenseState(context));
            return;
         }

         // Get the number of days left in the trial.
         long install_time = prefs.getLong("install_date", 0);
         // 14 days of milliseconds, 14 × 86,400,000 = 1,209,600,000, is added to the install time.
         // The L suffixes keep the product in long arithmetic.
         long time_expiring = install_time + (14L * 1000L * 60L * 60L * 24L);
         // The result goes negative once the trial has passed. Such values take the final-day
         // branch below.
         float days_left = (float) (time_expiring - System.currentTimeMillis()) / (1000f * 60f * 60f * 24f);

         String message;
         // Examples: 0.4 days gives the final-day text, and 1.2 gives the one-day text. 3.6 gives
         // the counted text with [x] replaced by 4. Because 1.5 rounds to 2, the counted text
         // never shows 1.
         if (days_left < 1.0f) {
            message = context.getString(R.string.final_day_of_trial2);
         } else if (days_left < 1.5F) {
            message = context.getString(R.string.one_day_in_trial2);
         } else {
            message = context.getString(R.string.days_in_trial2);
            message = message.replace("[x]", Integer.valueOf(Math.round(days_left)).toString());
         }
         Log.v("FreeTrialNotifier", "Showing trial expiry notification with message: "+message);

         // Create pending intent for the notification.
         Intent intent1 = new Intent(context, StartupActivity.class);
         intent1.setAction(Intent.ACTION_MAIN);
         intent1.addCategory(Intent.CATEGORY_LAUNCHER);
         intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // With FLAG_CANCEL_CURRENT, any earlier pending intent with request code 0 and a matching
         // intent is cancelled and replaced by this one.
         PendingIntent pending = PendingIntent.getActivity(context, 0, intent1,
                 PendingIntent.FLAG_CANCEL_CURRENT);

         // Build the notification.
         androidx.core.app.NotificationCompat.Builder notification_builder =
                 new androidx.core.app.NotificationCompat.Builder(context);
         notification_builder.setContentTitle(context.getString(R.string.app_name))
                 .setContentIntent(pending)
                 .setTicker(message)
                 .setPriority(Notification.PRIORITY_DEFAULT)
                 .setCategory(Notification.CATEGORY_STATUS)
                 .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                 .setSmallIcon(R.drawable.ic_steering_wheel_white)
                 .setContentText(message);
         Notification notification = notification_builder.build();
         // Remove the icon on the right side.
         try {
            // getIdentifier returns 0 when the framework has no right_icon id, and then no view is
            // touched.
            int id = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
            if (id != 0) {
               if (notification.contentView != null) {
                  notification.contentView.setViewVisibility(id, View.INVISIBLE);
               }
               // headsUpContentView is only read from API 21 on.
               if (Build.VERSION.SDK_INT >= 21) {
                  if (notification.headsUpContentView != null) {
                     notification.headsUpContentView.setViewVisibility(id, View.INVISIBLE);
                  }
               }
               if (notification.bigContentView != null) {
                  notification.bigContentView.setViewVisibility(id, View.INVISIBLE);
               }
            }
         } catch (Exception e) {
            // If hiding fails, only a warning is logged, and the notification is still posted.
            Log.w("FreeTrialNotifier", "Can't remove small icon from notification.", e);
         }

         NotificationManager notification_manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         // Because the id is fixed, each new post replaces the earlier trial notification instead
         // of adding another.
         notification_manager.notify(Integer.MAX_VALUE-1, notification);
      }
   }
}
