/*
 * Runs a voice session with Alexa on top of MainActivity's screens and speech recognizer: once the
 * recognizer connects, an AlexaUtils object logs in, and startAlexaSession opens the downchannel,
 * synchronizes state, starts pings and schedules hourly inactivity reports. A trigger phrase or a
 * tap leads to startVoiceCommand, which captures raw audio and sends it in a Recognize event
 * together with the state array from buildContextArray. Replies arrive in onDirectiveReceived.
 * Audio directives go into audioQueue and are played one at a time by processNextAudioDirective
 * and startAudioPlayback, whose completion listener takes the next item, while startProgressTimer
 * reports stream progress. The fields currentDirective, _alexaAudioPlaying, audioQueue, pauseSent
 * and resumePending carry playback state between these paths and across onPause and
 * onAlexaSetupComplete, and every outgoing event takes the next value of the static
 * messageCounter.
 */
package com.quatevio.android.udm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also passed as the last constructor argument each time an AlexaUtils is built, so this object
 * receives the directive, network-error and empty-response callbacks declared by
 * AlexaUtils.Callback.
 */
public class AlexaActivity extends MainActivity
    implements AlexaUtils.Callback {

    /**
     * Built once in onCreate with 30-second connect, read and write timeouts, and handed to every
     * AlexaUtils instance, including the replacement created for a SetEndpoint directive.
     */
    private OkHttpClient httpClient;
    /**
     * Null until the first recognizer connection starts a login. It is set back to null when the
     * login finishes while the Activity is paused, so the next connection logs in again instead of
     * taking the already-set-up path.
     */
    private AlexaUtils alexaUtils;

    // This is used to send an Intent for Alexa Alert Started and Stopped events.
    public static String ACTION_NOTIFY_ALERT_STARTED = "com.quatevio.android.udm.notify_alert_started";
    /**
     * Both actions go into one IntentFilter in onCreate. A matching broadcast must carry a "token"
     * string extra, or it is logged and dropped.
     */
    public static String ACTION_NOTIFY_ALERT_STOPPED = "com.quatevio.android.udm.notify_alert_stopped";
    /**
     * Registered in onCreate and unregistered in onDestroy, so it is live for the whole lifetime
     * of the Activity instance.
     */
    private BroadcastReceiver alertReceiver;

    /**
     * Type 1 marks speech and type 2 an audio stream throughout this class. Whenever playback ends
     * or is stopped, the current directive is copied into lastDirective and then, by type, into
     * AlexaUtils._lastAudioPlayerDirective or _lastSpeechSynthDirective, which is where
     * buildContextArray reads finished playback from.
     */
    private AlexaAudioDirective currentDirective, lastDirective; // the audio file that is playing now / was just played
    /**
     * Stays true while a directive is only paused in the background. processNextAudioDirective
     * returns early while it is set, and the resume branch of onAlexaSetupComplete uses it to
     * choose between restarting the player and listening for the trigger.
     */
    public boolean _alexaAudioPlaying; // true if audio is currently playing
    private boolean alarmPending; // true if we're being asked to display an alarm
    /**
     * Read from the "alert_id" extra with a default of 0, and used as the _id key into the
     * alexa_alerts table.
     */
    private long alertId; // ID of the alarm we're being asked to play. Only valid if alarmPending is true.
    public boolean _isAlexaCommand; // true if we're listening for an Alexa command instead of a music command
    private boolean expectSpeechPending; // true if we should start listening once the current audio ends
    /**
     * Cleared on every ExpectSpeech directive and filled only when its payload holds an initiator
     * object; it is passed unchanged to each Recognize event.
     */
    private JSONObject initiatorJson; // the initiator to send with the next Recognize event
    /**
     * Parsed from the ExpectSpeech header. A value of -1 means none, and a follow-up command then
     * falls back to a fresh value from requestCounter.
     */
    private int dialogRequestId; // dialog request ID for listening to command
    /**
     * Set when a PauseCommandIssued event goes out from onPause or processNextAudioDirective. The
     * resume branch sends PlayCommandIssued only when it is true, so the two events stay paired.
     */
    private boolean pauseSent; // true if we've sent a PauseCommandIssued event
    private Timer inactivityTimer; // takes care of sending hourly user inactivity reports
    /**
     * Set by onPause and by processNextAudioDirective while paused, and cleared in the resume
     * branch of onAlexaSetupComplete. While it is set, a Stop directive pauses the player without
     * releasing it.
     */
    private boolean resumePending; // true if playback was paused because the Activity went into the background
    /**
     * Sleeps 30 seconds on Util.UDM_EXECUTOR after a Recognize event. cancel(true) interrupts the
     * sleep, so onPostExecute sees false and does nothing; this is how an arriving audio directive
     * or an exception stops the fallback to trigger listening.
     */
    private AsyncTask<Void,Void,Boolean> timeoutTask; // handles timeout for no response from AVS
    /**
     * Recreated by startProgressTimer for each stream, and cancelled on completion, on a
     * tap-to-stop, on replace_all and in onDestroy.
     */
    private Timer progressTimer; // sends progress events while playing audio
    /**
     * A two-second wait before returning to trigger listening once the queue empties. It is
     * cancelled as soon as another directive is taken from the queue, so back-to-back replies
     * don't drop into listening between items.
     */
    private AsyncTask<Void,Void,Boolean> queueWaitTask; // handles waiting for queue when expectSpeech is not active
    private UdmAudioPlayer audioPlayer;
    /**
     * FIFO of directives waiting to play. Items are added in onDirectiveReceived and removed only
     * by processNextAudioDirective, clearQueue, the Stop handler and the tap-to-stop runnable.
     */
    private LinkedList<AlexaAudioDirective> audioQueue;
    private GuardTimer guardTimer = null; // shows the login message if setup takes a while
    /**
     * Once true, every directive taken from the queue is discarded. It is reset when a new
     * command's audio is captured, or when a ResetUserInactivity directive has the cause
     * GUI_ACTION.
     */
    private boolean stopRequested; // the audio directive that we were playing was stopped by tapping on the screen
    private AudioManager audioManager;
    private boolean volumeBoosted; // True if the device volume has been programmatically increased for Alexa audio
    /**
     * The factor boostVolume actually applied after capping at the stream maximum; restoreVolume
     * divides the then-current volume by it.
     */
    private float boostRatio; // ratio by which volume was increased for Alexa
    /**
     * Set after the logged-out or offline message has been spoken. While it is true,
     * startVoiceCommand speaks the logged-out message and returns instead of capturing audio, and
     * the alert receiver drops broadcasts.
     */
    private boolean alexaUnavailable; // true if Alexa can't be used (not logged in or offline)

    // The following are used to retrieve and save metadata
    private AlexaDirective templateDirective; // the directive that determines the current metadata
    /**
     * Filled from RenderPlayerInfo directives keyed by their audioItemId value. startAudioPlayback
     * looks it up by the playing directive's token first and by its audioItemId second.
     */
    private HashMap<String, AlexaDirective> templateByToken; // key is a token or audio item ID, value is a directive which has the "content" element with relevant data
    /**
     * Filled only once a template has been matched to a playing stream, so a later stream with the
     * same audioItemId but a new token can still find its metadata.
     */
    private HashMap<String, AlexaDirective> templateByAudioItemId; // key is an audioItemId, value is a directive to use to get metadata

    /**
     * Static, so both counts continue across Activity instances. requestCounter supplies dialog
     * request IDs for new commands. messageCounter is post-incremented for each event handed to
     * AlexaUtils, including those from the inactivity and progress timers, which post to the UI
     * thread first.
     */
    private static int requestCounter = 1, messageCounter = 1;

    /**
     * Resets the session flags, reads command and alarm requests from the launch intent and any
     * saved state, builds the HTTP client, asks the background service to stop, registers the
     * alert receiver and schedules an alert cleanup 30 seconds out. No Alexa connection is made
     * here; that starts in onSpeechRecognizerConnected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioQueue = new LinkedList<>();
        _alexaAudioPlaying = false;
        expectSpeechPending = false;
        dialogRequestId = -1;
        _isAlexaCommand = false;
        resumePending = false;
        stopRequested = false;
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        volumeBoosted = false;
        alexaUnavailable = false;

        // These hash maps store the relationship between audio items and their metadata.
        templateByToken = new HashMap<>();
        templateByAudioItemId = new HashMap<>();

        // Check if we're being asked to enter a command
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null
            && intent.getExtras().containsKey("get_command")) {
            // Only the "is_alexa" flag is taken from the intent here. It decides whether a pending
            // command goes to Alexa or to the phone command path in onAlexaSetupComplete.
            _isAlexaCommand = intent.getExtras().getBoolean("is_alexa");
        }

        // Check if we're being asked to process an alarm
        intent = getIntent();
        if (intent != null && intent.getExtras() != null
            && intent.getExtras().containsKey("handle_alarm")) {
            // The alarm is not shown yet. onAlexaSetupComplete picks it up after login, because
            // showing it sends alert events through alexaUtils.
            alarmPending = true;
            alertId = intent.getLongExtra("alert_id",0);
            Log.v(TAG,"Will show alarm for alert ID "+alertId+" after initialization.");
        }

        // Check for running a command. If so, move back to the background
        // after the command is complete unless the user opens the Activity
        if (savedInstanceState != null && savedInstanceState.getBoolean("get_command",false) == true) {
            // A command request saved in the instance state starts listening after setup and,
            // through _moveToBackgroundAfterCommand, also sends the task back to the background
            // afterwards. Here too, "is_alexa" selects the Alexa path.
            _listenForCommand = true;
            _moveToBackgroundAfterCommand = true;
            if (savedInstanceState.getBoolean("is_alexa",false) == true) {
                Log.v(TAG,"I will listen for an Alexa command.");
                _isAlexaCommand = true;
            }
        }

        // Create HTTP client for use with Alexa
        httpClient = new OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(30L,TimeUnit.SECONDS)
            .writeTimeout(30L,TimeUnit.SECONDS)
            .build();

        // Stop the background service.
        intent = new Intent(AlexaActivity.this, BackgroundService.class);
        // The service is addressed with an ACTION_VIEW intent whose custom-scheme URI path selects
        // the stop request, delivered through startService.
        intent
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("ultimatedrivingmode://background/stop"));
        startService(intent);

        // Setup the broadcast receiver for notifying us when an alert starts and stops
        alertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v(TAG,"Received alert command: "+Log.intentToString(intent,2));
                // All three early exits upload the log and drop the broadcast: no AlexaUtils yet,
                // Alexa unavailable, or no token extra.
                if (alexaUtils == null) {
                    Log.e(TAG,"Can't process alert command because _alexaUtils is null. Log uploaded.");
                    Util.uploadLog(AlexaActivity.this);
                    return;
                } else if (alexaUnavailable) {
                    Log.e(TAG,"Can't process alert command because Alexa is unavailable. Log uploaded.");
                    Util.uploadLog(AlexaActivity.this);
                    return;
                }

                final String token = intent.getStringExtra("token");
                if (!Util.isValid(token)) {
                    Log.e(TAG,"Can't process alert command because there is no token. Log uploaded.");
                    Util.uploadLog(AlexaActivity.this);
                    return;
                }

                // A started alert produces AlertStarted at once and AlertEnteredForeground 200 ms
                // later, the same pair the alarm branch of onAlexaSetupComplete sends. A stopped
                // alert produces only AlertStopped.
                if (intent.getAction().equals(ACTION_NOTIFY_ALERT_STARTED)) {
                    alexaUtils.sendAlertStartedEvent(token,messageCounter++);
                    // AlertEnteredForeground waits on its own GuardTimer so it is sent after
                    // AlertStarted. Its message number is taken when the timer fires, not when the
                    // broadcast arrives.
                    new GuardTimer().start(200, new Runnable() {
                        @Override
                        public void run() {
                            alexaUtils.sendAlertEnteredForegroundEvent(token,messageCounter++);
                        }
                    });
                } else if (intent.getAction().equals(ACTION_NOTIFY_ALERT_STOPPED)) {
                    alexaUtils.sendAlertStoppedEvent(token,messageCounter++);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_NOTIFY_ALERT_STARTED);
        filter.addAction(ACTION_NOTIFY_ALERT_STOPPED);
        registerReceiver(alertReceiver,filter);

        // Kick off background thread to check on alerts. This will run in 30 seconds.
        new GuardTimer().start(30000, new Runnable() {
            @Override
            public void run() {
                // Runs once on a GuardTimer 30 seconds after creation, off the onCreate path.
                Util.cleanupAlerts(AlexaActivity.this, false);
            }
        });
    }


    /**
     * Reached when a trigger heard in the background relaunches this Activity with the SINGLE_TOP
     * flag. Only _isAlexaCommand and the alarm fields are updated here; the flags that make
     * onAlexaSetupComplete start listening are not touched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Check if we're being asked to enter a command.
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey("get_command")) {
            _isAlexaCommand = intent.getExtras().getBoolean("is_alexa");
        }

        // Check if we're being asked to process an alarm
        if (intent != null && intent.getExtras() != null
            && intent.getExtras().containsKey("handle_alarm")) {
            alarmPending = true;
            alertId = intent.getLongExtra("alert_id",0);
            Log.v(TAG,"Will show alarm for alert ID "+alertId+" after initialization.");
        }
    }


    /**
     * Called each time the recognizer connects. It clears the startup message, arms a one-second
     * timer that shows the login message, and leaves for MainActivity if Alexa has been switched
     * off. It then queries Bluetooth input and either reruns onAlexaSetupComplete or creates
     * AlexaUtils; the login result leads to startAlexaSession or to the unavailable state.
     */
    @Override
    protected void onSpeechRecognizerConnected() {
        // The recognizer is connected, so the screen orientation may change again.
        unlockScreenOrientation();

        // A running recognizer startup timer means its message may still be on screen, so the main
        // menu replaces that message.
        if (_srInitGuardTimer != null) {
            _srInitGuardTimer.stop();
            if (_currentLayout == Layout.MESSAGE) {
                changeLayout(Layout.MAIN_MENU);
            }
        }

        // The login message appears only if setup is still running after 1 s. The timer is stopped
        // in startAlexaSession and onAlexaSetupComplete.
        guardTimer = new GuardTimer().start(1000, new Runnable() {
            @Override
            public void run() {
                showMessage(getString(R.string.logging_into_alexa), true);
            }
        });

        // Make sure Alexa is still on
        if (!_prefs.getBoolean("is_alexa_enabled",false)) {
            Log.v(TAG,"Alexa is no longer enabled. Switching to MainActivity.");
            exitToMainActivity();
            return;
        }

        _isPausedDueToInterruption = false;

        // Ask the SR library if Bluetooth audio input is in use.
        if (_speechRec != null) {
            // The answer comes back through a listener, so the setup below does not wait for it.
            _speechRec.getBluetoothInputStatus(new SpeechRecognizerInterface.BluetoothListener(){
                @Override
                public void onStatusReceived(boolean isInUse) {
                    _bluetoothAudioInputUsed = isInUse;
                    Log.v(TAG,"Is Bluetooth Audio Input in Use? "+_bluetoothAudioInputUsed);
                }
            });
        }

        // Rebuild the options menu.
        invalidateOptionsMenu();

        // A non-null alexaUtils means this Activity already finished setup during an earlier
        // connection. The downchannel and timers are reused, and only the per-resume logic runs
        // again.
        if (alexaUtils != null) {
            // We've already been through this in this session.
            onAlexaSetupComplete();
        } else {
            // We need to log into Alexa and create the AlexaUtils object
            alexaUtils = new AlexaUtils(this, httpClient, new APIListener() {
                @Override
                public void onSuccess(Bundle bundle) {
                    // The user is logged into Amazon
                    if (_isCurrentlyPaused) {
                        // When login completes while the Activity is paused, nothing is started
                        // and alexaUtils is dropped so the next connection repeats the login.
                        // _isSpeechRecInitialized is still set.
                        Log.v(TAG,"User is logged into Alexa, but no actions will be taken since the Activity is paused.");
                        alexaUtils = null;
                        _isSpeechRecInitialized = true;
                    } else {
                        Log.v(TAG,"User is logged into Amazon.");
                        alexaUnavailable = false;
                        startAlexaSession();
                    }
                }

                @Override
                public void onError(AuthError ae) {
                    if (_isCurrentlyPaused) {
                        Log.v(TAG, "User is not logged into Alexa, but no actions will be taken since the Activity is paused.");
                        alexaUtils = null;
                        _isSpeechRecInitialized = true;
                    } else {
                        if (ae != null) {
                            Log.d(TAG, "User is not logged in. ("+ae.getType() + " / " + ae.getMessage() + ")");
                            // An I/O error is treated as being offline. The offline message is
                            // spoken, and the return keeps the logged-out message below from also
                            // playing. In both cases alexaUnavailable is set only after the speech
                            // finishes, and onAlexaSetupComplete follows.
                            if (ae.getType().equals(AuthError.ERROR_TYPE.ERROR_IO)) {
                                _tts.speak(R.string.alexa_offline, new Runnable(){
                                    @Override
                                    public void run() {
                                        alexaUnavailable = true;
                                        onAlexaSetupComplete();
                                    }
                                });
                                return;
                            }
                        } else {
                            Log.d(TAG, "User is not logged in.");
                        }
                        _tts.speak(R.string.amazon_logged_out, new Runnable() {
                            @Override
                            public void run() {
                                alexaUnavailable = true;
                                onAlexaSetupComplete();
                            }
                        });
                    }
                }
            }, this);
        }
    }


    /**
     * Disconnects and drops the recognizer before starting MainActivity and finishing this one.
     */
    private void exitToMainActivity() {
        if (_speechRec != null) _speechRec.disconnect();
        _speechRec = null;
        _isSpeechRecInitialized = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    /**
     * Stops the login-message timer and hides its dialog, then does the session setup on the UI
     * thread in a fixed order: capabilities, downchannel, SynchronizeState with the current
     * context, pings, inactivity reporting, and finally onAlexaSetupComplete.
     */
    private void startAlexaSession() {
        // Set the State, set up the downchannel, and start pings
        if (guardTimer != null) {
            guardTimer.stop();
            hideBasicProgressDialog();
        }

        // The session setup is done on the UI thread.
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                alexaUtils.sendCapabilitiesMessage();
                alexaUtils.establishDownchannel();
                alexaUtils.sendSynchronizeStateEvent(messageCounter++, buildContextArray());
                alexaUtils.startPings();

                // Send an UserInactivityReport if it's been at least 1 hour since the last one
                long lastInactivityReport = _prefs.getLong("alexa_last_inactivity_report", 0) + 3600000;
                // A report is due one hour after the stored time. Example: a last report stored at
                // 09:00 and a current time of 10:30 give a due time of 10:00, so a report is sent
                // now. This class never writes that preference.
                if (System.currentTimeMillis() >= lastInactivityReport) {
                    alexaUtils.sendUserInactivityReport(messageCounter++);
                }

                // Schedule a task to send future UserInactivityReports.
                long startTime = _prefs.getLong("alexa_last_inactivity_report",0) + 3600000;
                // The same due time is the first run of a fixed-rate timer with a one-hour period;
                // if that time lies in the past, Timer runs the missed periods at once. Each run
                // posts to the UI thread and skips the send when alexaUtils is null.
                inactivityTimer = new Timer();
                inactivityTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() { public void run() {
                        if (alexaUtils!=null) {
                            alexaUtils.sendUserInactivityReport(messageCounter++);
                        }
                        }});
                    }
                }, new Date(startTime), 3600000);
                Log.v(TAG,"Time of next inactivity report: "+Util.getDateTimeString(startTime));
                // onAlexaSetupComplete runs inside the same UI-thread runnable, after the
                // inactivity timer exists.
                onAlexaSetupComplete();
            }
        });
    }


    /**
     * Finishes setup, then runs at most one of five branches in priority order: a pending command,
     * a pending alarm, resuming music, resuming paused Alexa audio, or plain trigger listening. It
     * is also called on later connections when alexaUtils already exists, so these branches run
     * again on each recognizer connection.
     */
    private void onAlexaSetupComplete() {
        if (guardTimer != null) guardTimer.stop();
        Log.v(TAG,"onAlexaSetupComplete() called.");
        _isSpeechRecInitialized = true;
        checkGdprConsent();

        if (_isFirstResume) {
            checkMusicPlayerLink(true);
        }

        // If the Activity should be in split-screen but isn't, a broadcast with the split_screen
        // action is sent. The request flag is cleared either way, so this happens once per
        // request.
        if (_shouldBeInSplitScreen && !isInMultiWindowMode()) {
            // Make sure we're treated as a split-screen app.
            Intent intent = new Intent("com.quatevio.android.udm.split_screen");
            sendBroadcast(intent);
            Log.d(TAG,"Activity is not in split-screen mode when it should be. Trying again.");
        }
        _shouldBeInSplitScreen = false;

        // Check for running a command after boot or app launch. If so, move back to the background
        // after the command is complete unless the user opens the Activity
        if (_listenForCommand && _speechRec != null) {

            // A pending command takes priority over resuming music, so the music flag is cleared
            // before listening starts.
            _playMusicOnResume = false;

            if (_speechRec == null || _speechRec.isConnected() == false) {
                Log.d(TAG,"Aborting request to listen for command because the recognizer is not connected.");
            } else if (_isAlexaCommand) {
                Log.i(TAG,"Alexa trigger spoken while app was in background. Listening for command.");
                // In multi-window mode the command starts after 500 ms on _commandDelayTimer, and
                // the recognizer connection is checked again at that point. _listenForCommand is
                // cleared only once listening actually starts.
                if (isInMultiWindowMode()) {
                    // In split-screen mode we wait a half second.
                    _commandDelayTimer.start(500,new Runnable() {
                        @Override
                        public void run() {
                            if (_speechRec == null || _speechRec.isConnected() == false) {
                                Log.d(TAG,"Aborting request to listen for command because the recognizer is not connected.");
                            } else {
                                startVoiceCommand(false /* expectSpeech */);
                                _listenForCommand = false;
                            }
                        }
                    });
                } else {
                    startVoiceCommand(false /* expectSpeech */);
                    _listenForCommand = false;
                }
                // Only the Alexa branch clears _moveToBackgroundAfterCommand here; after a phone
                // command the flag keeps its value.
                _moveToBackgroundAfterCommand = false;

            } else {
                Log.i(TAG,"Phone trigger phrase spoken while app was in background. Listening for command.");
                if (isInMultiWindowMode()) {
                    // In split-screen mode we wait a half second.
                    _commandDelayTimer.start(500, new Runnable() {
                        @Override
                        public void run() {
                            if (_speechRec == null || _speechRec.isConnected() == false) {
                                Log.d(TAG,"Aborting request to listen for command because the recognizer is not connected.");
                            } else {
                                // The phone command path is the superclass's listenForCommand,
                                // reached through AlexaActivity.super from inside the anonymous
                                // runnable.
                                AlexaActivity.super.listenForCommand(null);
                                _listenForCommand = false;
                            }
                        }
                    });
                } else {
                    super.listenForCommand(null);
                    _listenForCommand = false;
                }
            }



        } else if (alarmPending && _speechRec != null) {

            // Display the alarm dialog if so instructed.
            Cursor cursor = Util.db().query("alexa_alerts", null, "_id=?",new String[]{ Long.toString(alertId) }, null, null, null);
            // A missing row means the alarm can't be shown. The log is uploaded and trigger
            // listening resumes; the return comes before alarmPending is cleared.
            if (cursor.moveToFirst() == false) {
                // Something is wrong. This should never happen.
                Log.e(TAG,"Received request to display alarm with ID "+alertId+", "
                        +"which is not in the database. Log uploaded.");
                Util.uploadLog(this);
                cursor.close();
                listenForTrigger();
                return;
            }
            // Columns are read by position: index 1 holds the token and index 9 the alarm name.
            // The name is optional and stays empty if reading it throws.
            final String token = cursor.getString(1);
            String alarmName = "";
            try {
                alarmName = cursor.getString(9);
            } catch (Exception e) { }
            Log.v(TAG,"Alarm name: "+alarmName+"; Token: "+token);
            cursor.close();

            // Set the alarm to currently active
            Util.db().execSQL("update alexa_alerts set is_currently_active=1 where _id="+alertId);

            // The row is marked active before AlertStarted is sent, and AlertEnteredForeground
            // follows 200 ms later, matching the alert receiver in onCreate.
            alexaUtils.sendAlertStartedEvent(token,messageCounter++);
            new GuardTimer().start(200, new Runnable() {
                @Override
                public void run() {
                    alexaUtils.sendAlertEnteredForegroundEvent(token,messageCounter++);
                }
            });

            // the vibration
            if (_prefs.getString("alexa_alarm_vibe_pattern","").length() > 0
                && !_prefs.getString("alexa_alarm_vibe_pattern","").equals("0,0")) {
                // The preference holds comma-separated milliseconds in Vibrator's off/on order; an
                // empty value or "0,0" skips vibration. Example: "0,400,200,400" becomes
                // {0,400,200,400}, meaning no delay, 400 ms on, 200 ms off and 400 ms on, and
                // repeat index -1 plays it once. Every entry must parse as a long.
                String[] vibeStringPattern = _prefs.getString("alexa_alarm_vibe_pattern","").split(",");
                long[] vibePattern = new long[vibeStringPattern.length];
                for (int i = 0; i < vibeStringPattern.length; i++) {
                    vibePattern[i] = Long.parseLong(vibeStringPattern[i]);
                }
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                // Vibration starts only on devices that report a vibrator.
                if (vibrator.hasVibrator()) vibrator.vibrate(vibePattern,-1);
            }

            // the ringtone
            if (Util.isValid(_prefs.getString("alexa_alarm_ringtone", ""))) {
                // The ringtone plays only when a ringtone preference is set. The dismiss handler
                // calls getInstance with the same alertId to stop it.
                AlertAudioPlayer.getInstance(this, alertId).play(4);
            }

            // The Cancel button has no listener of its own and only dismisses the dialog. The
            // dismiss listener does all the work: it stops the ringtone, rereads the token,
            // deletes the alert and its assets, sends AlertStopped and, if nothing is playing,
            // returns to trigger listening.
            new UdmAlertDialogBuilder(this)
               .setMessage(R.string.alexa_alarm)
               .setOnDismissListener(new DialogInterface.OnDismissListener() {
                      @Override
                      public void onDismiss(DialogInterface dialog) {
                          Log.i(TAG,"User is dismissing alarm.");
                          AlertAudioPlayer.getInstance(AlexaActivity.this, alertId).stop();
                          Cursor cursor = Util.db().query("alexa_alerts", null, "_id=?",new String[]{ Long.toString(alertId) }, null, null, null);
                          if (cursor.moveToFirst() == false) {
                              // Something is wrong. This should never happen.
                              Log.e(TAG,"Received request to delete alarm with ID "+alertId+", "
                                  +"which is not in the database. Log uploaded.");
                              Util.uploadLog(AlexaActivity.this);
                              cursor.close();
                              listenForTrigger();
                              return;
                          }
                          String token = cursor.getString(1);
                          cursor.close();
                          // The alert row and its asset rows are deleted by alert ID, using the
                          // token read just before deletion for AlertStopped.
                          Util.db().delete("alexa_alerts", "_id=?",new String[]{ Long.valueOf(alertId).toString() });
                          Util.db().delete("alexa_alert_assets", "alert_id=?", new String[]{ Long.toString(alertId) });
                          alexaUtils.sendAlertStoppedEvent(token,messageCounter++);

                          // Only listen for the trigger phrase if Alexa and a music player are not playing.
                          if (_alexaAudioPlaying == false && _musicPlaying == false) listenForTrigger();
                      }
               })
               .setPositiveButton(R.string.Cancel,null)
               .show();

            // Cleared only after the dialog is shown, so each alarm request is displayed once.
            alarmPending = false;

        } else if (_playMusicOnResume && _musicPlayer != null && _speechRec != null) {

            // Check if we are supposed to resume music playback
            Log.v(TAG,"Activity Resumed. Sending the command to resume music playback.");
            // Music resumes only if the player reports no state or a state other than playing, so
            // a player that is already playing isn't told to play again.
            _playMusicOnResume = false;
            if (_musicPlayer.getPlaybackState() == null
                || _musicPlayer.getPlaybackState().getState() != 3) { // 3: playing
                _musicPlayer.play(); // resume playing
            }
            changeLayout(Layout.MUSIC_PLAYING);
            _uiSemaphore.release();

            // Restore the metadata / title / album art
            if (_isMetadataShowing == false && _lastMetadata != null && _lastMetadataPackage.equals(_musicPlayer.packageName)) {
                // Metadata is restored in one of two ways. The saved metadata is used if it
                // belongs to the same player package. Otherwise the player's own last metadata is
                // used if it arrived within the last 900000 ms (15 minutes); it is shown after one
                // second, and only if nothing is on screen by then.
                Log.v(TAG,"Restoring display of metadata.");
                onMetadataChanged(_musicPlayer, _lastMetadata);
            } else if (_isMetadataShowing == false && _musicPlayer.lastMetadata != null && _musicPlayer.lastMetadataTime > 0
                    && (System.currentTimeMillis() - _musicPlayer.lastMetadataTime) < 900000) {
                // We lost the current metadata, but there's new metadata we can use.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        if (_isMetadataShowing == false && _musicPlayer != null && _musicPlayer.lastMetadata != null) {
                            Log.v(TAG,"Restoring display of metadata using the last data received for this player.");
                            onMetadataChanged(_musicPlayer, _musicPlayer.lastMetadata);
                        }
                    }
                }, 1000);
            }

            // Go back to the background after an interruption such as a call or text.
            if (_moveToBackgroundAfterInterruption) {
                // After an interrupting call or text, the task goes back to the background unless
                // the Activity is in multi-window mode.
                _moveToBackgroundAfterInterruption = false;
                if (!isInMultiWindowMode()) {
                    Log.v(TAG, "Moving activity to background after handling call or text.");
                    // moveTaskToBack(true) moves the whole task back even when this Activity isn't
                    // the task's root.
                    moveTaskToBack(true);
                }
            }

        } else if (resumePending && _speechRec != null) {

            // Resume playback that was paused when the Activity went into the background.
            _listenForCommand = false;
            // Resuming clears the command flags. PlayCommandIssued goes out only if onPause or
            // processNextAudioDirective had reported a pause.
            _moveToBackgroundAfterCommand = false;

            if (pauseSent) alexaUtils.sendPlayCommandIssuedEvent(buildContextArray(), messageCounter++);
            resumePending = false;

            // If nothing was mid-playback, for example because directives arrived while the
            // Activity was paused, the code only listens for the trigger, and any queued items
            // stay in audioQueue. Otherwise the player that onPause paused is restarted.
            if (!_alexaAudioPlaying) {
                Log.i(TAG, "Resuming from paused state.  Items in queue: " + audioQueue.size());
                listenForTrigger();
            } else {
                // Resume the current audio segment.
                Log.i(TAG, "Resuming from a paused state, and resuming current audio segment.");
                changeLayout(Layout.ALEXA_SPEAKING);
                // The volume is boosted again because restoreVolume ran in onPause.
                boostVolume();
                audioPlayer.start();
            }


        } else {

            // Listen for trigger phrases as usual
            Log.v(TAG, "Activity Resumed. Listening for trigger.");

            // Automatically start the default music player.
            if (_isFirstResume == true && AddOns.getLicenseState(this) != 2) {
                // The default music player is started only on the first resume, and only when
                // AddOns.getLicenseState does not return 2.
                autoStartDefaultMusicPlayer();
            }

            performStatusChecks();

            // performStatusChecks can leave _speechRec null, and then nothing else runs.
            if (_speechRec == null) {
                Log.d(TAG, "User has revoked essential permissions. Stopped execution of onAlexaSetupComplete().");
                return;
            }

            // Reapplying the current layout runs the listener setup in changeLayout again.
            changeLayout(_currentLayout);  // this makes sure the right buttons are showing
            listenForTrigger();
        }
    }


    /**
     * Runs on every layout switch. The Alexa button listeners are attached again each time, and
     * the playback controls are set up only for the Alexa speaking layout.
     */
    @Override
    public void changeLayout(Layout layout) {
        super.changeLayout(layout);

        // Setup the behavior for the Alexa button
        SwipeAndTapDetector.TapAndSwipeListener tapAndSwipeListener = new SwipeAndTapDetector.TapAndSwipeListener() {
            @Override
            public void onTap() {
                // Taps are ignored until setup has set _isSpeechRecInitialized. A tap or double
                // tap stops trigger listening and starts a new command that is not a follow-up.
                if (!_isSpeechRecInitialized) {
                    Log.d(TAG,"Blocking Alexa button press because SR is not initialized.");
                    return;
                }
                Log.i(TAG,"User tapped on the Alexa button.");
                _isListeningForTrigger = false;
                _speechRec.stopListeningForTrigger();
                startVoiceCommand(false /* expect speech */);
            }
            @Override
            public void onDoubleTap() {
                onTap();
            }
            @Override
            public void onSwipeUp() {
                if (_swipeUpRunnable != null) _swipeUpRunnable.run();
            }
            @Override
            public void onSwipeRight() { }
            @Override
            public void onSwipeDown() {
                if (_swipeDownRunnable != null) _swipeDownRunnable.run();
            }
            @Override
            public void onSwipeLeft() {}
        };

        // The normal and the split-screen Alexa buttons get the same listener; a view missing from
        // the current layout is skipped.
        if (findViewById(R.id.main_menu_alexa_button) != null)
            SwipeAndTapDetector.attachListeners(this, findViewById(R.id.main_menu_alexa_button), true, tapAndSwipeListener);

        if (findViewById(R.id.main_menu_ss_alexa_button) != null)
            SwipeAndTapDetector.attachListeners(this, findViewById(R.id.main_menu_ss_alexa_button), true, tapAndSwipeListener);

        if (layout == Layout.ALEXA_SPEAKING) {
            setupPlayerControls();  // be sure all the player's buttons are set up
        }
    }


    /**
     * Builds the context array sent with events. It always starts with an AudioPlayer
     * PlaybackState, followed by the alert, speaker and notification states from AlexaUtils, and
     * ends with a SpeechState when speech is playing or has played. The playing directive's offset
     * and duration are refreshed first, so a call also updates currentDirective. A JSONException
     * yields an empty array.
     */
    private JSONArray buildContextArray() {
        try {
            // This directive contains a description of Alexa's current state.
            // This is used as part of all event messages.
            JSONObject audioPlayerStateDirective = null;
            JSONObject speechSynthStateDirective = null;
            if (_alexaAudioPlaying && currentDirective != null) {
                // The live offset comes from audioPlayer, which holds the player created for
                // currentDirective.
                currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                updateAudioDuration();
                // While speech (type 1) plays, only the SpeechState comes from the live player;
                // the PlaybackState then falls through to the last stream.
                if (currentDirective.type == 1) {
                    // A speak directive is playing
                    speechSynthStateDirective = new JSONObject();
                    speechSynthStateDirective.put("header", new JSONObject());
                    speechSynthStateDirective.getJSONObject("header").put("namespace", "SpeechSynthesizer").put("name", "SpeechState");
                    speechSynthStateDirective.put("payload", new JSONObject());
                    speechSynthStateDirective.getJSONObject("payload")
                            .put("token", currentDirective.token)
                            .put("offsetInMilliseconds", currentDirective.currentOffset)
                            .put("playerActivity", "PLAYING");
                } else {
                    // An audio file is playing
                    String status = "PLAYING";
                    // A stream whose player isn't running, as after onPause, is reported as
                    // STOPPED rather than PLAYING.
                    if (!audioPlayer.isPlaying()) status = "STOPPED";
                    audioPlayerStateDirective = new JSONObject();
                    audioPlayerStateDirective.put("header", new JSONObject());
                    audioPlayerStateDirective.getJSONObject("header").put("namespace", "AudioPlayer").put("name", "PlaybackState");
                    audioPlayerStateDirective.put("payload", new JSONObject());
                    audioPlayerStateDirective.getJSONObject("payload")
                        .put("token",currentDirective.token)
                        .put("offsetInMilliseconds",currentDirective.currentOffset)
                        .put("playerActivity",status);
                }
            }
            if (audioPlayerStateDirective == null) {
                if (AlexaUtils._lastAudioPlayerDirective != null) {
                    // Playback of an audio file has ended.
                    String status = "FINISHED";
                    // A past stream counts as FINISHED only when its offset has reached a known
                    // duration. Example: duration 180000 and offset 95000 give STOPPED; offset
                    // 180000 gives FINISHED; duration 0 gives STOPPED whatever the offset.
                    if (AlexaUtils._lastAudioPlayerDirective.currentOffset < AlexaUtils._lastAudioPlayerDirective.duration)
                        status = "STOPPED";
                    if (AlexaUtils._lastAudioPlayerDirective.duration <= 0) {
                        Log.d(TAG,"Duration of last audio is unknown. Assuming playback is stopped.");
                        status = "STOPPED";
                    }

                    audioPlayerStateDirective = new JSONObject();
                    audioPlayerStateDirective.put("header", new JSONObject());
                    audioPlayerStateDirective.getJSONObject("header").put("namespace", "AudioPlayer").put("name", "PlaybackState");
                    audioPlayerStateDirective.put("payload", new JSONObject());
                    audioPlayerStateDirective.getJSONObject("payload")
                        .put("token", AlexaUtils._lastAudioPlayerDirective.token)
                        .put("offsetInMilliseconds", AlexaUtils._lastAudioPlayerDirective.currentOffset)
                        .put("playerActivity", status);
                } else {
                    // No audio files have been played
                    audioPlayerStateDirective = new JSONObject();
                    // If no stream has ever played, the state is IDLE with an empty token and
                    // offset 0.
                    audioPlayerStateDirective.put("header", new JSONObject());
                    audioPlayerStateDirective.getJSONObject("header").put("namespace", "AudioPlayer").put("name", "PlaybackState");
                    audioPlayerStateDirective.put("payload", new JSONObject());
                    audioPlayerStateDirective.getJSONObject("payload")
                        .put("token", "")
                        .put("offsetInMilliseconds", 0)
                        .put("playerActivity", "IDLE");
                }
            }
            // Past speech is always reported as FINISHED, with its last offset.
            if (speechSynthStateDirective == null && AlexaUtils._lastSpeechSynthDirective != null) {
                // A previous speech directive exists
                speechSynthStateDirective = new JSONObject();
                speechSynthStateDirective.put("header", new JSONObject());
                speechSynthStateDirective.getJSONObject("header").put("namespace", "SpeechSynthesizer").put("name", "SpeechState");
                speechSynthStateDirective.put("payload", new JSONObject());
                speechSynthStateDirective.getJSONObject("payload")
                        .put("token", AlexaUtils._lastSpeechSynthDirective.token)
                        .put("offsetInMilliseconds", AlexaUtils._lastSpeechSynthDirective.currentOffset)
                        .put("playerActivity", "FINISHED");
            }

            // These three states come from AlexaUtils, and their order in the array is fixed after
            // the PlaybackState.
            JSONObject alertDirective = alexaUtils.getAlertState();
            JSONObject speakerDirective = alexaUtils.getSpeakerState();
            JSONArray context = new JSONArray()
                .put(audioPlayerStateDirective)
                .put(alertDirective)
                .put(speakerDirective)
                .put(alexaUtils.getNotificationsContextObject());
            if (speechSynthStateDirective != null) context.put(speechSynthStateDirective);
            return context;

        } catch (JSONException je) {
            Log.wtf(TAG,"Got JSONException in getContext().",je);
            return new JSONArray();
        }
    }


    /**
     * Overrides the superclass's trigger-listening hook. It cancels the reply timeout and the
     * login timer, undoes any volume boost and reports a changed Alexa locale once. It then starts
     * trigger listening or, with trigger phrases off, cancels recognition. It also sets the
     * listening-bar tap action and checks for a what's-new message.
     */
    @Override
    protected void listenForTrigger2() {
        if (timeoutTask != null) timeoutTask.cancel(true);
        if (guardTimer != null) guardTimer.stop();
        restoreVolume(); // just in case
        String curLocale = _prefs.getString("alexa_locale","");
        // The last locale sent is kept in "alexa_locale_sent", so SettingsUpdated goes out only
        // when "alexa_locale" differs from it. Example: with "en-US" sent and "de-DE" now
        // selected, one event is sent and "de-DE" is stored.
        if (!curLocale.equals(_prefs.getString("alexa_locale_sent",""))) {
            Log.v(TAG,"Alexa locale is now "+curLocale+". Sending update.");
            alexaUtils.sendSettingsUpdatedEvent(messageCounter++,curLocale);
            _prefs.edit().putString("alexa_locale_sent",curLocale).apply();
        }
        // Trigger phrases are on by default when the preference has never been set.
        if (_prefs.getBoolean("use_trigger_phrases", true)) {
            Log.i(TAG, "Listening for trigger phrase.");
            _speechRec.listenForTrigger(true, new SpeechRecognizerInterface.TriggerListener(){

                @Override
                public void onPhoneTriggerReceived() {
                    Util.recordMilestone(AlexaActivity.this,"Phone Trigger Heard",
                        null,null,null,null);
                    _isListeningForTrigger = false;

                    // While paused, the trigger relaunches this Activity with NEW_TASK, CLEAR_TOP
                    // and SINGLE_TOP and the get_command extra; is_alexa is false here, which
                    // selects the phone command path. While Alexa audio plays, the trigger is
                    // ignored.
                    if (_isCurrentlyPaused) {
                        // App is not in the foreground. We need to bring it forward.
                        Log.v(TAG,"Phone trigger was spoken while Activity was paused. Using an intent to bring it to the front.");
                        Intent intent = new Intent(AlexaActivity.this, AlexaActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP); // don't make a copy of the activity
                        intent.putExtra("get_command", true);
                        intent.putExtra("is_alexa", false);
                        startActivity(intent);

                    } else if (_alexaAudioPlaying) {

                        Log.d(TAG, "Phone trigger heard while Alexa audio is playing. This will be ignored.");

                    } else {

                        Log.i(TAG, "Phone Trigger phrase was spoken. Listening for command.");
                        AlexaActivity.super.listenForCommand(null);
                    }
                }

                @Override
                public void onAlexaTriggerReceived() {
                    Util.recordMilestone(AlexaActivity.this,"Alexa Trigger Heard",
                        null,null,null,null);
                    _isListeningForTrigger = false;

                    // Handled like the phone trigger, except that is_alexa is true and the
                    // foreground case starts an Alexa command instead of the phone command path.
                    if (_isCurrentlyPaused) {
                        // App is not in the foreground. We need to bring it forward.
                        Log.v(TAG,"Alexa trigger was spoken while Activity was paused. Using an intent to bring it to the front.");
                        Intent intent = new Intent(AlexaActivity.this, AlexaActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP); // don't make a copy of the activity
                        intent.putExtra("get_command", true);
                        intent.putExtra("is_alexa", true);
                        startActivity(intent);

                    } else if (_alexaAudioPlaying) {

                        Log.d(TAG, "Alexa trigger heard while Alexa audio is playing. This will be ignored.");

                    } else {

                        Log.i(TAG, "Alexa Trigger phrase was spoken. Listening for command.");
                        startVoiceCommand(false /* expect speech */);
                    }
                }

                @Override
                public void onError(String message) {
                    _isListeningForTrigger = false;
                    Log.e(TAG, "Speech recognizer error with trigger phrase: " + message);
                    // The recognizer's error text is spoken as is; trigger listening is not
                    // restarted here.
                    _tts.speak(message, null);
                }
            });

        } else {
            Log.i(TAG, "Speech Recognizer Ready. Not listening for trigger phrase.");
            // With trigger phrases off, recognition is cancelled, and the bar shows the trigger
            // state only if it is already on screen.
            _speechRec.cancelAll();
            if (isListeningBarShowing()) showListeningBar(UdmActivity.ListeningState.LISTENING_FOR_TRIGGER);
        }

        // A tap on the listening bar records the same "Phone Trigger Heard" milestone and uses the
        // phone command path, not Alexa.
        _listeningBarRunnable = new Runnable() {
            @Override
            public void run() {
                Util.recordMilestone(AlexaActivity.this,"Phone Trigger Heard",
                    null,null,null,null);
                _isListeningForTrigger = false;

                if (_alexaAudioPlaying) {

                    Log.d(TAG, "User tapped on listening bar while Alexa audio is playing. This will be ignored.");

                } else {

                    Log.i(TAG, "User tapped on listening bar. Listening for command.");
                    AlexaActivity.super.listenForCommand(null);
                }
            }
        };
        // Runs after either branch, so the what's-new check happens on every call.
        whatsNewMessageCheck();
    }


    /**
     * Starts capturing an Alexa command once the UI semaphore is acquired. The layout switches,
     * all music players pause, and if Alexa is unavailable the logged-out message plays instead.
     * The captured audio goes out in a Recognize event, then a 30-second timeout waits for a
     * reply. isFollowupCommand marks a reply to ExpectSpeech, which reuses dialogRequestId and
     * reports ExpectSpeechTimedOut on a cancel or an error.
     */
    private void startVoiceCommand(final boolean isFollowupCommand) {
        // The main menu, music, speaking and message layouts all switch to the command-listening
        // layout; any other layout is left as it is.
        if (_currentLayout == Layout.MAIN_MENU) changeLayout(Layout.LISTENING_FOR_ALEXA_COMMAND);
        if (_currentLayout == Layout.MUSIC_PLAYING || _currentLayout == Layout.ALEXA_SPEAKING
            || _currentLayout == Layout.MESSAGE) {
            changeLayout(Layout.LISTENING_FOR_ALEXA_COMMAND);
        }

        // Stop music playback
        MusicPlayers.pauseAllPlayers();
        // All players are paused before the unavailable check, so music stops even when no command
        // can be taken.
        _musicPlaying = false;

        if (alexaUnavailable) {
            // Alexa can't be used
            _tts.speak(R.string.amazon_logged_out, new Runnable() {
                @Override
                public void run() {
                    listenForTrigger();
                }
            });
            return;
        }

        // Make sure we don't get frozen.
        final GuardTimer timer = new GuardTimer();
        // If the semaphore isn't acquired within 3 seconds, this timer releases it and uploads the
        // log. The runnable stops the timer as its first step.
        timer.start(3000, new Runnable() {
            @Override
            public void run() {
                Log.e(TAG,"Could not acquire semaphore for voice command entry. Log uploaded.");
                _uiSemaphore.release();
                Util.uploadLog(AlexaActivity.this,2L*60L*1000L);
            }
        });

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                timer.stop();

                turnScreenOn();

                _isListeningForCommand = true;

                // Build the Runnable that will be called if the user taps the screen to cancel
                final Runnable cancelRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // During capture, a cancel stops the audio, hides the animation and shows
                        // a cancelling dialog for one second before returning to trigger
                        // listening; a follow-up also sends ExpectSpeechTimedOut. After capture,
                        // while waiting for Alexa, a cancel returns to trigger listening at once.
                        if (_isListeningForCommand) {
                            Log.i(TAG,"User tapped to cancel Alexa command entry.");
                            _speechRec.cancelAudioCapture();
                            View animationView = findViewById(R.id.command_listening_animation);
                            if (animationView != null) animationView.setVisibility(View.GONE);
                            showBasicProgressDialog(getString(R.string.cancelling));
                            new Handler().postDelayed(new Runnable(){
                                public void run() {
                                    if (isFollowupCommand) {
                                        alexaUtils.sendExpectSpeechTimedOutEvent(messageCounter++);
                                    }
                                    hideBasicProgressDialog();
                                    listenForTrigger();
                                }
                            }, 1000); // delay processing for a second

                        } else {
                            // Cancel the command entry.
                            Log.i(TAG,"User tapped on cancel button while waiting for an Alexa answer.");
                            listenForTrigger();
                        }
                    }
                };

                // During command entry, the back action is the same cancel runnable.
                // setupPlayerControls replaces it with the stop runnable when the speaking layout
                // comes up.
                _backRunnable = cancelRunnable;
                SwipeAndTapDetector.attachListeners(AlexaActivity.this, findViewById(R.id.command_listening_cancel_button), true, new SwipeAndTapDetector.TapAndSwipeListener() {
                    @Override
                    public void onSwipeUp() {
                        if (_swipeUpRunnable != null) _swipeUpRunnable.run();
                    }

                    @Override
                    public void onSwipeRight() {
                    }

                    @Override
                    public void onSwipeDown() {
                        if (_swipeDownRunnable != null) _swipeDownRunnable.run();
                    }

                    @Override
                    public void onSwipeLeft() {
                    }

                    @Override
                    public void onTap() {
                        cancelRunnable.run();
                    }

                    @Override
                    public void onDoubleTap() {
                        onTap();
                    }
                });

                // captureRawAudio delivers the captured command as one byte array in
                // onAudioReceived, or a numbered error in onError.
                _speechRec.captureRawAudio(new SpeechRecognizerInterface.CaptureListener() {
                    @Override
                    public void onAudioReceived(byte[] audioData) {
                        View animationView = findViewById(R.id.command_listening_animation);
                        // The listening animation is hidden only if the command-listening layout
                        // is still up; the bar then shows the processing state.
                        if (_currentLayout == Layout.LISTENING_FOR_ALEXA_COMMAND && animationView != null)
                            animationView.setVisibility(View.GONE);
                        showListeningBar(UdmActivity.ListeningState.PROCESSING);
                        // Capture is over, so a cancel from here on takes the waiting-for-answer
                        // branch. stopRequested is cleared so the reply will be played.
                        _isListeningForCommand = false;
                        stopRequested = false;
                        Log.i(TAG, "Bytes of raw audio in command: " + audioData.length);

                        // requestCounter advances even for a follow-up. Example: with
                        // requestCounter at 7, a new command sends 7 and a follow-up with
                        // dialogRequestId 4 sends 4; either way the counter moves to 8.
                        int requestIdentifier = requestCounter++;
                        // Follow-up responses use the same requestId as the previous response.
                        if (isFollowupCommand && dialogRequestId > -1) requestIdentifier = dialogRequestId;

                        alexaUtils.sendRecognitionEvent(
                            buildContextArray(),
                            messageCounter++,
                            requestIdentifier,
                            audioData,
                            isFollowupCommand,
                            initiatorJson);

                        // Start waiting 30 seconds for a reply.
                        timeoutTask = new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                try {
                                    // If the sleep completes, onPostExecute returns to trigger
                                    // listening. An interrupt from cancel(true) returns false, and
                                    // nothing happens.
                                    Thread.sleep(30000); // if this returns true, it timed out
                                    Log.d(TAG,"Timed out waiting for response from Alexa to command.");
                                    return true;
                                } catch (InterruptedException e) {
                                    return false;
                                }
                            }

                            @Override
                            protected void onPostExecute(Boolean timedOut) {
                                if (timedOut) listenForTrigger();
                            }
                        };
                        // The task runs on Util.UDM_EXECUTOR, not on AsyncTask's default executor.
                        timeoutTask.executeOnExecutor(Util.UDM_EXECUTOR);
                    }

                    @Override
                    public void onSpeechHeard() {
                        // The busy listening animation is skipped in multi-window mode when ads
                        // are shown.
                        if (_currentLayout == Layout.LISTENING_FOR_ALEXA_COMMAND) {
                            if (isInMultiWindowMode()
                                && AddOns.showAds()) {
                                // Don't use the high activity animation in split screen with ads
                            } else {
                                showListeningAnimHigh();
                            }
                        }
                    }

                    @Override
                    public void onEndOfSpeech() {
                        if (_currentLayout == Layout.LISTENING_FOR_ALEXA_COMMAND) showListeningAnimLow();
                    }

                    @Override
                    public void onError(int errorCode, String errorText) {
                        View animationView = findViewById(R.id.command_listening_animation);
                        if (_currentLayout == Layout.LISTENING_FOR_ALEXA_COMMAND && animationView != null)
                            animationView.setVisibility(View.GONE);
                        _isListeningForCommand = false;
                        Log.v(TAG, "Got error " + errorCode + " while listening for command.");
                        // Error codes 1 to 4 each speak a message, and code 4 speaks the
                        // recognizer's own text; any other code is silent. Every error ends in
                        // trigger listening.
                        if (isFollowupCommand) alexaUtils.sendExpectSpeechTimedOutEvent(messageCounter++);
                        switch (errorCode) {
                            case 1:
                                _tts.speak(getString(R.string.speech_rec_network_error), null);
                                break;
                            case 2:
                                _tts.speak(getString(R.string.didnt_hear_anything), null);
                                break;
                            case 3:
                                _tts.speak(getString(R.string.ok_cancelled), null);
                                break;
                            case 4:
                                _tts.speak(errorText, null);
                                break;
                        }
                        // speak gets no completion runnable here, so listenForTrigger is called as
                        // soon as the speak call returns.
                        listenForTrigger();
                    }
                });
            }
        };
        // The runnable runs once acquireIfNotAquired obtains _uiSemaphore; the 3-second guard
        // covers the case where it isn't obtained.
        _uiSemaphore.acquireIfNotAquired(runnable);
    }


    /**
     * Dispatches each directive by namespace and name, compared with lower-case literals. Audio
     * directives are queued and played; all others are handled at once, many ending in trigger
     * listening. Parse failures usually answer with an ExceptionEncountered event carrying the
     * current context, and an unrecognized pair answers with UNSUPPORTED_OPERATION.
     */
    @Override
    public void onDirectiveReceived(AlexaDirective directive, int messageId) {
        // A directive has been received.  If it is an audio directive, we'll basically
        // queue it up and handle it.
        // If it's not an audio directive, we'll just respond without queuing it up.
        if (!directive.name.equals("exception")) hideWarningMessage();

        // Any audio directive cancels the 30-second reply timeout, so the fallback to trigger
        // listening doesn't cut off a reply that is starting to play.
        if (directive.audioDirective != null) {
            // There is an audio directive that we need to process

            // Stop the timeout waiting for an answer from the server
            if (timeoutTask != null) timeoutTask.cancel(true);

            // Sometimes Alexa says there is nothing to resume when there is.
            if (directive.audioDirective.type == 1 && directive.name.equals("speak")) {
                try {
                    JSONObject payloadObject = directive.jsonDirective.getJSONObject("payload");
                    // A "nothing to resume" reply is recognized by its caption text or its SSML
                    // prompt ID. If a paused, unreleased player exists and a pause was reported,
                    // that player restarts. If the player was released but items remain queued,
                    // the next item plays. Otherwise the reply is dropped. In each of these cases
                    // the speech itself is not queued.
                    if ((payloadObject.has("caption") && payloadObject.getString("caption").contains("I don't have anything to resume"))
                        || (payloadObject.has("ssml") && payloadObject.getString("ssml").contains("<promptId>NothingToResumePrompt</promptId>"))) {
                        if (!_alexaAudioPlaying && currentDirective != null && pauseSent == true && !audioPlayer.isReleased() && audioPlayer.isPlaying() == false) {
                            // Alexa thinks no audio is playing, but there is a paused audio segment.
                            Log.d(TAG, "Alexa says there's nothing to resume when there really is something to resume.  Resuming the current audio segment.");
                            _alexaAudioPlaying = true;
                            _isListeningForTrigger = false;
                            changeLayout(Layout.ALEXA_SPEAKING);
                            startProgressTimer();
                            boostVolume();
                            audioPlayer.start();
                        } else if (!_alexaAudioPlaying && currentDirective != null && pauseSent == true && audioPlayer.isReleased() && audioQueue.size() > 0) {
                            // There are still audio segments queued that need to be processed.
                            Log.d(TAG, "Alexa says there's nothing to resume when there really is something to resume.  Playing the audio directive at the head of the queue.");
                            processNextAudioDirective();
                        } else {
                            Log.d(TAG, "Ignoring speech directive saying Alexa has nothing to resume.");
                        }
                        // We need to skip the remainder of the logic.
                        return;
                    }
                } catch (JSONException je) {
                    // A speak payload that fails to parse is reported, and the directive is then
                    // queued anyway below, because only the early return skips queuing.
                    Log.d(TAG, "Can't parse JSON in speech directive.", je);
                    alexaUtils.sendExceptionEncounteredEvent(
                        buildContextArray(),
                        directive,
                        messageCounter++,
                        "UNEXPECTED_INFORMATION_RECEIVED",
                        je.getMessage());
                }
            }

            // We queue the directive so it is then played when the current piece of audio ends.
            Log.v(TAG, "Queuing this audio directive: "+directive.audioDirective.jsonObject.toString());

            // Stop listening for the trigger phrase since Alexa is about to say something
            if (_isListeningForTrigger) {
                // Trigger listening stops before queuing, so it doesn't run during Alexa audio.
                Log.v(TAG, "Stopping listening for the trigger since audio is about to play.");
                _speechRec.stopListeningForTrigger();
            }

            // This directive might clear the queue.
            if (directive.audioDirective.type == 2) {
                // Only stream directives carry playBehavior. replace_all stops a playing stream,
                // but not speech, records it as the last stream and clears the queued non-speech
                // items. replace_enqueued clears those items without touching playback. Any other
                // value leaves the queue as it is.
                try {
                    JSONObject payloadObject = directive.audioDirective.jsonObject.getJSONObject("payload");
                    String playBehavior = payloadObject.getString("playBehavior");
                    if (playBehavior.toLowerCase().equals("replace_all")) {
                        // Stop any current playback of an audio stream.
                        if (_alexaAudioPlaying && currentDirective.type == 2) {
                            currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                            updateAudioDuration();
                            lastDirective = currentDirective;
                            AlexaUtils._lastAudioPlayerDirective = lastDirective;
                            _alexaAudioPlaying = false;
                            audioPlayer.stop();
                            audioPlayer.release();
                            if (progressTimer != null) {
                                progressTimer.cancel();
                            }
                        }

                        clearQueue(false /* keepFirst */);

                    } else if (playBehavior.toLowerCase().equals("replace_enqueued")) {
                        clearQueue(false /* keepFirst */);
                    }
                } catch (JSONException je) {
                    Log.w(TAG, "JSONException processing queue clearing JSON.", je);
                    alexaUtils.sendExceptionEncounteredEvent(
                        buildContextArray(),
                        directive,
                        messageCounter++,
                        "UNEXPECTED_INFORMATION_RECEIVED",
                        je.getMessage());
                }
            }

            // Adding the item and then calling processNextAudioDirective starts it at once when
            // nothing is playing; otherwise the call returns early and the completion listener
            // reaches the item later.
            audioQueue.add(directive.audioDirective);
            processNextAudioDirective();

        } else if (directive.namespace.equals("speechrecognizer")
            && directive.name.equals("expectspeech")) {

            // Alexa needs the user to say something.
            try {
                // The header's dialogRequestId must be a decimal integer string for
                // Integer.parseInt. Without it the field is -1, and a follow-up takes a fresh
                // request ID.
                if (directive.jsonDirective.getJSONObject("header").has("dialogRequestId")) {
                    dialogRequestId = Integer.parseInt(directive.jsonDirective.getJSONObject("header")
                        .getString("dialogRequestId"));
                } else {
                    dialogRequestId = -1;
                }
                Log.v(TAG, "Received ExpectSpeech directive. Dialog Request ID: " + dialogRequestId);

                // See if we have an initiator to use
                initiatorJson = null;
                if (directive.jsonDirective.has("payload")) {
                    JSONObject payloadObject = directive.jsonDirective.getJSONObject("payload");
                    if (payloadObject.has("initiator")) {
                        initiatorJson = payloadObject.getJSONObject("initiator");
                        Log.v(TAG,"Saving initiator: "+initiatorJson.toString());
                    }
                }

                // If something is playing or queued, the capture waits; processNextAudioDirective
                // starts it when the queue runs dry.
                if (_alexaAudioPlaying == false && audioQueue.size() <= 0) {
                    startVoiceCommand(true /* isFollowupCommand */);
                } else {
                    Log.v(TAG, "Will listen for audio input when current speech is done.");
                    expectSpeechPending = true;
                }
            } catch (JSONException je) {
                Log.e(TAG, "JSONException when processing ExpectSpeech directive.", je);
                alexaUtils.sendExceptionEncounteredEvent(
                    buildContextArray(),
                    directive,
                    messageCounter++,
                    "UNEXPECTED_INFORMATION_RECEIVED",
                    je.getMessage());
            }


        } else if (directive.namespace.equals("audioplayer")
            && directive.name.equals("stop")) {
            // Alexa has told us to stop playing audio. If any is playing, we'll send a PlaybackStopped event.
            Log.v(TAG,"Received request from Alexa to stop playback.");

            // Send stopped event
            if (currentDirective != null && currentDirective.type == 2) {
                // PlaybackStopped names the current stream if there is one, otherwise the last
                // stream. Nothing is sent if no stream has played.
                alexaUtils.sendPlaybackStoppedEvent(currentDirective, messageCounter++);
            } else if (AlexaUtils._lastAudioPlayerDirective != null) {
                alexaUtils.sendPlaybackStoppedEvent(AlexaUtils._lastAudioPlayerDirective, messageCounter++);
            }

            // We only need to stop playback if we're playing a stream of audio. If we're playing
            // some speech, we'll just remove the stream from the queue.
            if (_alexaAudioPlaying) {
                Log.v(TAG,"Alexa audio was playing when a stop directive was received.");
                // During speech, the first queued stream is dropped instead and the speech
                // continues. During a stream, the player is paused and released, unless
                // resumePending is set, in which case the paused player is kept for the resume
                // branch. listenForTrigger is called afterwards whether or not audio was playing.
                if (currentDirective.type == 1) {
                    // Delete the first stream found in the queue.
                    Log.d(TAG,"Received stop directive while speech synthesis was playing. Removing first audio player directive in queue.");
                    for (int i=0; i < audioQueue.size(); i++) {
                        if (audioQueue.get(i).type == 2) {
                            // Only the first type-2 entry is removed; later streams stay queued.
                            audioQueue.remove(i);
                            break; // out of the loop
                        }
                    }
                } else {
                    // Stop playback of whatever is currently playing.
                    Log.v(TAG,"Stopping playback of audio.");
                    updateAudioDuration();
                    currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                    audioPlayer.pause();
                    if (!resumePending) audioPlayer.release();
                    lastDirective = currentDirective;
                    if (lastDirective.type == 2) {
                        AlexaUtils._lastAudioPlayerDirective = lastDirective;
                    } else {
                        AlexaUtils._lastSpeechSynthDirective = lastDirective;
                    }
                    _alexaAudioPlaying = false;
                }
            }
            listenForTrigger();

        } else if (directive.namespace.equals("audioplayer")
            && directive.name.equals("clearqueue")) {
            // Alexa has told us to remove all audio MP3's from the audio queue.
            String clearBehavior;
            try {
                JSONObject payloadObject = directive.jsonDirective.getJSONObject("payload");
                clearBehavior = payloadObject.getString("clearBehavior");
            } catch (JSONException je) {
                Log.e(TAG, "Got JSONException when processing clearqueue directive.", je);
                alexaUtils.sendExceptionEncounteredEvent(
                    buildContextArray(),
                    directive,
                    messageCounter++,
                    "UNEXPECTED_INFORMATION_RECEIVED",
                    je.getMessage());
                return;
            }
            // clear_all sends PlaybackStopped for whatever currentDirective is, speech included,
            // but only a playing stream is actually stopped. clear_enqueued only removes the
            // queued non-speech items. PlaybackQueueCleared goes out for every value, unknown ones
            // included.
            if (clearBehavior.toLowerCase().equals("clear_all")) {
                // Clear the queue and stop current playback.
                if (currentDirective != null) {
                    alexaUtils.sendPlaybackStoppedEvent(currentDirective, messageCounter++);
                }
                if (_alexaAudioPlaying
                    && currentDirective != null
                    && currentDirective.type == 2) {
                    Log.v(TAG,"Alexa audio was playing when a clear_all directive was received. Stopping all playback.");
                    updateAudioDuration();
                    currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                    lastDirective = currentDirective;
                    AlexaUtils._lastAudioPlayerDirective = lastDirective;
                    _alexaAudioPlaying = false;
                    audioPlayer.stop();
                    audioPlayer.release();
                    // Trigger listening starts only when a stream was actually stopped; the queue
                    // is cleared either way.
                    listenForTrigger();
                }
                clearQueue(false /* keepFirst */);
            } else if (clearBehavior.toLowerCase().equals("clear_enqueued")) {
                // Clear the queue but do not stop current playback
                Log.v(TAG,"Received request to clear enqueued items. Clearing the queue but not interrupting any currently playing audio.");
                clearQueue(false /* keepFirst */);
            } else {
                Log.v(TAG,"Received a ClearQueue directive with clearBehavior of "+clearBehavior+". Sending required response.");
            }
            alexaUtils.sendPlaybackQueueClearedEvent(messageCounter++);

        } else if (directive.namespace.equals("speechrecognizer")
            && directive.name.equals("stopcapture")) {
            // This directive is not processed.
            Log.v(TAG, "Ignoring StopCapture directive.");

        } else if (directive.namespace.equals("system")
                && directive.name.equals("exception")) {
            // Alexa has encountered an error.
            try {
                // An unauthorized-request code fetches a new access token. The technical-problems
                // warning at the end is shown at once, and a temporary-problem warning follows on
                // the UI thread if a new token arrives.
                if (directive.jsonDirective.getJSONObject("payload").getString("code").equals("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                    alexaUtils.getAccessToken(new APIListener() {
                        @Override
                        public void onSuccess(Bundle bundle) {
                            Log.d(TAG, "Alexa was rejecting access token. New token successfully retrieved.");
                            AlexaActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showWarning(R.drawable.ic_warning_white_32dp, 0, getString(R.string.temp_problem_occurred));
                                }
                            });
                        }
                        @Override
                        public void onError(AuthError authError) {
                            Log.d(TAG, "Alexa was rejecting access token. Could not get a new one. " + authError.getMessage());
                        }
                    });

                } else {
                    // Exceptions other than an unauthorized request are logged along with the
                    // message ID they answer.
                    Log.w(TAG, "Received exception in response to message ID "+messageId+": "+directive.jsonDirective.toString(2));

                    // If we were awaiting a reply, stop waiting and display an error message.
                    if (timeoutTask != null && timeoutTask.getStatus() == AsyncTask.Status.RUNNING) {
                        // A RUNNING timeout task means a command reply was still awaited, so the
                        // wait ends with a spoken no-response message and then trigger listening.
                        timeoutTask.cancel(true);
                        _tts.speak(R.string.alexa_no_response, new Runnable(){
                            @Override
                            public void run() {
                                listenForTrigger();
                            }
                        });
                    }

                    // An INVALID_REQUEST_EXCEPTION about the client timing out shows the internet
                    // warning and returns. Every other exception ends with the technical-problems
                    // warning.
                    if (directive.jsonDirective.getJSONObject("payload").getString("code").equals("INVALID_REQUEST_EXCEPTION")
                        && directive.jsonDirective.getJSONObject("payload").getString("description").contains("Timed out waiting for request from client")) {
                        showWarning(R.drawable.ic_warning_white_32dp, 0, getString(R.string.alexa_internet_warning));
                        return;
                    }
                }
            } catch (JSONException je) {
                Log.w(TAG, "Received exception in response to message ID "+messageId+": "+directive.jsonDirective.toString());
                alexaUtils.sendExceptionEncounteredEvent(
                    buildContextArray(),
                    directive,
                    messageCounter++,
                    "UNEXPECTED_INFORMATION_RECEIVED",
                    je.getMessage());
            }
            showWarning(R.drawable.ic_warning_white_32dp, 0, getString(R.string.alexa_technical_problems));

        } else if (directive.namespace.equals("alerts")
            && directive.name.equals("setalert")) {
            // AlexaUtils parses, stores and answers SetAlert, using the message number and context
            // passed in.
            Log.v(TAG,"Received request to set a new alert.");
            // Alexa wants to set an alarm or reminder.
            alexaUtils.processSetAlertDirective(directive, messageCounter++, buildContextArray());

        } else if (directive.namespace.equals("alerts")
            && directive.name.equals("deletealert")) {
            // Alexa has sent a DeleteAlert directive.
            Log.v(TAG,"Received request to delete alert.");
            // DeleteAlert is handled by AlexaUtils in the same way, with its own message number
            // and context.
            alexaUtils.processDeleteAlertDirective(directive, messageCounter++, buildContextArray());

        } else if (directive.namespace.equals("system")
                && directive.name.equals("resetuserinactivity")) {
            // Alexa is telling us to reset the inactivity timer.
            Log.v(TAG,"Received a ResetUserInactivity Directive. Updating the last interaction time.");
            // The interaction time updates first. Only a GUI_ACTION cause also clears
            // stopRequested, which lets later audio directives play again after a tap-to-stop.
            alexaUtils.updateInteractionTime();
            try {
                JSONObject payloadObject = directive.jsonDirective.getJSONObject("payload");
                if (payloadObject.has("cause") &&
                    payloadObject.getString("cause").toLowerCase().equals("gui_action")) {
                    Log.v(TAG,"Setting _stopCommandIssued to false.");
                    stopRequested = false;
                }
            } catch (JSONException je) {
                Log.e(TAG,"Can't process ResetUserInactivity directive: "+directive.jsonDirective.toString(),je);
            }

        } else if (directive.namespace.equals("speaker")
                && directive.name.equals("setvolume")) {
            // Alexa is requesting that we set the volume.
            try {
                // Volumes are percentages of the music stream's maximum, converted by
                // setAlexaVolume. The stream is also unmuted, and VolumeChanged is reported with
                // muted set to false.
                int volume = directive.jsonDirective.getJSONObject("payload").getInt("volume");
                setAlexaVolume(volume);
                Util.setAudioStreamMute(this,AudioManager.STREAM_MUSIC,false);
                alexaUtils.sendVolumeChangedEvent(volume,false,messageCounter++);
            } catch (JSONException je) {
                Log.w(TAG,"Can't parse SetVolume directive.",je);
                alexaUtils.sendExceptionEncounteredEvent(
                    buildContextArray(),
                    directive,
                    messageCounter++,
                    "UNEXPECTED_INFORMATION_RECEIVED",
                    je.getMessage());
            }
            // Only listen for the trigger phrase if Alexa and a music player are not playing.
            if (_alexaAudioPlaying == false && _musicPlaying == false) listenForTrigger();

        } else if (directive.namespace.equals("speaker")
                && directive.name.equals("adjustvolume")) {
            // Alexa is requesting that we adjust the volume by a relative amount.
            try {
                // The relative change is added to the current percentage and clamped to 0..100.
                // Example: at 40, +70 gives 110 and is set to 100, while -50 gives -10 and is set
                // to 0.
                int volume = getAlexaVolume() + directive.jsonDirective.getJSONObject("payload").getInt("volume");
                if (volume < 0) volume = 0;
                if (volume > 100) volume = 100;
                setAlexaVolume(volume);
                Util.setAudioStreamMute(this,AudioManager.STREAM_MUSIC,false);
                alexaUtils.sendVolumeChangedEvent(volume,false,messageCounter++);
            } catch (JSONException je) {
                Log.w(TAG,"Can't parse AdjustVolume directive.",je);
                alexaUtils.sendExceptionEncounteredEvent(
                    buildContextArray(),
                    directive,
                    messageCounter++,
                    "UNEXPECTED_INFORMATION_RECEIVED",
                    je.getMessage());
            }
            // Only listen for the trigger phrase if Alexa and a music player are not playing.
            if (_alexaAudioPlaying == false && _musicPlaying == false) listenForTrigger();


        } else if (directive.namespace.equals("speaker")
                && directive.name.equals("setmute")) {
            // Alexa is requesting that we set the mute state of the device.
            try {
                // The mute state applies to the whole music stream; MuteChanged reports the
                // current percentage along with it.
                boolean isMuted = directive.jsonDirective.getJSONObject("payload").getBoolean("mute");
                Util.setAudioStreamMute(this,AudioManager.STREAM_MUSIC,isMuted);
                alexaUtils.sendMuteChangedEvent(getAlexaVolume(),isMuted,messageCounter++);
            } catch (JSONException je) {
                Log.w(TAG,"Can't parse SetMute directive.",je);
                alexaUtils.sendExceptionEncounteredEvent(
                    buildContextArray(),
                    directive,
                    messageCounter++,
                    "UNEXPECTED_INFORMATION_RECEIVED",
                    je.getMessage());
            }
            // Only listen for the trigger phrase if Alexa and a music player are not playing.
            if (_alexaAudioPlaying == false && _musicPlaying == false) listenForTrigger();

        } else if (directive.namespace.equals("system")
                && directive.name.equals("setendpoint")) {
            // Alexa is asking us to switch endpoints.
            try {
                // The new endpoint is stored with a trailing slash. If parsing fails, the current
                // connection is kept and no reply is sent.
                String endpoint = directive.jsonDirective.getJSONObject("payload")
                        .getString("endpoint")+"/";
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the new value is readable immediately.
                _prefs.edit().putString("alexa_endpoint", endpoint).apply();
            } catch (JSONException je) {
                Log.e(TAG,"Can't process an Alexa SetEndpoint directive: "+directive.toString(),je);
                return;
            }
            // The old object's pings and downchannel stop before a new AlexaUtils logs in. On
            // success, the downchannel, SynchronizeState and pings restart on the UI thread; this
            // path sends no capabilities message. On failure, alexaUnavailable is set after the
            // offline or logged-out message has been spoken.
            alexaUtils.stopPings();
            alexaUtils.closeDownchannel();
            alexaUtils = new AlexaUtils(this, httpClient, new APIListener() {
                @Override
                public void onSuccess(Bundle bundle) {
                    runOnUiThread(new Runnable() { public void run() {
                    Log.v(TAG,"User successfully switched Alexa endpoints. New endpoint: "
                            +_prefs.getString("alexa_endpoint",""));
                    alexaUtils.establishDownchannel();
                    alexaUtils.sendSynchronizeStateEvent(
                        messageCounter++,
                        buildContextArray());
                    alexaUtils.startPings();
                    }});
                }
                @Override
                public void onError(AuthError authError) {
                    if (authError != null) {
                        Log.e(TAG, "User is no longer logged into alexa after receiving a SetEndpoint directive. ("
                            + authError.getType() + " / " + authError.getMessage() + ")");
                        if (authError.getType().equals(AuthError.ERROR_TYPE.ERROR_IO)) {
                            _tts.speak(R.string.alexa_offline, new Runnable() {
                                @Override
                                public void run() {
                                    alexaUnavailable = true;
                                }
                            });
                            return;
                        }
                    } else {
                        Log.e(TAG, "User is no longer logged into alexa after receiving a SetEndpoint directive. AuthError is null.");
                    }
                    _tts.speak(R.string.amazon_logged_out, new Runnable() {
                        @Override
                        public void run() {
                            alexaUnavailable = true;
                        }
                    });
                }
            }, this);

        } else if (directive.namespace.equals("templateruntime")) {

            // This is used to set up the metadata display.
            try {
                JSONObject payloadObject = directive.jsonDirective.getJSONObject("payload");
                // Any TemplateRuntime directive blanks the metadata text first, and a
                // RenderTemplate of a type not handled below leaves it blank.
                _alexaMetadata = "";
                if (directive.name.equals("rendertemplate")) {
                    // Each of the four template types builds the same title markup: the main title
                    // in bold, then a line break and the subtitle if present, or the subtitle
                    // alone in bold when there is no main title. Example: mainTitle "Today" and
                    // subTitle "Forecast" give "<b>Today</b><br>Forecast". A title with neither
                    // key throws, and the exception is caught at the end.
                    templateDirective = directive;

                    // BodyTemplate2 type
                    if (payloadObject.getString("type").equals("BodyTemplate2")
                        && payloadObject.has("title")) {
                        JSONObject titleObject = payloadObject.getJSONObject("title");
                        if (titleObject.has("mainTitle")) {
                            _alexaMetadata = "<b>" + titleObject.getString("mainTitle") + "</b>";
                            if (titleObject.has("subTitle")) {
                                _alexaMetadata = _alexaMetadata + "<br>" + titleObject.getString("subTitle");
                            }
                        } else {
                            // The "subtitle" is really a title in this case.
                            _alexaMetadata = "<b>" + titleObject.getString("subTitle") + "</b>";
                        }
                        // BodyTemplate2 prefers the image and falls back to the skill icon;
                        // BodyTemplate1 and ListTemplate1 use only the skill icon.
                        _alexaImage = null;
                        if (payloadObject.has("image")) {
                            _alexaImage = payloadObject.getJSONObject("image");
                        } else if (payloadObject.has("skillIcon")) {
                            _alexaImage = payloadObject.getJSONObject("skillIcon");
                        }
                        // Each recognized type switches to the speaking layout to show the new
                        // metadata.
                        changeLayout(Layout.ALEXA_SPEAKING);
                    }

                    // BodyTemplate1 type
                    if (payloadObject.getString("type").equals("BodyTemplate1")
                        && payloadObject.has("title")) {
                        JSONObject titleObject = payloadObject.getJSONObject("title");
                        if (titleObject.has("mainTitle")) {
                            _alexaMetadata = "<b>" + titleObject.getString("mainTitle") + "</b>";
                            if (titleObject.has("subTitle")) {
                                _alexaMetadata = _alexaMetadata + "<br>" + titleObject.getString("subTitle");
                            }
                        } else {
                            // The "subtitle" is really a title in this case.
                            _alexaMetadata = "<b>" + titleObject.getString("subTitle") + "</b>";
                        }
                        _alexaImage = null;
                        if (payloadObject.has("skillIcon")) {
                            _alexaImage = payloadObject.getJSONObject("skillIcon");
                        }
                        changeLayout(Layout.ALEXA_SPEAKING);
                    }

                    // ListTemplate1 type
                    if (payloadObject.getString("type").equals("ListTemplate1")
                        && payloadObject.has("title")) {
                        JSONObject titleObject = payloadObject.getJSONObject("title");
                        if (titleObject.has("mainTitle")) {
                            _alexaMetadata = "<b>" + titleObject.getString("mainTitle") + "</b>";
                            if (titleObject.has("subTitle")) {
                                _alexaMetadata = _alexaMetadata + "<br>" + titleObject.getString("subTitle");
                            }
                        } else {
                            // The "subtitle" is really a title in this case.
                            _alexaMetadata = "<b>" + titleObject.getString("subTitle") + "</b>";
                        }
                        _alexaImage = null;
                        if (payloadObject.has("skillIcon")) {
                            _alexaImage = payloadObject.getJSONObject("skillIcon");
                        }
                        changeLayout(Layout.ALEXA_SPEAKING);
                    }

                    // WeatherTemplate
                    if (payloadObject.getString("type").equals("WeatherTemplate")
                        && payloadObject.has("title")) {
                        JSONObject titleObject = payloadObject.getJSONObject("title");
                        if (titleObject.has("mainTitle")) {
                            _alexaMetadata = "<b>" + titleObject.getString("mainTitle") + "</b>";
                            if (titleObject.has("subTitle")) {
                                _alexaMetadata = _alexaMetadata + "<br>" + titleObject.getString("subTitle");
                            }
                        } else {
                            // The "subtitle" is really a title in this case.
                            _alexaMetadata = "<b>" + titleObject.getString("subTitle") + "</b>";
                        }
                        _alexaImage = null;
                        if (payloadObject.has("currentWeatherIcon")) {
                            _alexaImage = payloadObject.getJSONObject("currentWeatherIcon");
                        }
                        // The weather template appends the high and, only when a high is present,
                        // " | " and the low. Example: values "72" and "55" give
                        // "<b>Today</b><br>Forecast<br>72 | 55".
                        if (payloadObject.has("highTemperature")) {
                            JSONObject highTemp = payloadObject.getJSONObject("highTemperature");
                            _alexaMetadata = _alexaMetadata + "<br>" + highTemp.getString("value");
                            if (payloadObject.has("lowTemperature")) {
                                JSONObject lowTemp = payloadObject.getJSONObject("lowTemperature");
                                _alexaMetadata = _alexaMetadata + " | " + lowTemp.getString("value");
                            }
                        }
                        changeLayout(Layout.ALEXA_SPEAKING);
                    }

                } else if (directive.name.equals("renderplayerinfo")) {
                    payloadObject = directive.jsonDirective.getJSONObject("payload");
                    // The template is always saved under its audioItemId. It is applied at once
                    // only while a stream is playing whose token or audioItemId equals that value,
                    // and it is then also stored by the stream's own audioItemId. RenderPlayerInfo
                    // needs no reply, hence the return.
                    if (payloadObject.has("audioItemId")) {
                        String audioItemId = payloadObject.getString("audioItemId");

                        // If this metadata is for the currently playing audio file, then process it now.
                        if (_alexaAudioPlaying && currentDirective != null
                            && currentDirective.type == 2
                            && ( currentDirective.token.equals(audioItemId)
                            || currentDirective.audioItemId.equals(audioItemId))) {
                            templateDirective = directive;
                            templateByToken.put(audioItemId, directive);
                            extractAlexaMetadata(payloadObject);
                            changeLayout(Layout.ALEXA_SPEAKING);
                            if (Util.isValid(currentDirective.audioItemId)) {
                                templateByAudioItemId.put(currentDirective.audioItemId, directive);
                            }
                        }

                        // Save the template directive for later use
                        templateByToken.put(audioItemId, directive);
                        Log.v(TAG,"Saved template directive for audio item ID "+audioItemId);
                        return; // this directive doesn't have anything in the response, so no need to send one.
                    } else {
                        Log.e(TAG,"audioItemId is missing from RenderPlayerInfo directive: "+directive.jsonDirective.toString());
                        // A RenderPlayerInfo without an audioItemId is only logged; no exception
                        // event is sent.
                        return;
                    }
                }
            } catch (JSONException je) {
                // Any other failure to parse a template is only logged.
                Log.e(TAG,"Problems parsing Alexa template directive: "+directive.toString(),je);
            }

        } else if (directive.namespace.equals("notifications")
                && directive.name.equals("setindicator")) {
            Log.v(TAG,"Received SetIndicator directive.");
            // Indicator directives are handed to AlexaUtils; ClearIndicator needs nothing from the
            // directive.
            alexaUtils.processSetIndicatorDirective(directive);

        } else if (directive.namespace.equals("notifications")
                && directive.name.equals("clearindicator")) {
            Log.v(TAG,"Received ClearIndicator directive.");
            alexaUtils.processClearIndicatorDirective();


        } else {
            // We have received an unexpected message from Alexa.
            try {
                // A dump indented by two spaces is tried first, with the compact form as the
                // fallback if it throws.
                Log.w(TAG, "Received directive in response to message ID "+messageId+" I don't know how to process: "+directive.jsonDirective.toString(2));
            } catch (JSONException je) {
                Log.w(TAG, "Received directive in response to message ID "+messageId+" I don't know how to process: "+directive.jsonDirective.toString());
            }
            alexaUtils.sendExceptionEncounteredEvent(
                buildContextArray(),
                directive,
                messageCounter++,
                "UNSUPPORTED_OPERATION",
                "Unknown namespace or directive name.");
        }
    }


    /**
     * Collects up to five content fields in a fixed order and shows the first three present: the
     * first in bold, the rest after line breaks. Example: title "Song", titleSubtext1 "Artist", no
     * titleSubtext2 and header "Album" give "<b>Song</b><br>Artist<br>Album". With none present,
     * the previous text is left as it is. The image is the art, else the provider logo, else null.
     */
    public void extractAlexaMetadata(JSONObject payloadObject) {
        try {
            JSONObject contentObject = payloadObject.getJSONObject("content");

            // Get metadata from the directive
            ArrayList<String> lines = new ArrayList<>();
            if (contentObject.has("title")) lines.add(contentObject.getString("title"));
            if (contentObject.has("titleSubtext1")) lines.add(contentObject.getString("titleSubtext1"));
            if (contentObject.has("titleSubtext2")) lines.add(contentObject.getString("titleSubtext2"));
            if (contentObject.has("header")) lines.add(contentObject.getString("header"));
            if (contentObject.has("headerSubtext1")) lines.add(contentObject.getString("headerSubtext1"));

            // Only the first three lines are used, even when all five fields are present.
            if (lines.size() > 0) _alexaMetadata = "<b>"+lines.get(0)+"</b>";
            if (lines.size() > 1) _alexaMetadata = _alexaMetadata + "<br>"+lines.get(1);
            if (lines.size() > 2) _alexaMetadata = _alexaMetadata + "<br>"+lines.get(2);

            // Get the image to use
            _alexaImage = null;
            if (contentObject.has("art")) {
                _alexaImage = contentObject.getJSONObject("art");
            } else if (contentObject.has("provider")) {
                JSONObject providerObject = contentObject.getJSONObject("provider");
                if (providerObject.has("logo")) {
                    _alexaImage = providerObject.getJSONObject("logo");
                }
            }
        } catch (JSONException je) {
            Log.e(TAG,"Can't get alexa metadata from RenderPlayerInfo directive: "+payloadObject.toString(),je);
        }
    }


    @Override
    public void onNetworkError(Exception e) {
        // Network errors from AlexaUtils only show a warning; playback and listening state are not
        // changed here.
        showInternetConnectionWarning(getString(R.string.alexa_internet_warning));
    }


    @Override
    public void onEmptySpeechRecognitionResponse(int messageId, boolean proceedToResponseProcessing) {
        // We sent a recognition request, but did not receive a corresponding
        // speech response from Alexa. We'll go back to listening for a trigger phrase
        // if we end up here.
        Log.d(TAG,"Alexa didn't send audio in response to message "+messageId+". Returning to listening for trigger. (isError: "+proceedToResponseProcessing+")");
        // A true flag means an error, which is announced with the no-response message before
        // trigger listening; otherwise trigger listening resumes at once.
        if (proceedToResponseProcessing) {
            // There was an error.
            _tts.speak(R.string.alexa_no_response, new Runnable(){
                @Override
                public void run() {
                    listenForTrigger();
                }
            });
        } else {
            // There was not an error.
            listenForTrigger();
        }
    }


    /**
     * Plays the head of audioQueue unless audio is already playing, in which case the completion
     * listener calls back in later. It also handles a paused Activity, an empty queue (which
     * starts a pending follow-up capture or, after two seconds, trigger listening) and a
     * tap-to-stop, which discards items recursively until the queue is empty. Directives with
     * audio data are written to a file; otherwise the directive's URL is played.
     */
    private void processNextAudioDirective() {
        // The milestone is recorded on every call, including the recursive and completion-driven
        // ones.
        Util.recordMilestone(AlexaActivity.this, "Issued Alexa Command",
            null,null,null,null);

        // If some Alexa audio is playing, we won't do anything since the callback that
        // ends playback will call this method again to process the next item in the queue.
        if (_alexaAudioPlaying) return;
        _isListeningForTrigger = false;
        // Trigger listening stops before playback or the paused handling begins.
        _speechRec.stopListeningForTrigger();

        // In the background nothing is played. The Activity acts as if the user paused, and
        // onAlexaSetupComplete resumes on return.
        if (_isCurrentlyPaused == true && audioQueue.size() > 0) {
            // We've received an audio directive while the Activity is paused. In this case we
            // enter "paused" mode, as if the user paused playback. We'll only send one
            // PauseCommandIssued event, however.
            Log.d(TAG,"Received an audio playback directive while the Activity was paused.  Acting as if the user paused the Activity at this point.");
            // While paused with items queued, nothing plays and the queue is kept.
            // PauseCommandIssued is sent at most once per pause, and only when streams are queued;
            // resumePending then lets onAlexaSetupComplete take over. An empty queue is handled
            // normally even while paused.
            if (pauseSent == false && queueHasAudioDirectives()) {
                alexaUtils.sendPauseEvent(buildContextArray(), messageCounter++);
                pauseSent = true;
            }
            resumePending = true;
            return;
        }

        _uiSemaphore.release();

        AlexaAudioDirective directive;
        try {
            // remove() on an empty LinkedList throws NoSuchElementException, which is how the end
            // of the queue is detected.
            directive = audioQueue.remove();
        } catch (NoSuchElementException e) {
            Log.v(TAG,"No more audio to process.");
            // A pending ExpectSpeech becomes a follow-up capture as soon as the last item has
            // ended. Otherwise the two-second task returns to trigger listening, unless a new item
            // cancels it first.
            if (expectSpeechPending) {
                expectSpeechPending = false;
                startVoiceCommand(true /* isFollowupCommand */);
            } else {
                // Wait 2 seconds before listening for the trigger again.
                queueWaitTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            Thread.sleep(2000);
                            return true;
                        } catch (InterruptedException e) {
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean readyToListenForTriggerPhrase) {
                        if (readyToListenForTriggerPhrase) listenForTrigger();
                    }
                };
                queueWaitTask.executeOnExecutor(Util.UDM_EXECUTOR);
            }
            return;
        }

        // If we got here, then there is something to do at the head of the queue.
        if (queueWaitTask != null) {
            // A new item cancels any pending two-second wait, so trigger listening doesn't start
            // during playback.
            queueWaitTask.cancel(true);
        }

        // The size logged after removal is the number of items still waiting behind this one.
        Log.v(TAG,"Processing audio directive (new queue size: "+audioQueue.size()+"): "+directive.jsonObject.toString());

        // After a tap-to-stop, each directive is dropped in turn until the queue is empty.
        // stopRequested is cleared only by a new command capture or a GUI-caused
        // ResetUserInactivity.
        if (stopRequested) {
            // The user has requested a stop, so we ignore the audio.
            Log.d(TAG, "Audio directive was received after user tapped on the screen to stop playback. Discarding it.");
            // The recursion drops one item per call, so a queue of n items unwinds n+1 calls deep
            // and ends in the empty-queue branch.
            processNextAudioDirective(); // move on to the next item in the queue
            return;
        }

        // Saved before playback, so that onPause, the stop handlers and the progress timer all act
        // on this item.
        currentDirective = directive; // save it for later in the case where we need to pause it
        // Each item that actually plays updates the interaction time in AlexaUtils; discarded
        // items don't.
        alexaUtils.updateInteractionTime();

        // Every item with audio data reuses the same alexa_audio.mp3 in the app's external files
        // directory, overwriting the previous one. A write failure skips to the next item.
        if (currentDirective.audioData != null) {
            // An MP3 has been returned
            String fileName = getExternalFilesDir(null).getAbsolutePath() + "/alexa_audio.mp3";
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileName);
                fos.write(currentDirective.audioData);
                // The stream is closed here on success and in the catch block on failure.
                fos.close();
            } catch (IOException e) {
                if (fos != null) {
                    try { fos.close(); } catch (IOException ignored) { }
                }
                Log.e(TAG,"IOException when trying to write temp audio file.",e);
                processNextAudioDirective(); // move on to the next item in the queue
                return;
            }

            // Play the file from its URI.
            audioPlayer = new UdmAudioPlayer(this, Uri.fromFile(new File(fileName)),
                currentDirective.type == 1);
            // A player that failed to create is logged, at debug level for one particular data
            // length and as a warning otherwise; startAudioPlayback still runs.
            if (audioPlayer.isNull()) {
                int length = currentDirective.audioData.length;
                if (length != 477) {
                    Log.w(TAG,"Could not create MediaPlayer object. Audio file length: "+length);
                } else {
                    Log.d(TAG,"Could not create MediaPlayer object. Audio file length: "+length);
                }
            }
            startAudioPlayback();

        } else {
            // A URL to a stream has been returned
            audioPlayer = new UdmAudioPlayer(this, Uri.parse(currentDirective.url),
                currentDirective.type == 1);
            // The URL is parsed into a Uri for the player, and the third argument is again true
            // only for type 1 directives.
            if (audioPlayer.isNull()) {
                Log.d(TAG,"MediaPlayer could not be created for url: "+currentDirective.url);
            }
            startAudioPlayback();
        }
    }


    /**
     * Marks audio as playing, applies a stream's start offset and checks its expiry, installs the
     * completion listener, boosts the volume and starts the player. It then looks up saved
     * metadata and sends PlaybackStarted for both speech and streams. Finally it switches to the
     * speaking layout and, for streams only, starts the progress timer.
     */
    private void startAudioPlayback() {
        // Set before anything else here; the completion listener and the stop paths clear it.
        _alexaAudioPlaying = true;

        if (currentDirective.type == 2) {
            // Find the offset in the stream and check the expiration time (if present).
            try {
                JSONObject streamObject = currentDirective.jsonObject.getJSONObject("payload")
                    .getJSONObject("audioItem")
                    .getJSONObject("stream");
                // The player seeks only for a positive offset, so a stream resumed at 95000 ms
                // starts there and an offset of 0 starts from the beginning.
                if (streamObject.has("offsetInMilliseconds")) {
                    int offset = streamObject.getInt("offsetInMilliseconds");
                    Log.v(TAG,"Starting playback at offset "+offset+".");
                    if (offset > 0) {
                        audioPlayer.seekTo(offset);
                    }
                }
                if (streamObject.has("expiryTime")) {
                    // The expiry is parsed with the Z zone letter. An expired stream is still
                    // played, with a debug log, and an unparsable value only logs a warning.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date expiryTime = sdf.parse(streamObject.getString("expiryTime"));
                    if (System.currentTimeMillis() > expiryTime.getTime()) {
                        // The stream has expired. We'll just issue a warning.
                        Log.d(TAG, "WARNING: attempting to play an audio stream after its expiry on "+Util.getDateTimeString(expiryTime.getTime()));
                    }
                }
            } catch (JSONException je) {
                Log.w(TAG,"Can't get offset of current audio directive.",je);
            } catch (ParseException pe) {
                Log.w(TAG,"Can't parse expiry time in current audio directive.");
            }
        }

        // Create and start playing the media player
        audioPlayer.setOnCompletionListener(new Runnable(){
            @Override
            public void run() {

                Log.v(TAG, "Audio finished for directive: " + currentDirective.jsonObject.toString());
                updateAudioDuration();
                // On completion, the offset becomes the full duration when one is known. Example:
                // a stream with a known duration of 200000 is reported at offset 200000 even if
                // the last poll saw 199800.
                if (currentDirective.duration > 0) {
                    // The full duration has been played, so we'll use it as the offset.
                    currentDirective.currentOffset = currentDirective.duration;
                }
                if (progressTimer != null) progressTimer.cancel();

                // The progress timer is stopped first. A stream that never got
                // PlaybackNearlyFinished gets it now, and PlaybackFinished follows for either
                // type.
                if (currentDirective.playbackNearlyFinishedSent == false && currentDirective.type == 2) {
                    // This happens when we couldn't determine the duration of the audio stream.
                    Log.d(TAG,"Sending PlaybackNearlyFinished after audio is done. This was necessary because the audio duration could never be determined.");
                    alexaUtils.sendPlaybackNearlyFinishedEvent(currentDirective,messageCounter++);
                }

                alexaUtils.sendPlaybackFinishedEvent(currentDirective, messageCounter++);
                _alexaAudioPlaying = false;
                // The player is released and the directive recorded as the last one of its type
                // before processNextAudioDirective creates the next player.
                audioPlayer.release();
                lastDirective = currentDirective;
                if (lastDirective.type == 2) {
                    AlexaUtils._lastAudioPlayerDirective = lastDirective;
                } else {
                    AlexaUtils._lastSpeechSynthDirective = lastDirective;
                }
                processNextAudioDirective();
            }
        });
        // The boost comes before start. restoreVolume undoes it in listenForTrigger2 and onPause.
        boostVolume();
        audioPlayer.start();

        // Get the total duration.
        updateAudioDuration();

        // Use a saved template directive for this audio item, if one exists.
        if (
            (currentDirective.token != null && templateByToken.containsKey(currentDirective.token))
            || (Util.isValid(currentDirective.audioItemId) && templateByToken.containsKey(currentDirective.audioItemId))
            ) {

            // If a template directive saved for this audio ID exists, we'll use it
            if (currentDirective.token != null && templateByToken.containsKey(currentDirective.token)) {
                // The lookup order is the token first, then the audioItemId, both in
                // templateByToken. A hit is also stored under the audioItemId in
                // templateByAudioItemId when that ID passes Util.isValid.
                templateDirective = templateByToken.get(currentDirective.token);
            } else {
                templateDirective = templateByToken.get(currentDirective.audioItemId);
            }
            try {
                extractAlexaMetadata(templateDirective.jsonDirective.getJSONObject("payload"));
                changeLayout(Layout.ALEXA_SPEAKING);
                if (Util.isValid(currentDirective.audioItemId)) {
                    templateByAudioItemId.put(currentDirective.audioItemId,templateDirective);
                }
            } catch (JSONException e) {
                Log.e(TAG,"Can't get metadata from current template directive.");
            }

        } else {

            // Attempt to use a prior audio player directive to get the metadata we need
            if (currentDirective.type == 2 && !Util.isValid(_alexaMetadata)) {
                // A fallback only for streams, and only when _alexaMetadata fails Util.isValid: a
                // template previously matched to the same audioItemId.
                try {
                    if (templateByAudioItemId.containsKey(currentDirective.audioItemId)) {
                        Log.v(TAG, "Showing prior audio player corresponding to audioItemId in current audio player directive.");
                        templateDirective = templateByAudioItemId.get(currentDirective.audioItemId);
                        extractAlexaMetadata(templateDirective.jsonDirective.getJSONObject("payload"));
                        changeLayout(Layout.ALEXA_SPEAKING);
                    }

                } catch (JSONException je) {
                    Log.e(TAG, "Can't get audioItemId from audio directive: " + currentDirective.jsonObject.toString(), je);
                }
            }
        }

        // PlaybackStarted is sent after the metadata lookup, and the layout switch follows because
        // the speaking layout shows the metadata just set.
        alexaUtils.sendPlaybackStartedEvent(currentDirective,messageCounter++);

        // Switch into "AlexaSpeaking" mode. This must be done here, after the metadata is set.
        changeLayout(Layout.ALEXA_SPEAKING);
        // The listening bar is disabled while Alexa plays, and only streams get a progress timer.
        showListeningBar(UdmActivity.ListeningState.DISABLED);
        if (currentDirective.type == 2) startProgressTimer();
    }


    /**
     * Wires the playback controls of the speaking layout. Swipe right and the next button send
     * NextCommandIssued, and swipe left and the previous button send PreviousCommandIssued. Swipe
     * up and down run the same runnables the volume buttons use, and the pause, message and back
     * actions stop playback. Each command runnable first records the current offset.
     */
    private void setupPlayerControls() {

        // Setup the actions associated with the buttons
        // First set up the commands that handle forwarding and reversing.
        final Runnable nextPreviousRunnable = new Runnable() {
            // Offset and duration are refreshed before the context is built, so the PlaybackState
            // carries the position at the moment of the gesture.
            @Override
            public void run() {
                updateAudioDuration();
                currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                alexaUtils.sendNextCommandIssuedEvent(buildContextArray(),messageCounter++);
            }
        };

        final Runnable previousRunnable = new Runnable() {
            @Override
            public void run() {
                updateAudioDuration();
                currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                alexaUtils.sendPreviousCommandIssuedEvent(buildContextArray(),messageCounter++);
            }
        };

        // The root and wrapper views take swipes only; taps on them do nothing.
        SwipeAndTapDetector.TapAndSwipeListener controlListener = new SwipeAndTapDetector.TapAndSwipeListener() {
            @Override
            public void onSwipeUp() {
                _swipeUpRunnable.run();
            }

            @Override
            public void onSwipeRight() {
                nextPreviousRunnable.run();
            }

            @Override
            public void onSwipeDown() {
                _swipeDownRunnable.run();
            }

            @Override
            public void onSwipeLeft() {
                previousRunnable.run();
            }

            @Override
            public void onTap() {
            }

            @Override
            public void onDoubleTap() {
            }
        };
        // Attach the gesture controls to the entire activity
        SwipeAndTapDetector.attachListeners(this, findViewById(R.id.music_playing_root), false, controlListener);
        // Also to the other views we want to use
        SwipeAndTapDetector.attachListeners(this, findViewById(R.id.message_wrapper), false, controlListener);
        SwipeAndTapDetector.attachListeners(this, findViewById(R.id.listening_wrapper), false, controlListener);
        SwipeAndTapDetector.attachListeners(this, findViewById(R.id.music_playing_top_bar_selector), false, controlListener);

        // A stop sends PauseCommandIssued only when a stream is playing or queued. It then stops
        // and releases the player, empties the queue, drops any pending ExpectSpeech and sets
        // stopRequested, so directives arriving after the tap are discarded until a new command is
        // captured. It ends in trigger listening.
        final Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "User tapped on screen to stop.");
                updateAudioDuration();
                currentDirective.currentOffset = audioPlayer.getCurrentPosition();
                if (progressTimer != null) {
                    progressTimer.cancel();
                }
                // Speech alone, with no streams queued, is stopped without any PauseCommandIssued.
                if (currentDirective.type == 2 || queueHasAudioDirectives()) {
                    alexaUtils.sendPauseEvent(buildContextArray(), messageCounter++);
                }
                audioPlayer.stop();
                audioPlayer.release();
                stopRequested = true;
                lastDirective = currentDirective;
                if (lastDirective.type == 2) {
                    AlexaUtils._lastAudioPlayerDirective = lastDirective;
                } else {
                    AlexaUtils._lastSpeechSynthDirective = lastDirective;
                }
                _alexaAudioPlaying = false;
                // Clearing here also removes queued speech, unlike clearQueue.
                audioQueue.clear();
                expectSpeechPending = false;
                listenForTrigger();
            }
        };

        // Next attach all the individual controls, along with the gestures
        SwipeAndTapDetector.attachListeners(this, 
            findViewById(R.id.music_playing_pause_button), 
            true, 
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    stopRunnable.run();
                }

                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeUp() {
                    _swipeUpRunnable.run();
                }

                @Override
                public void onSwipeRight() {
                    nextPreviousRunnable.run();
                }

                @Override
                public void onSwipeDown() {
                    _swipeDownRunnable.run();
                }

                @Override
                public void onSwipeLeft() {
                    previousRunnable.run();
                }
            }
            );

        // This control both stops audio playback and performs the default message reading action.
        SwipeAndTapDetector.attachListeners(this, 
            findViewById(R.id.music_playing_message_button),
            true, 
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    stopRunnable.run();
                    // The message action is posted to the handler, so it runs on a later pass of
                    // the looper, after the stop has finished.
                    new Handler().post(new Runnable(){
                        @Override
                        public void run() {
                            chooseMessageAppForReading();
                        }
                    });
                }

                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeUp() {
                    _swipeUpRunnable.run();
                }

                @Override
                public void onSwipeRight() {
                    nextPreviousRunnable.run();
                }

                @Override
                public void onSwipeDown() {
                    _swipeDownRunnable.run();
                }

                @Override
                public void onSwipeLeft() {
                    previousRunnable.run();
                }
            });

        // If the user taps on the back button while Alexa audio is playing,
        // the currently playing audio is stopped.
        _backRunnable = stopRunnable;

        // Volume down button
        SwipeAndTapDetector.attachListeners(this,
            findViewById(R.id.music_playing_volume_down_button),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    _swipeDownRunnable.run();
                }
                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeUp() {
                    _swipeUpRunnable.run();
                }

                @Override
                public void onSwipeRight() {
                    nextPreviousRunnable.run();
                }

                @Override
                public void onSwipeDown() {
                    _swipeDownRunnable.run();
                }

                @Override
                public void onSwipeLeft() {
                    previousRunnable.run();
                }
            });

        // Volume up button
        SwipeAndTapDetector.attachListeners(this,
            findViewById(R.id.music_playing_volume_up_button),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    _swipeUpRunnable.run();
                }
                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeUp() {
                    _swipeUpRunnable.run();
                }

                @Override
                public void onSwipeRight() {
                    nextPreviousRunnable.run();
                }

                @Override
                public void onSwipeDown() {
                    _swipeDownRunnable.run();
                }

                @Override
                public void onSwipeLeft() {
                    previousRunnable.run();
                }
            });

        // Back button
        SwipeAndTapDetector.attachListeners(this,
            findViewById(R.id.music_playing_previous_button),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    previousRunnable.run();
                }
                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeUp() {
                    _swipeUpRunnable.run();
                }

                @Override
                public void onSwipeRight() {
                    nextPreviousRunnable.run();
                }

                @Override
                public void onSwipeDown() {
                    _swipeDownRunnable.run();
                }

                @Override
                public void onSwipeLeft() {
                    previousRunnable.run();
                }
            });

        // Forward button
        SwipeAndTapDetector.attachListeners(this,
            findViewById(R.id.music_playing_next_button),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    nextPreviousRunnable.run();
                }
                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeUp() {
                    _swipeUpRunnable.run();
                }

                @Override
                public void onSwipeRight() {
                    nextPreviousRunnable.run();
                }

                @Override
                public void onSwipeDown() {
                    _swipeDownRunnable.run();
                }

                @Override
                public void onSwipeLeft() {
                    previousRunnable.run();
                }
            });
    }


    /**
     * Polls the playing stream on a fixed-rate timer and sends PlaybackNearlyFinished,
     * ProgressReportDelayElapsed and ProgressReportIntervalElapsed when the offset reaches their
     * times. Polling runs every 333 ms, or every 100 ms when the known duration is 700 ms or less,
     * which includes an unknown duration of 0.
     */
    private void startProgressTimer() {
        // We update the timer often for short audio files since we don't want to miss the events.
        int interval = 333;
        // Example: a 600 ms clip polls every 100 ms, and a 180000 ms stream every 333 ms.
        if (currentDirective.duration <= 700) interval = 100;

        // The following timer simply periodically checks the playback state of the audio,
        // sending events to Alexa as necessary.
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            // The task's own fields hold the send times; -1 marks an event that is not due or has
            // already been sent.
            boolean started=false; // true once the timing values have been looked up
            Timer timer;
            int nearlyFinishedTime = -1;
            int delayTime = -1;
            int intervalTime = -1;
            // interval holds the progress-report period, and intervalTime the next time to send.
            int interval = -1;
            boolean durationKnown = false; // true after an audio duration has been returned from the Media Player

            /**
             * Looks up the times at which the playback events are to be sent.
             */
            private void updateTiming() {
                // The timer reference is captured on the first timing lookup, and run uses it to
                // cancel itself.
                timer = progressTimer; // save for within the thread

                // Have we received a playback nearly finished time?
                updateAudioDuration();
                // Durations below 1 are treated as unknown.
                if (currentDirective.duration < 1) {
                    Log.d(TAG, "Audio duration is unknown: " + currentDirective.url);
                } else {
                    Log.v(TAG, "Audio Duration: " + currentDirective.duration);
                    durationKnown = true;
                    // The nearly-finished time is ten seconds before the end, or 250 ms when the
                    // stream is shorter than that. Example: a duration of 180000 gives 170000,
                    // while 6000 gives -4000 and then 250. An unknown duration leaves it at -1
                    // until run learns the duration.
                    nearlyFinishedTime = currentDirective.duration - 10000; // the playback nearly finished time

                    // Keep the playback nearly finished time within the audio duration.
                    if (nearlyFinishedTime < 0) nearlyFinishedTime = 250; //almost immediately
                    if (nearlyFinishedTime > currentDirective.duration) nearlyFinishedTime = (currentDirective.duration / 2);
                }
                // If playback has already passed that point, as after a resume, the event is not
                // sent. Example: resuming at 175000 with a nearly-finished time of 170000 drops
                // it.
                if (audioPlayer.getCurrentPosition() > nearlyFinishedTime) {
                    // If the current offset is already beyond the PlaybackNearlyFinished
                    // time, don't send that event.
                    Log.v(TAG, "Not going to send PlaybackNearlyFinishedEvent. The current position is "+audioPlayer.getCurrentPosition()+" and the value of playbackNearlyFinishedTime is "+nearlyFinishedTime);
                    nearlyFinishedTime = -1;
                }

                // Have we received a ProgressReportDelayElapsed time or interval?
                try {
                    JSONObject streamObject = currentDirective.jsonObject.getJSONObject("payload")
                        .getJSONObject("audioItem")
                        .getJSONObject("stream");
                    if (streamObject.has("progressReport")) {
                        JSONObject progressObject = streamObject.getJSONObject("progressReport");
                        if (progressObject.has("progressReportDelayInMilliseconds")) {
                            // A delay the player has already passed is dropped, so the event isn't
                            // sent late. Example: a delay of 20000 with a resume at 50000 drops
                            // it.
                            delayTime = progressObject.getInt("progressReportDelayInMilliseconds");
                            if (delayTime < audioPlayer.getCurrentPosition()) {
                                // The current offset is later than when this event should have been sent.
                                Log.v(TAG,"ProgressReportDelayElapsed event should already have been sent.");
                                delayTime = -1;
                            }
                        }
                        if (progressObject.has("progressReportIntervalInMilliseconds")) {
                            // The send time is moved to the first multiple of the interval at or
                            // above the current position. Example: an interval of 60000 at
                            // position 130000 steps through 60000 and 120000 to 180000.
                            intervalTime = progressObject.getInt("progressReportIntervalInMilliseconds");
                            interval = intervalTime;
                            // Set the interval to fall on a multiple of the progress report interval.
                            if (audioPlayer.getCurrentPosition() > intervalTime) {
                                while(audioPlayer.getCurrentPosition() > intervalTime) intervalTime = intervalTime + interval;
                            }
                        }
                    }
                } catch (JSONException je) {
                    Log.w(TAG,"JSONException when parsing audio directive for timing.",je);
                }

                // started makes the lookup happen once, on the first tick, instead of when the
                // timer is scheduled.
                started = true;
            }

            @Override
            public void run() {
                // Timer callbacks run on the Timer's own thread, so all checks and sends are
                // posted to the UI thread.
                AlexaActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A speech directive cancels the timer. The timer also stops once playback
                        // has ended or the player is released, and it skips ticks while the player
                        // is paused.
                        if (currentDirective.type != 2) {
                            Log.d(TAG, "Stopping audio playback timer because current directive is speech.");
                            timer.cancel();

                        } else {

                            if (started == false) updateTiming();

                            // Handle the various cases where audio stopped early
                            if (!_alexaAudioPlaying) {

                                Log.v(TAG, "Stopping the audio playback timer because audio playback seems to be stopped.");
                                timer.cancel();
                                return;

                            } else if (audioPlayer.isReleased()) {

                                Log.d(TAG, "Stopping the audio playback timer because the audio player has been released.");
                                timer.cancel();
                                return;

                            } else if (!audioPlayer.isPlaying()) {

                                // Nothing to do while the audio is not playing
                                return;
                            }

                            updateAudioDuration();
                            // The offset updated on each tick is what both these events and
                            // buildContextArray report.
                            currentDirective.currentOffset = audioPlayer.getCurrentPosition();

                            // A duration that the player reports in mid-playback, as opposed to
                            // one tracked from the position, sets the nearly-finished time if none
                            // was set, clamped to 0 here. Example: a duration of 240000 found on a
                            // tick gives 230000.
                            if (currentDirective.duration > 0 && durationKnown != true
                                    && currentDirective.updateDurationDuringPlayback != true) {
                                Log.v(TAG, "Got Duration for this token as stream was playing: " + currentDirective.token + ": " + currentDirective.duration);
                                durationKnown = true;
                                if (nearlyFinishedTime == -1) {
                                    nearlyFinishedTime = currentDirective.duration - 10000;
                                    if (nearlyFinishedTime < 0) nearlyFinishedTime = 0;
                                }
                            }

                            // The nearly-finished and delay events fire once each and then go to
                            // -1; the interval event repeats.
                            if (currentDirective.currentOffset >= nearlyFinishedTime
                                    && nearlyFinishedTime != -1) {
                                // Send the PlaybackNearlyFinished event.
                                Log.v(TAG, "Sending PlaybackNearlyFinished event.");
                                alexaUtils.sendPlaybackNearlyFinishedEvent(currentDirective, messageCounter++);
                                nearlyFinishedTime = -1;
                                // playbackNearlyFinishedSent stops the completion listener from
                                // sending the event again.
                                currentDirective.playbackNearlyFinishedSent = true;
                            }

                            if (currentDirective.currentOffset >= delayTime && delayTime != -1) {
                                // Send the ProgressReportDelayElapsed event
                                Log.v(TAG, "Sending ProgressReportDelayElapsed event.");
                                alexaUtils.sendProgressReportDelayElapsedEvent(currentDirective, messageCounter++);
                                delayTime = -1;
                            }

                            // After a send, the interval time steps past the current offset.
                            // Example: with an interval of 30000, a send time of 60000 and an
                            // offset of 61000, one event is sent and the time moves to 90000.
                            if (currentDirective.currentOffset >= intervalTime && intervalTime != -1) {
                                // Send the ProgressReportIntervalElapsed event.
                                Log.v(TAG, "Sending ProgressReportIntervalElapsed event. Audio Offset: " + currentDirective.currentOffset + "; Send Time: " + intervalTime);
                                alexaUtils.sendProgressReportIntervalElapsedEvent(currentDirective, messageCounter++);
                                // Move the send time past the current offset.
                                while (intervalTime <= currentDirective.currentOffset) {
                                    intervalTime = intervalTime + interval;
                                }
                            }
                        }
                    }
                });
            }
        }, 0, interval);
    }


    /**
     * Keeps currentDirective.duration current. A duration reported by the player is taken once.
     * When the player reports none (below 1), the duration follows the furthest position reached,
     * and updateDurationDuringPlayback stays true so later calls keep raising it. Example: a
     * stream with no reported duration, a stored 30000 and position 42000 becomes 42000.
     */
    private void updateAudioDuration() {

        // Returns early when no directive has been played yet.
        if (currentDirective == null) return; // can happen early on

        // If we know the duration already, we're done.
        if (currentDirective.duration > 0 && !currentDirective.updateDurationDuringPlayback) return;

        // Set (or update) the duration
        if (audioPlayer.getDuration() < 1) {

            // The player doesn't know the duration, so use the position reached so far.
            int currentPosition = audioPlayer.getCurrentPosition();
            if (currentPosition > currentDirective.duration) {
                currentDirective.duration = currentPosition; // we've played longer than we thought
            }
            currentDirective.updateDurationDuringPlayback = true;

        } else {

            // A reported duration replaces any duration taken from the position and stops further
            // updates.
            currentDirective.duration = audioPlayer.getDuration();
            currentDirective.updateDurationDuringPlayback = false;
        }
    }


    // This method removes all non-speech directives from the queue, optionally keeping the first one.
    private void clearQueue(boolean keepFirst) {
        // Example: [speech, stream A, speech, stream B] becomes [speech, speech] when keepFirst is
        // false, and [speech, stream A, speech] when it is true. Every call in this class passes
        // false. i advances only when an item stays, because a removal shifts the later items
        // left.
        boolean foundMatch = false;
        int i = 0;
        while (i < audioQueue.size()) {
            if (audioQueue.get(i).type != 1) {
                if (foundMatch == false) {
                    foundMatch = true;
                    if (keepFirst) {
                        // We need to skip this directive.
                        i++;
                        continue;
                    }
                }
                audioQueue.remove(i);
            } else {
                i++;
            }
        }
    }


    // This method returns true if there are audio directives in the queue
    public boolean queueHasAudioDirectives() {
        // Only type 2 counts here, whereas clearQueue removes every type other than 1.
        for (int i=0; i < audioQueue.size(); i++) {
            if (audioQueue.get(i).type == 2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the music stream volume as a rounded percentage of its maximum. Example: 6 of 15
     * gives 40.
     */
    public int getAlexaVolume() {
        float maxVolume = Integer.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).floatValue();
        float curVolume = Integer.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).floatValue();
        int percentage = Math.round(100*curVolume / maxVolume);
        return percentage;
    }


    /**
     * This method sets the alexa volume.
     * @param volume    A volume percentage
     */
    public void setAlexaVolume(int volume) {
        // Example: 50 percent of a maximum of 15 is 7.5, which rounds to 8, and reading it back
        // with getAlexaVolume gives 53. A flags value of 0 shows no volume UI.
        float floatVolume = Integer.valueOf((int)volume).floatValue();
        float maxVolume = Integer.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).floatValue();
        float curVolume = maxVolume * floatVolume/100;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(curVolume), 0);
    }


    /**
     * Multiplies the current music volume by "tts_volume_boost" (default 1.3), caps it at the
     * stream maximum and remembers the ratio actually applied. Example: 10 of 15 becomes 13 with a
     * ratio of 1.3, while 12 of 15 would be 15.6 and is capped at 15 with a ratio of 1.25. A zero
     * volume is left alone and volumeBoosted stays false. A second call before restoreVolume does
     * nothing.
     */
    public void boostVolume() {
        // Temporarily raises the volume, typically before a TTS or Alexa audio segment starts
        if (!volumeBoosted) {
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (currentVolume == 0) {
                Log.d(TAG,"Current volume is zero. Not attempting to boost volume.");
                return;
            }
            float newVolume = _prefs.getFloat("tts_volume_boost",1.3F)
                * Integer.valueOf(currentVolume).floatValue();
            if (newVolume > Integer.valueOf(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).floatValue())
                newVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            boostRatio = newVolume / Integer.valueOf(currentVolume).floatValue();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(newVolume), 0);
            volumeBoosted = true;
        }
    }


    /**
     * Divides the current volume by boostRatio. Example: 13 / 1.3 gives 10; if the user raised the
     * volume to 14 meanwhile, 14 / 1.3 ≈ 10.8 rounds to 11.
     */
    public void restoreVolume() {
        // Restore the volume to whatever it was prior to the active audio segment
        // This does nothing if the volume was not boosted.
        if (volumeBoosted) {
            float oldVolume = Integer.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)).floatValue() / boostRatio;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(oldVolume), 0);
            volumeBoosted = false;
        }
    }


    /**
     * Pauses Alexa audio when the Activity leaves the foreground and records what
     * onAlexaSetupComplete needs to resume: the offset, the last directive and resumePending. The
     * player is paused, not released, and _alexaAudioPlaying stays true. PauseCommandIssued is
     * sent only for a playing stream or queued streams, and pauseSent records whether it was sent.
     */
    @Override
    public void onPause() {
        // If audio is currently playing, pause playback while the Activity is in the background.
        restoreVolume(); // just in case
        // When the Activity is finishing, nothing is paused here, and onDestroy stops the player
        // instead.
        if (!isFinishing() && _alexaAudioPlaying) {
            Log.i(TAG,"Pausing due to Activity going into background.");
            updateAudioDuration();
            // The offset is taken before pausing, so the context sent with PauseCommandIssued
            // carries it.
            currentDirective.currentOffset = audioPlayer.getCurrentPosition();
            if (currentDirective.type == 2
                || queueHasAudioDirectives() == true) {
                alexaUtils.sendPauseEvent(buildContextArray(), messageCounter++);
                pauseSent = true;
            } else {
                pauseSent = false;
            }
            audioPlayer.pause();
            // A second pause 500 ms later catches a player that is still playing, unless the
            // player has been released by then.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    // Pause again after 500ms in case the player is still playing.
                    if (audioPlayer != null && !audioPlayer.isReleased()) {
                        audioPlayer.pause();
                    }
                }
            },500);
            lastDirective = currentDirective;
            if (lastDirective.type == 2) {
                AlexaUtils._lastAudioPlayerDirective = lastDirective;
            } else {
                AlexaUtils._lastSpeechSynthDirective = lastDirective;
            }
            // onAlexaSetupComplete resumes from this state when the Activity returns.
            resumePending = true;
        } else {
            // Nothing was playing, so no pause is left for the resume branch to answer.
            pauseSent = false;
        }
        super.onPause();
    }

    /**
     * Cancels the reply timeout and the inactivity and progress timers, stops the pings and the
     * downchannel, stops and releases a player marked as playing, and unregisters the alert
     * receiver before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (timeoutTask != null) timeoutTask.cancel(true);
        if (inactivityTimer != null) inactivityTimer.cancel();
        if (alexaUtils != null) {
            alexaUtils.stopPings();
            alexaUtils.closeDownchannel();
        }
        if (progressTimer != null) progressTimer.cancel();
        // A player paused by onPause is also stopped here, because the playing flag stays true
        // while paused.
        if (_alexaAudioPlaying && audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
        if (alertReceiver != null) unregisterReceiver(alertReceiver);
        super.onDestroy();
    }
}
