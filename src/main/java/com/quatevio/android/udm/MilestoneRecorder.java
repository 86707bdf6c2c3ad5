package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** This class provides a background service (using jobs) which reports user milestones
 *  to the app's server.
 */
public class MilestoneRecorder extends JobIntentService {

    /** This method enqueues a milestone record request.
     * @param context      Application context.
     * @param work         Intent with the milestone info.
     */
    static void enqueueMilestone( Context context, Intent work ) {
        // JobIntentService requires the same job ID for all work enqueued for this class, so every
        // enqueue must use this value.
        enqueueWork( context, MilestoneRecorder.class, 826485, work );
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Runs on a background thread. Util is initialized here because this service may run
        // without any activity having started.
        Util.init( this );
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        HashMap<String,String> params = new HashMap<String,String>();

        // A missing preference is sent as "0".
        params.put(
                "device_id",
                ((Long)prefs.getLong( "device_id", 0 )).toString()
        );

        params.put(
                "install_id",
                ((Long)prefs.getLong( "install_id", 0 )).toString()
        );

        params.put(
                "name",
                intent.getStringExtra( "name" )
        );

        if ( intent.hasExtra( "param0" ) ) {
            params.put(
                    "param0",
                    intent.getStringExtra( "param0" )
            );
        }

        if ( intent.hasExtra( "param1" ) ) {
            params.put(
                    "param1",
                    intent.getStringExtra( "param1" )
            );
        }

        if ( intent.hasExtra( "param2" ) ) {
            params.put(
                    "param2",
                    intent.getStringExtra( "param2" )
            );
        }

        if ( intent.hasExtra( "param3" ) ) {
            params.put(
                    "param3",
                    intent.getStringExtra( "param3" )
            );
        }

        // Only an exception leads to a retry. A parsed reply whose "success" is false ends the job
        // without another attempt and without marking the milestone.
        final String url = "https://www.app-server.example/app_to_server/record_milestone.plp";

        // Keep retrying until the milestone is recorded, up to 120 attempts.
        int attemptCount = 0;
        // 120 attempts with a 5000 ms sleep after each failure gives about 10 minutes before the
        // job gives up silently.
        while ( attemptCount < 120 ) { // Try about 10 minutes
            attemptCount++;

            // Send the request to the server.
            try {
                HttpResponseInfo response = Util.httpsPost( url, params, null, null );
                JSONTokener jTok = new JSONTokener( response.text );
                // A top-level JSON value that is not an object throws ClassCastException here, and
                // that case is retried.
                JSONObject obj = (JSONObject) jTok.nextValue();

                // Ensure no errors occurred.
                if ( ! obj.getBoolean( "success" ) ) {
                    Log.e(
                            "MilestoneRecorder",
                            "Got error response from server when recording milestone: " + response.text
                    );
                    return;
                }

                // Successful exit point.
                // Mark the milestone as recorded in the preferences.
                String key = "Milestone - " + intent.getStringExtra( "name" );
                // commit writes synchronously. That is acceptable here because this already runs
                // on the job's worker thread.
                prefs.edit().putBoolean( key, true ).commit();
                return;

            } catch ( ClassCastException e ) {
                // This is more of a server error
                Log.d( "MilestoneRecorder", "Got ClassCastException when parsing JSON.", e );
            } catch (IOException e) {
                Log.d( "MilestoneRecorder", "Got IOException when trying to connect to our server." );
            } catch (JSONException e) {
                Log.e( "MilestoneRecorder", "Got JSONException when recording milestone", e );
            }

            // Wait five seconds and try again.
            Util.sleep( 5000 );
        }
    }
}
