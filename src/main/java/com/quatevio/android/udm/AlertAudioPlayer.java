package com.quatevio.android.udm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/** Plays audio for alerts.  It automatically loads audio files that are specifically tagged
    with the alert ID.
 */

public class AlertAudioPlayer {
    /**
     * Plays a list of clips in order, repeating the whole list with an optional pause between
     * passes.
     */
    private static String TAG= "AlertAudioPlayer";

    private SharedPreferences prefs;

    private boolean playing;
    private int audioStreamType;

    private ArrayList<Uri> audioUris;
    private int repeatsRemaining;   // How many times we need to play the entire list
    private int repeatCount;        // The number of times to repeat the list (initial)
    private int pauseMillis;        // Number of msec to pause between repeats
    private long alertId;           // Alert in the DB for which we're playing audio
    private int alertType;          // Alert type that corresponds to alertId
    private Context context;

    private GuardTimer guardTimer= new GuardTimer();

    // An index of which file we're playing. Use -1 to indicate that we have not started
    // playing at all.
    private int currentIndex;
    private MediaPlayer mediaPlayer;

    // This maps alert IDs to players
    private static HashMap<Long,AlertAudioPlayer> instances= new HashMap<>();

    public static AlertAudioPlayer getInstance(Context context, long alertId) {
        if (instances.containsKey(alertId))
            return instances.get(alertId);
        else {
            instances.put(alertId, new AlertAudioPlayer(context, alertId));
            return instances.get(alertId); // Pick up the new instance
        }
    }

    public AlertAudioPlayer(Context context, long alertId) {
        // The application context is kept because instances live in a static map and would
        // otherwise hold on to an activity.
        this.context= context.getApplicationContext();
        prefs= PreferenceManager.getDefaultSharedPreferences(context);
        this.alertId= alertId;
        playing= false;
        // Assets are copied to files once, when the player is built.
        audioUris= loadAudioFiles(this.context, alertId);
        repeatsRemaining= 1;
        repeatCount= 1;
        pauseMillis= 0;

        // Reset these defaults if this data exists in the database.
        Cursor cursor= Util.db().query("alexa_alerts", null, "_id=?", new String[] {Long.toString(alertId)},
                null, null, null);
        if (cursor.moveToFirst()) {
            repeatsRemaining= cursor.getInt(7);
            repeatCount= cursor.getInt(7);
            pauseMillis= cursor.getInt(8);
            alertType= cursor.getInt(2);
        }
        cursor.close();
    }

    /** Plays any audio for this alert.  If there is no audio, nothing happens.
     *  The sound is played through the specified stream. If this instance is already playing,
     *  nothing happens.
     */
    public void play(int streamType) {
        if (playing)
            return;

        audioStreamType= streamType;

        // If there are no audio assets for this alert, check to see if there's anything
        // in the settings that we should play.
        if (audioUris.size() == 0) {
            // Type 1 uses the timer ringtone and type 3 the reminder ringtone; every other type
            // uses the alarm ringtone.
            String defaultUri;
            if (alertType == 1)
                defaultUri= prefs.getString("alexa_timer_ringtone","");
            else if (alertType == 3)
                defaultUri= prefs.getString("alexa_reminder_ringtone","");
            else
                defaultUri= prefs.getString("alexa_alarm_ringtone","");

            if (!Util.isValid(defaultUri)) {
                Log.v(TAG,"Nothing to play, since no audio is specified for this alert.");
                return;
            }
            Log.v(TAG,"Using default URI of " + defaultUri);
            // The default URI stays in audioUris, so later play() calls skip this block. They keep
            // the count of 1 and no pause set here.
            audioUris.add(Uri.parse(defaultUri));
            repeatsRemaining= 1;
            repeatCount= 1;
            pauseMillis= 0;
        }

        playing= true;
        currentIndex= -1;
        // Each play() starts a full set of passes. For example, 2 clips with repeatCount 3 and a
        // 500 ms pause play 6 clips, with 2 pauses.
        repeatsRemaining= repeatCount;
        playNextClip();
    }

    private void playNextClip() {
        // currentIndex starts at -1, so the first call plays index 0.
        currentIndex++;
        if (currentIndex >= audioUris.size()) {
            // We have played the last file at least once.
            Log.v(TAG,"Finished playing last audio clip.");
            // A repeat count of 0 or below drops under 1 here, so the list still plays exactly
            // once.
            repeatsRemaining--;
            if (repeatsRemaining > 0) {
                Log.v(TAG,"Will start over again. Remaining times: " + repeatsRemaining);
                currentIndex= -1;
                // The pause runs on guardTimer, so stop() can cancel a pending restart.
                if (pauseMillis > 0) {
                    Log.v(TAG,"Pausing for " + pauseMillis + " millis.");
                    guardTimer.start(pauseMillis, new Runnable() {
                        @Override
                        public void run() {
                            playNextClip();
                        }
                    });
                }
                else
                    playNextClip();
            }
            else
                playing= false;
            return;
        }

        Log.v(TAG, "About to play file at index " + currentIndex);

        // The media player work is done in a handler that runs on the main thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!playing)
                    return;
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(audioStreamType);
                    mediaPlayer.setDataSource(context, audioUris.get(currentIndex));
                    // prepare() is synchronous, so start() can follow right away.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.v(TAG,"Audio file completed. Index: " + currentIndex);
                            try {
                                mediaPlayer.release();
                            }
                            catch (Exception e) {
                                Log.d(TAG,"Exception when releasing media player.",e);
                            }
                            playNextClip();
                        }
                    });
                    mediaPlayer.start();
                }
                catch (IOException e) {
                    Log.e(TAG,"Could not play media in alert (" + audioUris.get(currentIndex).toString() + ")",e);
                    mediaPlayer.release();
                    playing= false;
                }
            }
        });
    }

    public void stop() {
        if (playing) {
            // Cancels a scheduled restart before stopping the current clip.
            guardTimer.stop();
            try {
                // The media player may not be in a state that allows stopping, so any
                // exception is caught here.
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            catch (Exception e) {
                Log.d(TAG,"An exception occurring when stopping alert playback.",e);
            }
            playing= false;
        }
    }

    /**
     * Writes each asset blob to alert_assets/<alertId>/ and returns one URI per asset ID listed,
     * in list order. An empty list means there is no audio to play.
     */
    private ArrayList<Uri> loadAudioFiles(Context context, long alertId) {
        // We will create a separate subdirectory in alert_assets for each alert.
        ArrayList<Uri> files= new ArrayList<>();
        File root= context.getExternalFilesDir(null);
        File parentDir= new File(root,"alert_assets");
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                Log.e(TAG,"Could not create alert_assets directory: " +
                        parentDir.toString());
                return files;
            }
        }

        // Now find the alert entry in the database
        Cursor cursor= Util.db().query("alexa_alerts",null,"_id=?",new String[] {Long.toString(alertId)},
                null,null,null);
        try {
            if (!cursor.moveToFirst()) {
                Log.w(TAG,"No database entry found in getAlertAudioFiles() for alert ID " +
                        alertId + ". Log uploaded.");
                Util.uploadLog(context);
                return files;
            }
            // Column 5 holds tab-separated asset IDs. StringUtils.split drops empty tokens between
            // adjacent tabs.
            String audioList= cursor.getString(5);
            if (!Util.isValid(audioList)) {
                Log.d(TAG,"Alert ID " + alertId + " has no audio files.");
                return files; // Alert has no audio files
            }

            File alertDir= new File(parentDir,Long.toString(alertId));
            if (!alertDir.exists()) {
                if (!alertDir.mkdirs()) {
                    Log.e(TAG,"Could not create directory for alert: " + parentDir.toString());
                    return files;
                }
            }

            String[] assetIds= StringUtils.split(audioList,"\t");
            // A repeated asset ID is written only once but added once per listing. For example,
            // "a\tb\ta" gives three URIs from two files.
            HashMap<String, Uri> uriMap= new HashMap<>();
            for (String assetId: assetIds) {
                if (!uriMap.containsKey(assetId)) {
                    Cursor cursor2= Util.db().query("alexa_alert_assets",null, "alert_id=? and asset_id=?",
                            new String[] {Long.toString(alertId),assetId}, null,null,null);
                    try {
                        // A missing asset row only skips that asset, unlike a failed download,
                        // which empties the whole list.
                        if (!cursor2.moveToFirst()) {
                            Log.e(TAG,"Alert asset ID " + assetId + " was missing from the database. " +
                                    "Log uploaded.");
                            Util.uploadLog(context);
                            continue;
                        }
                        // Column 3 is the URL, 4 the download flag and 5 the audio bytes. The file
                        // is named after the URL's last path segment.
                        String url= cursor2.getString(3);
                        String fileName= Uri.parse(url).getLastPathSegment();
                        File outputFile = new File(alertDir, fileName);
                        Log.v(TAG, "Storing file: " + outputFile.toString());

                        boolean download_successful;
                        download_successful= cursor2.getInt(4) != 0;
                        if (!download_successful) {
                            Log.d(TAG, "Asset " + fileName + " for alert ID " + alertId +
                                    " was not downloaded successfully.");

                            // If any assets fail to download, we return nothing, as if there was no
                            // audio at all.
                            files.clear();
                            return files;
                        }

                        byte[] downloadBlob;
                        downloadBlob = cursor2.getBlob(5);

                        try {
                            FileOutputStream out = new FileOutputStream(outputFile);
                            try {
                                out.write(downloadBlob, 0, downloadBlob.length);
                            }
                            finally {
                                out.close();
                            }
                            files.add(Uri.fromFile(outputFile));
                            uriMap.put(assetId, Uri.fromFile(outputFile));
                        } catch (IOException e) {
                            Log.e(TAG, "Unable to write alert asset file " + outputFile.toString(), e);
                        }
                    }
                    finally {
                        cursor2.close();
                    }
                }
                else { // URI has already been loaded for this asset
                    files.add(uriMap.get(assetId));
                }
            }
            return files;
        }
        finally {
            cursor.close();
        }
    }

}
