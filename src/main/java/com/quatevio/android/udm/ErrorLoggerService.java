/*
 * Background job that posts one log entry to the server: the tag, is_error flag and message from
 * the intent extras, plus the install id and app version. onHandleWork caps posts at 15 per
 * calendar day, using a counter and a date kept in the default SharedPreferences.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

/** Sends errors to the server so they can be reviewed later.  The number of errors
 * that can be logged each day is limited.
 */

public class ErrorLoggerService extends JobIntentService {

    public ErrorLoggerService() {
    }

    static void enqueueError(Context context, Intent intent) {
        // JobIntentService ties a job id to its service class, so every enqueue of this service
        // must use this same number.
        JobIntentService.enqueueWork(context, ErrorLoggerService.class, 8937390, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Util.init(this);

        // Verify intent
        Bundle extras=intent.getExtras();
        if ( (extras==null) || (!extras.containsKey("tag")) ||
                (!extras.containsKey("is_error")) || (!extras.containsKey("message")) ) {
            Log.d("ErrorLoggerService", "Missing extras in ErrorLoggerService.");
            return;
        }

        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);

        // Track the number of errors UDM has logged for the day.
        String nowDate=DateFormat.getDateInstance().format(new Date(System.currentTimeMillis()));
        // The date is the locale's formatted date string; when no date is stored yet it defaults
        // to today, so the first run counts as the same day with a count of 0.
        String lastDate=prefs.getString("last_error_date", nowDate);
        int numErrorsToday=prefs.getInt("num_errors_logged", 0);
        if (nowDate.equals(lastDate)) {
            if (numErrorsToday>=15) {
                Log.d("ErrorLoggerService", "Reached the maximum number of errors we can log for today.");
                return;
            }
        } else {
            numErrorsToday=0; // new day, so we start over again
        }
        // The count is raised and saved before the post, so a post that then fails, or a run that
        // stops on missing package info, still uses up the day's allowance; e.g. with 14 logged
        // today this becomes 15, and the next call returns early.
        numErrorsToday++;
        prefs.edit().putInt("num_errors_logged", numErrorsToday)
                .putString("last_error_date",nowDate).apply();

        HashMap<String, String> nameValuePairs = new HashMap<>();
        // An install_id that was never stored is sent as "0".
        nameValuePairs.put("install_id", Long.valueOf(prefs.getLong("install_id", 0)).toString());

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            nameValuePairs.put("version_name", pinfo.versionName);
            nameValuePairs.put("version_code", Integer.valueOf(pinfo.versionCode).toString());
        } catch (PackageManager.NameNotFoundException e) {
            Log.v("ErrorLoggerService", "Got NameNotFoundException when getting package info.");
            return;
        }

        nameValuePairs.put("tag", extras.getString("tag"));
        nameValuePairs.put("is_error", Integer.valueOf(extras.getInt("is_error")).toString());
        nameValuePairs.put("message", extras.getString("message"));

        try {
            Util.httpsPost("https://www.app-server.example/app_to_server/handle_error.plp",
                    nameValuePairs, null, null);
        } catch (IOException e) {
            Log.d("ErrorLoggerService", "Got IOException when trying to connect to our server to log an error." +
                    Log.exceptionToString(e));
        }

        return;
    }
}
