package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;

/** This service is used to process Alexa directives when the user is not in
 * the app. This is for processing things like alarms, timers, reminders and
 * indicator lights. If the user is in the app, the AlexaActivity will handle
 * these.
 * @see AlexaActivity
 */
public class BackgroundService extends Service implements AlexaUtils.Callback{

    private static final String TAG = "BackgroundService";

    public static final int COMMAND_SHOW_ALERT=1;
    public static final int COMMAND_DISMISS_ACTIVE_ALERT=2;
    public static final int COMMAND_CLEANUP_ALERTS=3;
    public static final int COMMAND_PLAY_SOUND=4;

    private OkHttpClient httpClient;
    private SharedPreferences prefs;
    private AlexaUtils alexaUtils;
    private Timer inactivityTimer;
    private String accessToken;

    // Whether login for the current AlexaUtils has completed, and work waiting for it.
    private boolean isLoggedIn;
    private final List<Runnable> pendingRunnables = new ArrayList<>();

    // Whether the app's speech recognizer is currently running.
    private boolean isAppRunning;

    // Variables for processing intents
    private long alertId;                   // Used to find specific alerts in the db
    private String alertToken;              // Sent in to SDK to handle alerts
    private int alertType;                  // Alert type (timer, reminder, alarm)
    private long alertTimestamp;            // Time of the alert
    private int command;                    // One of the COMMAND_* constants above
    private boolean isAlertActive;          // Whether the alert notification is active
    private String alertName;               // Name of the alert
    private boolean wasDeviceRebooted;      // Whether a device was rebooted (only for COMMAND_CLEANUP_ALERTS)

    // ID for the next message we send. This will increment as messages are sent
    // throughout the life of this Service.
    private static int messageCounter=100000;

    @Override
    public IBinder onBind(Intent intent) {
        // The handler has no message handling, so a bound client receives a binder that ignores
        // any messages sent to it.
        Messenger messenger = new Messenger(new Handler());
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Util.init(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isAppRunning = Util.isSpeechRecognizerRunning(this);
        Log.v(TAG, "Intent Received: "+Log.intentToString(intent, 2));
        Log.v(TAG, "Is App Running? "+isAppRunning);
        // START_NOT_STICKY keeps the system from recreating a service that would only stop itself
        // again.
        if (Build.VERSION.SDK_INT<=19) {
            // For Android 4, dump an error to the log, stop myself, and do nothing else.
            Log.e(TAG, "Attempted to start BackgroundService on Android 4. Log uploaded.");
            Util.uploadLog(this);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (httpClient==null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }

        // A sticky restart by the system delivers a null intent, which falls through to a plain
        // startup below.
        if (intent!=null && intent.getData()!=null) {
            // We got an instruction from the URI passed in. This may either have to do with
            // alerts, or general things like startup and shutdown.
            Uri uri = intent.getData();
            List<String> pathSegments = uri.getPathSegments();

            // Unrecognised or empty URIs still start the service rather than failing, so a bad
            // intent never leaves it stopped.
            if (pathSegments==null || pathSegments.size()==0) {
                Log.w(TAG, "Invalid URI passed in: "+uri.toString());
                // Just start up in this case
                startup();
            }else if (uri.getHost().equals("alerts")) {
                // We're processing something with Alexa alerts
                handleAlertUri(intent, uri);
            }else if (uri.getHost().equals("background")) {
                // We're processing something having to do with background processing.
                if (pathSegments.get(0).equals("start")) {
                    startup();
                }else if (pathSegments.get(0).equals("stop")) {
                    shutDown();
                }else {
                    Log.e(TAG, "Invalid URI passed in: "+uri.toString());
                    // Just start up in this case
                    startup();
                }
            }else{
                // Bad URI
                Log.e(TAG, "Invalid URI passed in: "+uri.toString());
                // Just start up in this case
                startup();
            }
            // If I get this far, then an intent has been received.
            return START_STICKY;
        }

        Log.v(TAG, "No intent, or intent with missing data received. Assuming I should just start the service.");
        startup();
        return START_STICKY;
    }

    /** Used by the Service to start and run the Alexa stuff, and do nothing else. */
    private void startup() {
        runWithAlexa(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "Startup complete. Waiting for directives.");
            }
        });
    }

    /** Processes any intent received with a URI in the alerts host namespace.
     * This method will call runWithAlexa() as needed to hit the Alexa cloud
     * and send events. */
    private void handleAlertUri (Intent intent, Uri uri) {
        List<String> pathSegments = uri.getPathSegments();

        if (pathSegments==null || pathSegments.size()==0) {
            // This should never happen
            Log.w(TAG, "Invalid URI passed in: "+uri.toString());
            return;
        }

        // show, dismiss and play_sound need an ID segment. Without one they fall through to the
        // invalid-URI branch.
        if (pathSegments.get(0).equals("show") && pathSegments.size()>1) {
            // Show the alert UI for the specified alert ID
            alertId = Long.parseLong(pathSegments.get(1));
            command = COMMAND_SHOW_ALERT;
        }else if (pathSegments.get(0).equals("dismiss") && pathSegments.size()>1) {
            alertId = Long.parseLong(pathSegments.get(1));
            command = COMMAND_DISMISS_ACTIVE_ALERT;
        }else if (pathSegments.get(0).equals("play_sound") && pathSegments.size()>1) {
            alertId = Long.parseLong(pathSegments.get(1));
            command = COMMAND_PLAY_SOUND;
        }else if (pathSegments.get(0).equals("cleanup")) {
            command = COMMAND_CLEANUP_ALERTS;
            wasDeviceRebooted = intent.getBooleanExtra("was_device_rebooted", false);
        }else {
            Log.w(TAG, "Invalid URI passed in: "+uri.toString());
            return;
        }

        // Load the alert's details from the database
        if (command!=COMMAND_CLEANUP_ALERTS) {
            // The row is read by column position from a select-all query: 0 is _id, 1 the token, 2
            // the type, 3 the timestamp, 4 is_currently_active and 9 the name. Reordering the
            // table's columns changes what is read here and in cleanupAlerts().
            Cursor c = Util.db().query("alexa_alerts", null, "_id=?",
                    new String[]{Long.toString(alertId)},
                    null, null, null);
            if (c.moveToFirst()) {
                alertToken = c.getString(1);
                alertType = c.getInt(2);
                alertTimestamp = c.getLong(3);
                isAlertActive = c.getInt(4) == 1;
                try {
                    alertName = c.getString(9);
                } catch (Exception e) {
                    alertName = "";
                }
            } else {
                // The row may already have been deleted, for example by a dismiss or by cleanup,
                // before a scheduled intent fires.
                c.close();
                Log.d(TAG, "Alert handler called for alert " + alertId + ", which doesn't exist. Command is " + command);
                return;
            }
            c.close();
            Log.v(TAG, "Received command for alert ID " + alertId + ":\n" +
                    "Command: " + command + "\n" +
                    "Token: " + alertToken + "\n" +
                    "Type: " + alertType + "\n" +
                    "Timestamp: " + alertTimestamp + "\n" +
                    "Active? " + isAlertActive);
        }

        // Alarms are shown locally, without Alexa.
        if (command==COMMAND_SHOW_ALERT && alertType==2) {
            showAlarmActivity();
            return;
        }

        // The runnable restores the alert fields captured here when it runs. That can be after
        // login finishes, not when this method returns.
        final int runCommand = command;
        final int runAlertType = alertType;
        final long runAlertId = alertId;
        final String runAlertToken = alertToken;
        final long runAlertTimestamp = alertTimestamp;
        final boolean runIsAlertActive = isAlertActive;
        final String runAlertName = alertName;
        final boolean runWasDeviceRebooted = wasDeviceRebooted;
        runWithAlexa(new Runnable() {
            @Override
            public void run() {
                command = runCommand;
                alertType = runAlertType;
                alertId = runAlertId;
                alertToken = runAlertToken;
                alertTimestamp = runAlertTimestamp;
                isAlertActive = runIsAlertActive;
                alertName = runAlertName;
                wasDeviceRebooted = runWasDeviceRebooted;
                // This code will run after logging into Amazon and establishing the download
                // channel.
                if (command==COMMAND_CLEANUP_ALERTS) {
                    cleanupAlerts();
                }else if (command==COMMAND_SHOW_ALERT && alertType==1) {
                    showAlertNotification(false);
                }else if (command==COMMAND_SHOW_ALERT && alertType==3) {
                    showAlertNotification(true);
                }else if (command==COMMAND_DISMISS_ACTIVE_ALERT) {
                    deleteAlert();
                }else if (command==COMMAND_PLAY_SOUND) {
                    playAlertSound();
                }else {
                    // The intent has invalid arguments
                    Log.e(TAG, "Bad arguments passed in. Command: "+command+"; type: "+alertType);
                }
            }
        });
    }

    /** This method processes an intent telling the Service to shut down. */
    private void shutDown() {
        Log.v(TAG, "Received command to stop.");
        stopSelf();
    }

    /** This is the primary workhorse method of this class. It creates an AlexaUtils
     * object if necessary, logs into Amazon, establishes the download channel if necessary,
     * and then hits the provided callback.
     * @param r  Runnable to run once login & download channel are ready.
     */
    private void runWithAlexa (final Runnable r) {
        // When the app's recognizer is running, alexaUtils is never created here and r runs at
        // once on the calling thread. Code reached through r must use alexaUtils only when
        // isAppRunning is false.
        if (alexaUtils==null && !isAppRunning) {
            alexaUtils = new AlexaUtils(this, httpClient, new APIListener() {
                @Override
                public void onSuccess(final Bundle response) {
                    // The answer can come on another thread before the new AlexaUtils is assigned
                    // to alexaUtils: the work runs on the main thread, after that assignment.
                    new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                    accessToken = response.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                    Log.v(TAG, "User is logged into Amazon.");
                    // onDestroy() sets alexaUtils to null, so a login that completes after
                    // shutdown stops here. It does not open a downchannel for a dead service.
                    if (alexaUtils==null) {
                        Log.d(TAG, "_alexaUtils is null in onSuccess(). Assuming the service has" +
                                "shut down.");
                        return;
                    }

                    // At this point, I'm logged into Amazon. Open the downchannel and other connections.
                    alexaUtils.establishDownchannel();
                    alexaUtils.sendSynchronizeStateEvent(messageCounter++, alexaUtils.getIdleContext());
                    alexaUtils.startPings();

                    // Send an Inactivity Report if needed.
                    long lastReported = prefs.getLong("alexa_last_inactivity_report", 0);
                    long reportInterval = 60*60*1000;
                    long nextReport = lastReported + reportInterval;
                    if (System.currentTimeMillis()>=nextReport) {
                        alexaUtils.sendUserInactivityReport(messageCounter++);
                    }

                    // Schedule the user inactivity report
                    nextReport = prefs.getLong("alexa_last_inactivity_report", 0)+(60*60*1000);
                    inactivityTimer = new Timer();
                    inactivityTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                            if (alexaUtils!=null) {
                                alexaUtils.sendUserInactivityReport(messageCounter++);
                            }
                            }});
                        }
                    }, new Date(nextReport), 60*60*1000);
                    Log.v(TAG, "Time of next inactivity report: "+Util.getDateTimeString(nextReport));

                    // Posting to the main looper makes r run on the UI thread on this path,
                    // whatever thread delivered onSuccess().
                    new Handler(Looper.getMainLooper()).post(r);
                    runPendingRunnables();
                    }});
                }

                @Override
                public void onError(final AuthError authError) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                    // Clearing the field lets the next runWithAlexa() call build a fresh
                    // AlexaUtils instead of running r without a session.
                    alexaUtils = null;
                    if (authError!=null) {
                        Log.d(TAG, "User is not logged in. (" + authError.getType() +
                                " / " + authError.getMessage() + ")");
                        // Only I/O errors are retried, every 5 minutes (300,000 ms) with the same
                        // runnable, and the service stays alive meanwhile. Any other error, or a
                        // null error, stops the service.
                        if (authError.getType().equals(AuthError.ERROR_TYPE.ERROR_IO)) {
                            Log.d(TAG, "Will try again after a 5 minute wait.");
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    runWithAlexa(r);
                                }
                            }, 5*60*1000);
                            return;
                        }
                    }else {
                        Log.d(TAG, "User is not logged in.");
                    }
                    stopSelf();
                    }});
                }
            }, this);
        }else if (!isAppRunning && !isLoggedIn) {
            // Login is still pending; run the task once it completes.
            pendingRunnables.add(r);
        }else {
            // If I already have an active session, run the task immediately.
            r.run();
        }
    }

    /** Marks the login of the current AlexaUtils as complete and runs the work that waited for it. */
    private void runPendingRunnables() {
        isLoggedIn = true;
        for (Runnable pending : pendingRunnables) {
            new Handler(Looper.getMainLooper()).post(pending);
        }
        pendingRunnables.clear();
    }

    /** Shows the Alexa alarm screen. This should only be called from the UI thread. This
     * method will spawn a new activity with the screen.
     */
    private void showAlarmActivity() {
        Log.i(TAG, "Alexa alarm "+alertId+" has gone off (_isAlertActive: "+isAlertActive+").");

        // An alarm that is already active has its screen showing, so a second show request does
        // nothing.
        if (!isAlertActive) {
            if (isAppRunning) {
                Intent i = new Intent(this, AlexaActivity.class);
                // CLEAR_TOP with SINGLE_TOP hands the extras to an existing AlexaActivity instead
                // of stacking a new one. NEW_TASK is required to start an activity from a Service.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("handle_alarm", true);
                i.putExtra("alert_id", alertId);
                startActivity(i);
            } else {
                // Start the main app
                Intent i = new Intent(this, StartupActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("handle_alarm", true);
                i.putExtra("alert_id", alertId);
                startActivity(i);
            }
        }
    }

    /** This method builds a notification for a timer or a reminder alert.
     * @param isReminder  Whether this is a reminder. If false, it's a timer.
     */
    @TargetApi(21)
    private void showAlertNotification(boolean isReminder) {
        if (isReminder) {
            Log.i(TAG, "Alexa reminder "+alertId+" has occurred. Showing notification.");
        }else {
            Log.i(TAG, "Alexa timer "+alertId+" has gone off. Showing notification.");
        }

        // Update the database
        Util.db().execSQL("update alexa_alerts set is_currently_active=1 where _id="+alertId);

        // The cast keeps only the low 32 bits of the clock, so each call gets a different request
        // code. The on-click intents are otherwise identical, and FLAG_CANCEL_CURRENT with a
        // shared code would cancel the click action of an earlier alert's notification.
        int uniqueInt = (int)System.currentTimeMillis(); // This will be unique for this notification

        // Intent for the on-click action
        Intent onClickIntent = new Intent(this, StartupActivity.class);
        onClickIntent.setAction(Intent.ACTION_MAIN);
        onClickIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        onClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        onClickIntent.putExtra("not_from_launcher", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, uniqueInt,
                onClickIntent, PendingIntent.FLAG_CANCEL_CURRENT);


        // Dismiss Action
        Intent cancelIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("ultimatedrivingmode://alerts/dismiss/" + alertId));
        cancelIntent.setClass(this, BackgroundService.class);
        // The dismiss and play intents share the request code (int)alertId but carry different
        // URIs, so they are two separate PendingIntents. FLAG_UPDATE_CURRENT only replaces an
        // earlier one for the same alert and action.
        PendingIntent cancelPending = PendingIntent.getService(this, (int) alertId,
                cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(R.drawable.ic_close_black_24dp, getString(R.string.Cancel),
                cancelPending).build();

        // Play/Repeat Action
        Intent playIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("ultimatedrivingmode://alerts/play_sound/" + alertId));
        playIntent.setClass(this, BackgroundService.class);
        PendingIntent playPending = PendingIntent.getService(this, (int) alertId,
                playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action playAction = new NotificationCompat.Action.Builder(R.drawable.ic_play_arrow_black_24dp, getString(R.string.play),
                playPending).build();


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "alexa_events")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setLights(Color.RED, 1000, 1000)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setDeleteIntent(cancelPending);

        String contentTitle;
        if (isReminder) {
            contentTitle = getString(R.string.alexa_reminder);
            mBuilder.setTicker(getString(R.string.alexa_reminder));
            mBuilder.setSmallIcon(R.drawable.ic_alarm_on_white_24dp);
        }else {
            contentTitle = getString(R.string.alexa_timer_expired);
            mBuilder.setTicker(getString(R.string.alexa_timer_expired));
            mBuilder.setSmallIcon(R.drawable.ic_timer_white_24dp);
        }

        String contentText = "";
        if (Util.isValid(alertName)) {
            contentText = alertName;
        } else {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
            Date date = new Date(alertTimestamp);
            contentText = android.text.format.DateFormat.format("EEE", date) + " " + dateFormat.format(date) +
                             " " + timeFormat.format(date);
            // The text already contains the alert's day, date and time, so the notification's own
            // timestamp is hidden.
            mBuilder.setShowWhen(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.notification);
            expandedView.setTextViewText(R.id.notif_title, contentTitle);
            expandedView.setTextViewText(R.id.notif_text, contentText);
            expandedView.setImageViewResource(R.id.notif_mic_icon, R.drawable.ic_play_arrow_black_24dp);
            expandedView.setOnClickPendingIntent(R.id.notif_mic_icon, playPending);
            expandedView.setOnClickPendingIntent(R.id.notif_close_icon, cancelPending);
            RemoteViews contractedView = new RemoteViews(getPackageName(), R.layout.notification_big);
            contractedView.setTextViewText(R.id.notif_title, contentTitle);
            contractedView.setTextViewText(R.id.notif_text, contentText);
            contractedView.setImageViewResource(R.id.notif_mic_icon, R.drawable.ic_play_arrow_black_24dp);
            contractedView.setOnClickPendingIntent(R.id.notif_mic_icon, playPending);
            contractedView.setOnClickPendingIntent(R.id.notif_close_icon, cancelPending);
            mBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            mBuilder.setCustomContentView(expandedView);
            mBuilder.setCustomBigContentView(contractedView);
        } else{
            // Indices 0 and 1 are the play and cancel actions, in the order they are added below.
            mBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1))
                    .addAction(playAction)
                    .addAction(cancelAction);
            mBuilder.setContentTitle(contentTitle);
            mBuilder.setContentText(contentText);
        }

        // Vibrate per user specifications
        String pattern_string;
        if (isReminder) {
            pattern_string = prefs.getString("alexa_reminder_vibe_pattern", "");
        }else {
            pattern_string = prefs.getString("alexa_timer_vibe_pattern", "");
        }
        if (Util.isValid(pattern_string)) {
            // The preference is a comma-separated list of millisecond durations, alternating off
            // and on, starting with off. For example, "0,500,250,500" buzzes at once for 500 ms,
            // pauses 250 ms, then buzzes 500 ms. A repeat index of -1 plays it once.
            String split[] = pattern_string.split(",");
            long pattern[] = new long[split.length];
            for (int i = 0; i < split.length; i++) {
                pattern[i] = Long.parseLong(split[i]);
            }
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null && v.hasVibrator()) {
                v.vibrate(pattern, -1);
            }
        }

        // Play a sound as specified by the user
        String soundString;
        if (isReminder) {
            soundString = prefs.getString("alexa_reminder_ringtone", "");
        }else {
            soundString = prefs.getString("alexa_timer_ringtone", "");
        }
        if (Util.isValid(soundString)) {
            AlertAudioPlayer player = AlertAudioPlayer.getInstance(this, alertId);
            player.play(5);
        }

        // Show the notification
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is (int)alertId, the same id deleteAlert() cancels. The two must
        // stay in step.
        notificationManager.notify((int)alertId, mBuilder.build());

        // isAlertActive was loaded before the update above, so these events go out only the first
        // time an alert becomes active. Showing an already active alert again reposts the
        // notification and sound but sends no new events.
        if (!isAlertActive) {
        if (!isAppRunning) {
            // I need to have some code running at this point to send the status report
            // to Alexa Voice Service.
            final String token = alertToken;
            new GuardTimer().start(200, new Runnable() {
                @Override
                public void run() {
                    alexaUtils.sendAlertStartedEvent(token, messageCounter++);
                    new GuardTimer().start(200, new Runnable() {
                        @Override
                        public void run() {
                            alexaUtils.sendAlertEnteredForegroundEvent(token, messageCounter++);
                        }
                    });
                }
            });
        } else{
            // If the user is in the app, broadcast the event as an intent
            Intent intent = new Intent(AlexaActivity.ACTION_NOTIFY_ALERT_STARTED);
            intent.putExtra("token", alertToken);
            sendBroadcast(intent);
        }
        }
    }

    /** Plays the sound for an alert. This is used for alerts which do not normally
     * play a sound. */
    private void playAlertSound() {
        // Unlike showAlertNotification(), this plays the sound regardless of the ringtone
        // preference.
        AlertAudioPlayer player = AlertAudioPlayer.getInstance(this, alertId);
        player.play(3);
    }

    /** This method is called when a notification is being stopped. It cancels the
     * notification, sends the appropriate event to Alexa, and deletes the alert from
     * the local database.
     */
    private void deleteAlert() {
        Log.i(TAG, "Alert "+alertId+" is being deleted.");

        // Notification is no longer active, so cancel it
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int)alertId);

        // Stop any playing sounds.
        AlertAudioPlayer player = AlertAudioPlayer.getInstance(this, alertId);
        player.stop();

        // Remove the local DB entry
        Util.db().delete("alexa_alerts", "_id=?", new String[] {Long.valueOf(alertId).toString()});
        Util.db().delete("alexa_alert_assets", "alert_id=?",
                new String[] {Long.toString(alertId)});

        // The stopped event is sent only when the app is not running. Otherwise the app is told
        // through a broadcast carrying the token.
        if (!isAppRunning) {
            final String token = alertToken;
            new GuardTimer().start(200, new Runnable() {
                @Override
                public void run() {
                    alexaUtils.sendAlertStoppedEvent(token, messageCounter++);
                }
            });
        } else{
            // Broadcast the intent
            Intent intent = new Intent(AlexaActivity.ACTION_NOTIFY_ALERT_STOPPED);
            intent.putExtra("token", alertToken);
            sendBroadcast(intent);
        }
    }

    /**
     * Checks the local alerts DB to see if we missed some alert opportunities, removes old
     * alerts, schedules future ones and cleans up asset files of deleted alerts.
     */
    private void cleanupAlerts() {
        Cursor c;
        long now = System.currentTimeMillis();

        // Delete any alert that expired more than 30 minutes ago.
        long cutOff = System.currentTimeMillis()-30*60*1000;
        // wasDeviceRebooted is set only by a cleanup intent and otherwise keeps the value from the
        // previous cleanup.
        if (wasDeviceRebooted) {
            // If a device was rebooted since our last check, then any timestamps in the past were
            // missed for sure. I don't need to check to see if the alert is still active.
            c = Util.db().query("alexa_alerts", null, "timestamp<?",
                    new String[]{Long.valueOf(cutOff).toString()}, null, null, null);
        }else {
            // The device was NOT rebooted. So if the timestamp is in the past, and the alert is
            // NOT currently active, that's an alert I missed.
            c = Util.db().query("alexa_alerts", null, "timestamp<?" +
                            " and " + "is_currently_active" + "=0",
                    new String[]{Long.valueOf(cutOff).toString()}, null, null, null);
        }
        while (c.moveToNext()) {
            long alertId = c.getLong(0);
            Log.v(TAG, "Deleting old alert "+alertId+" with timestamp "+Util.getDateTimeString(c.getLong(3)));
            if (isAppRunning) {
                // If the user is in the app, broadcast the event as an intent
                Intent intent = new Intent(AlexaActivity.ACTION_NOTIFY_ALERT_STOPPED);
                intent.putExtra("token", c.getString(1));
                sendBroadcast(intent);
            }else {
                // If the user is not in the app, just call into the AlexaUtils object
                alexaUtils.sendAlertStoppedEvent(c.getString(1), messageCounter++);
            }

            Util.db().delete("alexa_alerts", "_id=?", new String[] {Long.toString(alertId)});
            Util.db().delete("alexa_alert_assets", "alert_id=?",
                    new String[] {Long.toString(alertId)});
        }
        c.close();

        // Alerts marked active before a reboot have lost their notification, so they are reported
        // stopped and removed rather than kept.
        if (wasDeviceRebooted) {
            // If the user rebooted, then any alerts we thought were active were probably deleted
            // by the reboot. So anything marked as active now can instead just be deleted. All of
            // these should have been deleted in the previous for loop, so there should be nothing
            // to do here. However, I include this just in case I'm wrong.
            c = Util.db().query("alexa_alerts", null, "is_currently_active=1",
                    null, null, null, null);
            while (c.moveToNext()) {
                long alertId = c.getLong(0);
                Log.v(TAG, "Deleting alert " + alertId + " with timestamp " +
                        Util.getDateTimeString(c.getLong(3)) +
                        " that was active before the reboot.");
                if (isAppRunning) {
                    // If the user is in the app, broadcast the event as an intent
                    Intent intent = new Intent(AlexaActivity.ACTION_NOTIFY_ALERT_STOPPED);
                    intent.putExtra("token", c.getString(1));
                    sendBroadcast(intent);
                } else {
                    // If the user is not in the app, just call into the AlexaUtils object
                    alexaUtils.sendAlertStoppedEvent(c.getString(1), messageCounter++);
                }
                Util.db().delete("alexa_alerts", "_id=?", new String[]{Long.toString(alertId)});
                Util.db().delete("alexa_alert_assets", "alert_id=?",
                        new String[] {Long.toString(alertId)});
            }
            c.close();
        }

        // Show any alerts that went off within the last 30 minutes and are not yet active.
        c = Util.db().query("alexa_alerts", null,
                "timestamp>=? and timestamp<=? and is_currently_active=0",
                new String[] {Long.valueOf(cutOff).toString(), Long.valueOf(now).toString()},
                null, null, null);
        while (c.moveToNext()) {
            long alertId = c.getLong(0);
            Log.v(TAG, "Signaling that alert "+alertId+" for timestamp "+
                    Util.getDateTimeString(c.getLong(3))+" should be shown.");
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("ultimatedrivingmode://alerts/show/"+alertId));
            i.setClass(this, BackgroundService.class);
            // Each due alert comes back through onStartCommand() as a show intent, which reloads
            // the row and overwrites this service's alert fields.
            startService(i);
        }
        c.close();

        // Schedule any future alarms, timers, or reminders.
        c = Util.db().query("alexa_alerts", null, "timestamp>?",
                new String[]{Long.valueOf(now).toString()}, null, null, null);
        while (c.moveToNext()) {
            long alertId = c.getLong(0);
            Log.v(TAG, "Scheduling intent for alert " + alertId + " for timestamp "+
                    Util.getDateTimeString(c.getLong(3)));
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("ultimatedrivingmode://alerts/show/"+alertId));
            i.setClass(this, BackgroundService.class);
            // The URI and request code are the same as any earlier scheduling of this alert, so
            // FLAG_UPDATE_CURRENT reuses that PendingIntent. Running cleanup repeatedly moves the
            // alarm instead of stacking duplicates.
            PendingIntent pendingIntent = PendingIntent.getService(this, (int)alertId,
                    i, PendingIntent.FLAG_UPDATE_CURRENT);
            Util.scheduleExactAlarm(this, pendingIntent, c.getLong(3));
        }
        c.close();

        // Clean up assets in the file system.
        File dir = getExternalFilesDir(null);
        File assetsDir = new File(dir, "alert_assets");
        if (!assetsDir.exists()) {
            Log.d(TAG, "Asset directory does not exist. Not cleaning up alert asset files.");
            return;
        }
        File files[] = assetsDir.listFiles();
        if (files==null || files.length==0) {
            Log.v(TAG, "No files in asset directory.");
            return;
        }
        for (File file : files) {
            // Only directories named with digits alone are treated as alert asset folders.
            // Anything else in the directory is left untouched.
            if (file.isDirectory() && file.getName().matches("^\\d+$")) {
                Long id = Long.parseLong(file.getName());
                Cursor c2 = Util.db().query("alexa_alerts", null, "_id=?",
                        new String[]{file.getName()}, null, null, null);
                if (c2.moveToFirst()) {
                    // This subdirectory has an ID that still exists in the list of alerts
                    Log.v(TAG, "Alert ID " + id + " exists.");
                } else{
                    // No alert corresponds to this ID. So delete the directory.
                    Log.v(TAG, "Deleting asset files for alert ID " + id);
                    // Only files one level deep are removed before the directory itself is
                    // deleted.
                    File subFiles[] = file.listFiles();
                    if (subFiles != null) {
                        for (File subFile : subFiles) {
                            subFile.delete();
                        }
                    }
                    file.delete();
                }
                c2.close();
            }
        }
    }

    @Override
    public void onEmptySpeechRecognitionResponse(int messageId, boolean didPlayTone) {
    }

    @Override
    public void onDirectiveReceived(AlexaDirective directive, int messageId) {
        // An unauthorized-request exception triggers a token refresh. Other exception codes are
        // only logged.
        if (directive.namespace.equals("system") && directive.name.equals("exception")) {
            // We got an exception. If it's an UnauthorizedRequestException, then most likely the Alexa token is
            // invalid, so I should refresh it.
            try {
                String exceptionCode = directive.jsonDirective.getJSONObject("payload").getString("code");
                if (exceptionCode.equals("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                    alexaUtils.getAccessToken(new APIListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            Log.d(TAG, "Alexa was rejecting access token. New token successfully retrieved.");
                        }

                        @Override
                        public void onError(AuthError authError) {
                            Log.d(TAG, "Alexa was rejecting access token. Could not get a new one. "+authError.getMessage());
                        }
                    });
                }else {
                    Log.w(TAG, "Received exception in response to message ID " + messageId + ": " + directive.jsonDirective.toString(2));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Received exception in response to message ID " + messageId + ": " + directive.jsonDirective.toString());
                alexaUtils.sendExceptionEncounteredEvent(alexaUtils.getIdleContext(), directive, messageCounter++,
                        "UNEXPECTED_INFORMATION_RECEIVED",
                        e.getMessage());
            }
        } else if (directive.namespace.equals("alerts") && directive.name.equals("setalert")) {
            Log.v(TAG, "Received request to set a new alert.");
            alexaUtils.processSetAlertDirective(directive, messageCounter++, alexaUtils.getIdleContext());
        } else if (directive.namespace.equals("alerts") && directive.name.equals("deletealert")) {
            Log.v(TAG, "Received request to delete alert.");
            alexaUtils.processDeleteAlertDirective(directive, messageCounter++, alexaUtils.getIdleContext());
        } else if (directive.namespace.equals("system") && directive.name.equals("resetuserinactivity")) {
            // The user has done something. This will have been picked up by Alexa already, so
            // we just need to set the local variable.
            Log.v(TAG, "Received a ResetUserInactivity Directive. Updating the last interaction time.");
            alexaUtils.updateInteractionTime();
        } else if (directive.namespace.equals("notifications") && directive.name.equals("setindicator")) {
            Log.v(TAG, "Received SetIndicator directive.");
            alexaUtils.processSetIndicatorDirective(directive);
        } else if (directive.namespace.equals("notifications") && directive.name.equals("clearindicator")) {
            Log.v(TAG, "Received ClearIndicator directive.");
            alexaUtils.processClearIndicatorDirective();
        } else if (directive.namespace.equals("system") && directive.name.equals("setendpoint")) {
            // We've been directed to change the Alexa endpoint. Update the endpoint, and then log
            // in again with a new AlexaUtils object and send a SynchronizeState event.
            try {
                // A trailing slash is appended to the payload's endpoint before it is stored.
                String endpoint = directive.jsonDirective.getJSONObject("payload").getString("endpoint")+"/";
                prefs.edit().putString("alexa_endpoint", endpoint).apply();
            } catch (JSONException e) {
                Log.e(TAG, "Can't process an Alexa SetEndpoint directive: "+directive.toString(), e);
                return;
            }
            // Pings and the downchannel of the old session are stopped before alexaUtils is
            // replaced by a session on the new endpoint.
            alexaUtils.stopPings();
            alexaUtils.closeDownchannel();

            isLoggedIn = false;
            alexaUtils = new AlexaUtils(this, httpClient, new APIListener() {
                @Override
                public void onSuccess(Bundle response) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                    Log.v(TAG, "User successfully switched Alexa endpoints. New endpoint: "+
                        prefs.getString("alexa_endpoint", ""));
                    Util.recordMilestone(BackgroundService.this, "Switched Endpoints in Background",
                            prefs.getString("alexa_endpoint", ""), null, null, null);
                    alexaUtils.establishDownchannel();
                    alexaUtils.sendSynchronizeStateEvent(messageCounter++, alexaUtils.getIdleContext());
                    alexaUtils.startPings();
                    runPendingRunnables();
                    }});
                }

                @Override
                public void onError(AuthError authError) {
                    if (authError!=null) {
                        Log.e(TAG, "User is no longer logged into alexa after receiving a SetEndpoint directive. (" + authError.getType() +
                                " / " + authError.getMessage() + ")");
                    } else{
                        Log.e(TAG, "User is no longer logged into alexa after receiving a SetEndpoint directive. AuthError is null.");
                    }
                    stopSelf();
                }
            }, this);
        } else if (directive.namespace.equals("audioplayer") && directive.name.equals("stop")) {
            // We're not supposed to play audio at this point, so just send a PlaybackStopped event.
            Log.d(TAG, "Received unexpected request from Alexa to stop playback.");
            // _lastAudioPlayerDirective is a static on AlexaUtils, so it is shared with any other
            // AlexaUtils instance in the process.
            if (AlexaUtils._lastAudioPlayerDirective!=null) {
                alexaUtils.sendPlaybackStoppedEvent(AlexaUtils._lastAudioPlayerDirective, messageCounter++);
            }else {
                Log.w(TAG, "Received request from Alexa to stop audio playback, but there is no prior " +
                        "audio directive. Log uploaded.");
                Util.uploadLog(this);
            }
        } else if (directive.namespace.equals("audioplayer") && directive.name.equals("clearqueue")) {
            // We're not supposed to play audio ever, so just send PlaybackStopped and
            // PlaybackQueueCleared events.
            Log.d(TAG, "Received unexpected request to clear the audio queue.");
            String behavior;
            try{
                behavior = directive.jsonDirective.getJSONObject("payload").getString("clearBehavior");
            } catch (JSONException e) {
                Log.e(TAG, "Got JSONException when processing clearqueue directive.", e);
                alexaUtils.sendExceptionEncounteredEvent(alexaUtils.getIdleContext(), directive,
                        messageCounter++,
                        "UNEXPECTED_INFORMATION_RECEIVED",
                        e.getMessage());
                return;
            }
            // clearBehavior is compared case-insensitively. Only CLEAR_ALL also reports playback
            // stopped, while the queue-cleared event is always sent.
            if (behavior.toLowerCase().equals("clear_all")) {
                if (AlexaUtils._lastAudioPlayerDirective!=null) {
                    alexaUtils.sendPlaybackStoppedEvent(AlexaUtils._lastAudioPlayerDirective, messageCounter++);
                }
            }
            alexaUtils.sendPlaybackQueueClearedEvent(messageCounter++);
        } else {
            try {
                Log.w(TAG, "Received directive I'm not expecting in the background: \n"+directive.jsonDirective.toString(2));
            } catch (JSONException e) {
                Log.w(TAG, "Received directive I'm not expecting in the background: \n"+directive.jsonDirective.toString());
            }
        }
    }

    @Override
    public void onNetworkError(Exception e) {
        Log.d(TAG, "Got network error.", e);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Service is being destroyed.");
        if (inactivityTimer!=null) {
            inactivityTimer.cancel();
        }
        // Nulling alexaUtils here is what makes a late login callback stop early in
        // runWithAlexa().
        if (alexaUtils!=null) {
            alexaUtils.stopPings();
            alexaUtils.closeDownchannel();
            alexaUtils = null;
        }
        super.onDestroy();
    }
}
