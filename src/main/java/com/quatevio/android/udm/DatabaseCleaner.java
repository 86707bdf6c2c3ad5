package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

/** A job service that removes any entries from the log_data table of the Util.db()
 * database that are more than 2 days old.
 */
public class DatabaseCleaner extends JobIntentService {

    public DatabaseCleaner() {
    }

    static void enqueueCleanup(Context context, Intent intent) {
        // Job id 1847 must differ from other JobIntentService ids in the app. ErrorLoggerService
        // uses 8937390.
        JobIntentService.enqueueWork(context, DatabaseCleaner.class, 1847, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Util.init(this);
        // 172800000 ms = 2 × 24 × 60 × 60 × 1000, which is two days.
        long two_days_ago=System.currentTimeMillis()-172800000L;
        try {
            Util.db().execSQL("delete from log_data where timestamp<"+two_days_ago);
        } catch (Exception e) {
            // errors are ignored
        }
        Log.v("DatabaseCleaner", "Removed old log entries.");

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Written even when the delete threw, since that exception is dropped above.
        editor.putLong("last_db_cleanup", System.currentTimeMillis());
        editor.apply();
    }


}
