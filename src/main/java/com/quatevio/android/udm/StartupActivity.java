/*
 * Acts as a trampoline screen that runs startup housekeeping, handles referral and reward
 * bookkeeping, then hands off to another activity and finishes. onCreate resets per-session
 * counters, starts services and connects to Google Play Services, but only on a launcher start; it
 * also registers with the server or pings it, and connects a saved Bluetooth device. onStart
 * starts a Branch session, then routes to the setup assistant, AlexaActivity or MainActivity. The
 * Branch callback and the App Invite callback run separately and coordinate through
 * branchParamsProcessed and branchSessionFailed. Both paths move the "reward_state" preference
 * between the values 0 to 4.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

// This activity is shown at startup.
// Its only purpose is to call startup tasks and redirect to
// other activities in the app.

public class StartupActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Default shared preferences, assigned in onCreate; onStart and every async callback below
     * read it, so they rely on onCreate having run first.
     */
    private SharedPreferences prefs;
    /**
     * Set true inside processBranchParams right after "is_first_install" is written;
     * processInvitation keeps polling until this or branchSessionFailed is set.
     */
    private boolean branchParamsProcessed;
    /**
     * Set when the Branch session ends with an error or null params, so a waiting invitation
     * stops waiting.
     */
    private boolean branchSessionFailed;
    /**
     * Built and connected only on a launcher start, so onConnected only runs in that case and sees
     * a non-null client.
     */
    private GoogleApiClient apiClient;
    /**
     * True unless the starting Intent carries a "not_from_launcher" extra; it gates housekeeping,
     * the Branch session, Bluetooth and queue clearing.
     */
    private boolean launchedFromLauncher;


    /**
     * Startup steps run in order: launch detection, per-session resets or the incoming-call
     * shortcut, server registration, Bluetooth, then status refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // By default, assume the app is being started from the launcher.  There should be a
        // keyword in the Intent if it wasn't.
        launchedFromLauncher = true;
        // Only the key's presence is checked, so any value under "not_from_launcher", even false,
        // marks the start as not from the launcher.
        if (getIntent().hasExtra("not_from_launcher")) {
            launchedFromLauncher = false;
        }

        // Util.init is called ahead of every other Util call in this activity.
        Util.init(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Cleared on each creation so a recreated activity waits for a fresh Branch callback
        // before trusting is_first_install.
        branchParamsProcessed = false;
        Log.v("StartupActivity", "Starting with Intent: "+ Log.intentToString(getIntent(), 2));

        if (launchedFromLauncher) {

            Log.i("StartupActivity", "App has been started from launcher. Package Name: " + getPackageName());
            Log.v("StartupActivity", "CPU ABI: " + Build.CPU_ABI);
            // The ABI lists are only read on Lollipop and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    Log.v("StartupActivity", "Supported ABI: " + abi);
                }

                for (String abi : Build.SUPPORTED_32_BIT_ABIS) {
                    Log.v("StartupActivity", "Supported 32-Bit ABI: " + abi);
                }

                for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
                    Log.v("StartupActivity", "Supported 64-Bit ABI: " + abi);
                }
            }
            // The logged figure is the per-app memory class for a large heap, in megabytes.
            Log.v("StartupActivity", "Available Memory (MB): " +
                    ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass());

            if (Util.isScreenLocked(this)) {
                Log.v("StartupActivity", "Screen is locked.");
            }

            // Both shutdown broadcasts go out on every launcher start, before the connector
            // service below is started.
            sendBroadcast(new Intent("com.quatevio.android.udm.u.shutdown"));
            sendBroadcast(new Intent("com.quatevio.android.alexa.shutdown"));

            // Start the media browser connector
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The connector service is only started on Lollipop and newer.
                Intent intent = new Intent(this, MediaBrowserConnector.class);
                intent.setAction("com.quatevio.android.udm.start_connecting");
                startService(intent);
            }

            // Prepare for ad stats
            prefs.edit().putInt("num_ads_successfully_loaded", 0).putInt("num_ads_failed_to_load", 0).
                putLong("startup_time", System.currentTimeMillis()).apply();

            // Reset network counts
            SessionReporter._networkCounts = new HashMap<>();

            // Sync twitter followers
            TwitterFollowersUtil.syncFollowers(getApplicationContext());

            // Connect to Google Play Services
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(AppInvite.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // connect() returns at once; the invitation check runs later in onConnected, or
            // onConnectionFailed only logs.
            apiClient.connect();

            // Foreground, split-screen and screen-on timers restart together with the other
            // per-session values above.
            Util.resetForegroundTime();
            UdmActivity.resetSplitScreenTime();
            Util.resetScreenOnTime(this);
        } else {
            // When not from the launcher, no housekeeping runs; the only special case is an active
            // call.
            Log.v("StartupActivity", "StartupActivity is running, but not from the launcher.");

            // If we should bring up IncomingCallHandler again,
            // then just return without bringing up MainActivity.
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A ringing or off-hook call with IncomingCallHandler running returns to that screen.
            // finish() inside onCreate means onStart never runs, so no routing happens and the
            // server check below is skipped.
            if ((tm.getCallState() == TelephonyManager.CALL_STATE_RINGING ||
                 tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) &&
                IncomingCallHandler._isRunning) {
                Log.v("StartupActivity", "Bringing IncomingCallHandler to the front.");
                finish();
                return;
            }
        }

        // Check in with the server, or register the app with it on the first run.
        if (prefs.contains("install_id") && prefs.contains("device_id") &&
                prefs.contains("install_date")) {
            // The app counts as registered only when all three keys exist; otherwise the else
            // branch runs on every start.
            Util.pingServer(this);
        } else {
            // First time the app has run.  Set up alarm to register it with the server.
            SharedPreferences.Editor editor = prefs.edit();
            // install_date is rewritten each time this branch runs, so it keeps moving until
            // install_id and device_id are also stored.
            editor.putLong("install_date", System.currentTimeMillis());
            editor.apply();

            Intent intent = new Intent(this, ServerRegistration.class);
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this service with request
            // code 0, so repeated first-run passes replace the alarm instead of stacking it.
            PendingIntent alarmIntent = PendingIntent.getService(
                    this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The first retry comes about 60000 ms (one minute) after now, then roughly every 15 *
            // 60000 = 900000 ms (15 minutes), inexact and RTC, so it will not wake the device.
            alarmMgr.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + 60000, 15 * 60000, alarmIntent);
            // startService runs the registration once right away; the alarm only covers later
            // retries.
            startService(intent);

            // Remind the user daily of the days left in the free trial.
            alarmMgr.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_VIEW,
                    null, this, FreeTrialNotifier.class), PendingIntent.FLAG_CANCEL_CURRENT));
        }

        // Bluetooth auto-connect is only tried on a launcher start.
        if (launchedFromLauncher) {
            // Connect to the startup Bluetooth device as needed. If no startup device is set up,
            // does nothing.
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // Every bonded device is logged; only the one whose address equals the saved
                // startup_bluetooth_device preference is connected, and only while A2DP audio is
                // not already on.
                Set<BluetoothDevice> bondDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                for (BluetoothDevice device: bondDevices) {
                    Log.v("StartupActivity", "Bonded Bluetooth Device: Address: " + device.getAddress() +
                        "; Type: " + device.getType() + "; Name: " + device.getName());
                    if (prefs.getString("startup_bluetooth_device", "").equals(device.getAddress()) &&
                        !am.isBluetoothA2dpOn()) {
                        Log.i("StartupActivity", "Connecting to startup Bluetooth device if it's not already connected.");
                        Util.connectToBluetoothDevice(getApplicationContext(), device);
                    }
                }
            } else {
                Log.v("StartupActivity", "Bluetooth adapter is disabled.");
            }
        }

        // Runs on both paths, after registration and Bluetooth.
        GooglePlayInterface.refreshStatus(getApplicationContext());

        // The text queue is cleared only for launcher starts, so an incoming-call restart keeps
        // pending speech.
        if (launchedFromLauncher) {
            // Clear any messages in the text-to-speech queue
            sendBroadcast(new Intent("com.quatevio.android.udm.clear_text_queue"));
        }
    }


    /**
     * Because onStart ends with finish(), it normally runs once per creation, and the Branch
     * callback may arrive after routing has already started.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.v("StartupActivity", "onStart() called. From launcher: "+launchedFromLauncher);

        if (launchedFromLauncher) {

            // Initialize the Branch SDK
            Branch.getInstance(getApplicationContext()).
                    initSession(new Branch.BranchReferralInitListener() {
                        @Override
                        public void onInitFinished(JSONObject referringParams, BranchError error) {
                            // Only an error-free callback with non-null params reaches
                            // processBranchParams. That is what releases a waiting Firebase
                            // invitation; otherwise the waiting invitation is dropped.
                            if (error == null) {
                                // An error-free callback with null params is still treated as a
                                // failure for the invitation wait.
                                if (referringParams == null) {
                                    Log.d("StartupActivity", "referringParams is null.");
                                    branchSessionFailed = true;
                                } else {
                                    try {
                                        Log.v("StartupActivity", "Branch session initialized. Referring Params: " +
                                            referringParams.toString(2));
                                        processBranchParams(referringParams);

                                        // First referring params are only logged;
                                        // processBranchParams never reads them.
                                        if (Branch.getInstance().getFirstReferringParams() != null) {
                                            Log.v("StartupActivity", "First referring params: " +
                                                Branch.getInstance().getFirstReferringParams().toString(2));
                                        }
                                    } catch (JSONException e) {
                                        Log.e("StartupActivity", "Error in JSON from Branch.", e);
                                    }
                                }
                            } else {
                                Log.e("StartupActivity", "Can't initialize Branch SDK. " + error.getMessage());
                                branchSessionFailed = true;
                            }
                        }
                    }, this.getIntent().getData(), this);
        }

        // getExtras() returns null when the Intent has no extras, hence the null checks below.
        Bundle bundle = getIntent().getExtras();

        // Precedence: an unfinished setup assistant wins over Alexa even when Alexa is enabled;
        // Alexa also needs SDK above 19. For example, SDK 19 with Alexa enabled goes to
        // MainActivity.
        if (!prefs.getBoolean("has_setup_assistant_been_run", false)) {
            Log.v("StartupActivity", "This is the first run of the app. Starting the setup assistant.");
            startActivity(new Intent(this, AssistantWelcome.class));
        } else if (prefs.getBoolean("is_alexa_enabled", false) && Build.VERSION.SDK_INT > 19) {
            Log.v("StartupActivity", "User has Alexa enabled. Starting AlexaActivity.");
            Intent myIntent = new Intent(this, AlexaActivity.class);
            // Notification extras are forwarded and recorded as a milestone; alarm extras are
            // forwarded only when both handle_alarm and alert_id are present.
            if (bundle != null && bundle.containsKey("from_notification")) {
                Util.recordMilestone(this, "Notification: Open App", null, null, null, null);
                myIntent.putExtras(bundle);
            }
            if (bundle != null && bundle.containsKey("handle_alarm") &&
                bundle.containsKey("alert_id")) {
                myIntent.putExtras(bundle);
            }
            startActivity(myIntent);
        } else {
            Log.v("StartupActivity", "User does not have Alexa enabled.  Starting MainActivity.");
            Intent intent = new Intent(this, MainActivity.class);
            if (bundle != null && bundle.containsKey("from_notification")) {
                Util.recordMilestone(this, "Notification: Open App", null, null, null, null);
                intent.putExtras(bundle);
            }
            startActivity(intent);
        }
        // The activity always finishes after routing; its own UI is never kept.
        finish();
    }


    // Callback for Google Play Services API
    // Processes an App Invite.
    @Override
    public void onConnected(Bundle bundle) {
        Log.v("StartupActivity", "Connected to Google Play Services successfully. Checking for app invite.");

        // The false argument stops the invite API from launching the deep link itself; the link is
        // only stored in prefs below.
        AppInvite.AppInviteApi.getInvitation(apiClient, this, false).setResultCallback(
                new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(@NonNull AppInviteInvitationResult appInviteInvitationResult) {
                        processInvitation(appInviteInvitationResult);
                        // Disconnects as soon as the first processInvitation call returns, even if
                        // that call scheduled a retry. Retries only use the result object and
                        // prefs, not apiClient.
                        apiClient.disconnect();
                    }

                    public void processInvitation(@NonNull final AppInviteInvitationResult appInviteInvitationResult) {
                        Status status = appInviteInvitationResult.getStatus();
                        Log.v("StartupActivity", "Firebase invitation status: " +
                            status.getStatusCode() + " / " + status.getStatusMessage());

                        if (appInviteInvitationResult.getStatus().isSuccess()) {

                            // Before proceeding, make sure the Branch referral params have been processed.
                            if (!branchParamsProcessed) {
                                // If Branch has failed and will never set branchParamsProcessed,
                                // the invitation is dropped instead of waiting forever.
                                if (branchSessionFailed) {
                                    Log.d("StartupActivity", "Branch session failed. Ignoring Firebase invitation.");
                                    return;
                                }
                                Log.v("StartupActivity", "Waiting for Branch referral params to be processed.");

                                // Schedule this method to run again
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        processInvitation(appInviteInvitationResult);
                                    }
                                }, 300);
                                return;
                            }

                            Intent intent = appInviteInvitationResult.getInvitationIntent();
                            String deepLink = AppInviteReferral.getDeepLink(intent);
                            Log.i("StartupActivity", "Firebase Invitation Intent Received: " +
                                    Log.intentToString(intent, 2));

                            // is_first_install is only ever set by processBranchParams from
                            // Branch's +is_first_session, so an invite counts only on what Branch
                            // reports as the first install.
                            if (!prefs.getBoolean("is_first_install", false)) {
                                Log.v("StartupActivity", "This is not the first install on this device. Ignoring Firebase invitation.");
                                Util.recordMilestone(StartupActivity.this, "Referral: Opened App from Firebase Invite", "Not First Install", null, null, null);
                                return;
                            } else {
                                Util.recordMilestone(StartupActivity.this, "Referral: Opened App from Firebase Invite", "First Install", null, null, null);
                            }

                            // The deep link is stored whatever the state, but only state 0 moves
                            // to 1. For example, state 2 stays 2 and only reward_deep_link
                            // changes.
                            int rewardState = prefs.getInt("reward_state", 0);
                            Log.v("StartupActivity", "Reward status: " + rewardState +
                                "; Google Account: " + prefs.getString("google_account", ""));

                            // Remember the deep link
                            prefs.edit().putString("reward_deep_link", deepLink).apply();

                            if (rewardState == 0) {
                                // Mark that a Firebase invitation has been received.
                                prefs.edit().putInt("prior_reward_state", rewardState).apply();
                                prefs.edit().putInt("reward_state", 1).apply();
                                sendBroadcast(new Intent("com.quatevio.android.udm.perform_status_checks"));
                            }
                        } else {
                            Log.v("StartupActivity", "No invitation found.");
                        }
                    }
                });
    }


    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no reconnect is attempted.
        Log.d("StartupActivity", "Connection Suspended.  Cause: "+i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("StartupActivity", "Connection Failed: "+connectionResult.getErrorCode()+
            " / "+connectionResult.getErrorMessage());
    }


    /**
     * Sets is_first_install before branchParamsProcessed, so a polling processInvitation sees the
     * first-install flag by the time it stops waiting. apply() updates the in-memory prefs at
     * once.
     */
    private void processBranchParams(JSONObject referringParams) throws JSONException {

        // If this is the first time the app has ever been run, set
        // the value in preferences.
        if (referringParams.has("+is_first_session") &&
            referringParams.getBoolean("+is_first_session") == true) {
            Log.v("StartupActivity", "This is the first run of the first install on this device.");
            prefs.edit().putBoolean("is_first_install", true).apply();
        }

        branchParamsProcessed = true;

        // Check whether the app was opened or installed from one of our Branch links.
        if (referringParams.has("~channel") &&
                referringParams.has("+match_guaranteed") &&
                referringParams.has("+clicked_branch_link") &&
                referringParams.has("~referring_link") &&
                (referringParams.getString("~referring_link").contains("drivingmode.app.link") ||
                 referringParams.getString("~referring_link").contains("drivingmode.test-app.link"))
            ) {
            Log.i("StartupActivity", "User ran or installed the app from a Branch link.");

            if (!prefs.getBoolean("is_first_install", false)) {
                Log.d("StartupActivity", "This is not the first install, so no rewards will be given automatically.");

                // On the first run with no reward state yet, the user will be shown an error message.
                if (prefs.getBoolean("has_setup_assistant_been_run", false) == false &&
                        prefs.getInt("reward_state", 0) == 0) {
                    Log.v("StartupActivity", "Since this is the first run of the app, the user will be prompted with an error message.");
                    prefs.edit().putInt("prior_reward_state", 0).putInt("reward_state", 3).apply();
                }

                Util.recordMilestone(this, "Referral: Opened App from Branch Link", "Not First Install", null, null, null);
                // Not a first install: the milestone is recorded and no reward work follows.
                return;
            } else {
                Log.v("StartupActivity", "This is the first install on this device. Reward will be given.");
                Util.recordMilestone(this, "Referral: Opened App from Branch Link", "First Install", null, null, null);
            }

            int rewardState = prefs.getInt("reward_state", 0);

            // State 1 means a Firebase invitation was received earlier, so grant the
            // referring user the reward.
            if (rewardState == 1) {
                Log.v("StartupActivity", "User restarted after a Firebase invitation. Granting the referring user the reward.");
                Branch.getInstance().userCompletedAction("install_from_firebase");
            }

            String email = prefs.getString("google_account", "");
            Log.v("StartupActivity", "Reward status: " + rewardState + "; Google Account: " + email);

            // Only states 0 and 1 act: 0 or 1 with no valid account goes to 2, otherwise rewards
            // are loaded. States 2 to 4 fall through to the empty default and nothing happens.
            switch (rewardState) {
                case 0:
                case 1:

                    if (!Util.isValid(email)) {

                        // The user hasn't entered a Google account yet.
                        prefs.edit().putInt("prior_reward_state", rewardState).apply();
                        prefs.edit().putInt("reward_state", 2).apply();
                        sendBroadcast(new Intent("com.quatevio.android.udm.perform_status_checks"));

                    } else {

                        // Unexpected state; check Branch for rewards anyway.
                        Log.w("StartupActivity", "User has a google account in preferences but reward state is " + rewardState);
                        loadBranchRewards();
                    }

                default:
            }
        } else {
            // Check if a reward is available.
             loadBranchRewards();
        }
    }


    // Loads any rewards from Branch and records a claimed reward with the server.
    private void loadBranchRewards() {

        // The listener runs asynchronously and reads reward_state again when it fires, not the
        // value from processBranchParams.
        Branch.getInstance().loadRewards(new Branch.BranchReferralStateChangedListener() {
            @Override
            public void onStateChanged(boolean changed, BranchError error) {
                if (error != null) {
                    Log.e("StartupActivity", "Can't load rewards. " + error.getMessage());
                    return;
                }
                // Credits only decide whether a claim happens; their amount is never used.
                if (Branch.getInstance().getCredits() > 0) {
                    Log.v("StartupActivity", "User has " + Branch.getInstance().getCredits() + " credits.");
                    int rewardState = prefs.getInt("reward_state", 0);
                    Log.v("StartupActivity", "Reward status: " + rewardState +
                            "; Google Account: " + prefs.getString("google_account", ""));
                    // States 0, 1 and 2 become 4. State 3 and state 4 are left alone, so a reward
                    // already recorded as 4 is never posted twice. Example: state 2 with 5 credits
                    // gives prior 2, state 4 and one record_reward post.
                    switch (rewardState) {
                        case 0:
                        case 1:
                        case 2:
                            // Note: We skip 3.
                        {
                            // These states mean that this user has not yet been granted the reward.
                            // So we tell the server to save the reward.

                            prefs.edit().putInt("prior_reward_state", rewardState).apply();
                            prefs.edit().putInt("reward_state", 4).apply();

                            String reward_customer_type;
                            // The server hears "Referring User" when this device sent an invite,
                            // otherwise "Referred User"; the email defaults to "unknown" when no
                            // account is saved.
                            if (prefs.getBoolean("was_app_invite_sent", false) == true) {
                                reward_customer_type = "Referring User";
                            } else {
                                reward_customer_type = "Referred User";
                            }

                            Util.postToServer(StartupActivity.this, "record_reward.plp",
                                    new String[]{"email", "type"},
                                    new String[]{prefs.getString("google_account", "unknown"),
                                            reward_customer_type});
                            Util.recordMilestone(StartupActivity.this, "Referral: Reward Claimed", "Unknown", null, null, null);
                            sendBroadcast(new Intent("com.quatevio.android.udm.perform_status_checks"));
                        }
                    }
                } else {
                    Log.v("StartupActivity", "User has no credits. Google account: " +
                            prefs.getString("google_account", "") + "; Is user identified at Branch: " +
                            Branch.getInstance().isUserIdentified());
                }
            }
        });
    }


    // Called if this Activity is already running. The new Intent replaces the old one.
    @Override
    public void onNewIntent(Intent intent) {
        Log.v("StartupActivity", "onNewIntent Called with Intent: "+Log.intentToString(intent, 2));
        setIntent(intent);
    }
}
