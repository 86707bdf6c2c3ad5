package com.quatevio.android.udm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** This class handles upgrades of the Util.db() database.  The other functions are empty.
    THIS CLASS SHOULD NOT BE USED TO CREATE THE DATABASE!
 */

public class DatabaseHelper extends SQLiteOpenHelper {

    // When we increase this number, the onUpgrade() function will trigger on devices that
    // have upgraded their app from an older version.  It will then be able to alter
    // the tables.
    private static final int CURRENT_DB_VERSION = 2;

    public DatabaseHelper(Context context) {
        // Opens the database file "utl". A stored version below CURRENT_DB_VERSION triggers
        // onUpgrade().
        super(context, "utl", null, CURRENT_DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Required by SQLiteOpenHelper.  The database is not created here.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        android.util.Log.v("DatabaseHelper", "Upgrading database to version "+newVersion+
            " from version "+oldVersion);
        // Runs for any upgrade from below 2, including jumps past 2. A later version needs its own
        // block so that stepwise upgrades still apply.
        if ( (newVersion>=2) && (oldVersion<2) ) {
            // An exception stops the remaining statements and is ignored. If one column already
            // exists, the columns after it and the default values are not applied.
            try {
                db.execSQL("alter table alexa_alerts add column asset_play_order text");
                db.execSQL("alter table alexa_alerts add column background_asset text");
                db.execSQL("alter table alexa_alerts add column loop_count integer");
                db.execSQL("alter table alexa_alerts add column loop_pause integer");
                db.execSQL("alter table alexa_alerts add column name text");

                // Populate default values
                db.execSQL("update alexa_alerts set asset_play_order='', background_asset='', "+
                    "loop_count=1, loop_pause=0, name=''");
            } catch (Exception e) {
            }
        }
    }
}
