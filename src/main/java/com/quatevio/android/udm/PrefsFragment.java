/*
 * Builds one page of the app's settings, chosen by the "section" argument, and attaches checks and
 * side effects to that page's preferences. onCreate reads the section and stores it and this
 * fragment on the owning PrefsActivity. It then loads the matching XML resource and calls a
 * per-section handle method, which looks preferences up by key and adds change or click listeners.
 * Most listeners check typed input and return false to keep the old value, showing a toast or
 * dialog. Others enable dependent preferences, start or stop location tracking, or fill list
 * preferences from paired Bluetooth devices and installed navigation apps. The Twitter page
 * rebuilds itself after login or logout, and its login result arrives through onActivityResult.
 */
package com.quatevio.android.udm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Fragment that displays and handles one section of the app's preferences.
 *
 * @noinspection DeprecatedIsStillUsed
 */
public class PrefsFragment extends PreferenceFragment {


    /**
     * Used as the tag for every Log call in this class.
     */
    private static final String TAG = "PrefsActivity";
    /**
     * Set in onCreate by casting the host activity. Every listener below uses it for toasts,
     * dialogs and Util calls, so a listener only works once onCreate has run.
     */
    private PrefsActivity activity;

    /**
     * The default shared preferences of the activity. The location-tracking listeners read the
     * other switch from it, and the navigation app listener writes the chosen URI template into
     * it.
     */
    private SharedPreferences _prefs;

    /**
     * The section key from the fragment arguments. It picks which XML resource and handler
     * onCreate uses.
     */
    private String _section;

    /**
     * Each template is resolved with ACTION_VIEW to find installed navigation apps. Order gives
     * priority: an app that can handle both URIs is mapped to the earlier template. The _query_
     * placeholder stays in the string, both when resolving and when stored as
     * navigation_uri_template.
     */
    private static final String[] NAV_URI_TEMPLATES = {
            "waze://?q=_query_",
            "google.navigation:q=_query_"
    };

    /**
     * Contains a map of app package names to its URI templates
     */
    // Created by handleMiscOptions().
    private HashMap<String,String> _appToUriTemplate;

    /**
     * Handles callbacks from the Twitter Login Activity
     */
    private TwitterLoginButton _twitterLoginButton;

    /**
     * @param savedInstanceState
     */
    @Override
    public void onCreate ( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        // The cast requires the host to be a PrefsActivity; any other host throws
        // ClassCastException here.
        activity = (PrefsActivity) super.getActivity();
        Bundle args = getArguments();
        // The arguments must contain a non-null "section". Each branch below calls equals on a
        // fresh getString result, so a missing key throws NullPointerException at the first
        // comparison.
        _section = args.getString("section");
        // Copies the section onto the activity so the activity can tell which page is showing.
        activity._section = _section;



        // Same default preferences file that the loaded preference XML reads from and writes to.
        _prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Set ourself as the current fragment in the parent activity.
        activity.setCurrentFragment(this);

        Log.i(TAG, "Viewing preference section: " + _section);

        // Bring up the proper XML file
        if (args.getString("section").equals("incoming_call_handling")){

            // Each branch loads its XML before calling its handler, because the handlers call
            // findPreference, which finds nothing until the resource is added.
            addPreferencesFromResource(R.xml.pref_incoming_calls);
            setTitle(getString(R.string.incoming_call_handling));
            handleIncomingCalls();

        } else if (args.getString("section").equals("incoming_message_handling")){

            addPreferencesFromResource(R.xml.pref_incoming_messages);
            setTitle(getString(R.string.incoming_message_handling));
            handleIncomingMessageHandling();

        } else if (args.getString("section").equals("listening_for_commands")){

            addPreferencesFromResource(R.xml.pref_listening_for_commands);
            setTitle(getString(R.string.trigger_phrases));
            handleListeningForCommands();

        } else if (args.getString("section").equals("music_options")){

            addPreferencesFromResource(R.xml.pref_music_playback);
            setTitle(getString(R.string.music_options));
            handleMusicOptions();

        } else if (args.getString("section").equals("message_sending")){

            // The message_sending, power_management and developer pages only load their XML and
            // set a title; they get no listeners from this class.
            addPreferencesFromResource(R.xml.pref_message_sending);
            setTitle(getString(R.string.message_sending));

        } else if (args.getString("section").equals("power_management")){

            addPreferencesFromResource(R.xml.power_management);
            setTitle(getString(R.string.power_management));

        } else if (args.getString("section").equals("shutdown_prefs")){

            addPreferencesFromResource(R.xml.pref_shutdown);
            setTitle(getString(R.string.shutdown_prefs));
            handleShutdownOptions();

        } else if (args.getString("section").equals("speech_output")){

            addPreferencesFromResource(R.xml.pref_speech_output);
            setTitle(getString(R.string.speech_output));
            handleSpeechOutput();

        } else if (args.getString("section").equals("speech_rec_advanced")){

            addPreferencesFromResource(R.xml.pref_speec_rec_advanced);
            setTitle(getString(R.string.speech_rec_advanced));
            handleAdvancedSpeechRecognition();

        } else if (args.getString("section").equals("startup_prefs")){

            addPreferencesFromResource(R.xml.prefs_startup);
            setTitle(getString(R.string.startup_prefs));
            handleStartupOptions();

        } else if (args.getString("section").equals("miscellaneous")){

            addPreferencesFromResource(R.xml.misc);
            setTitle(getString(R.string.miscellaneous));
            handleMiscOptions();

        } else if (args.getString("section").equals("developer")){

            addPreferencesFromResource(R.xml.developer);
            setTitle(getString(R.string.developer_options));

        } else if (args.getString("section").equals("twitter")){

            // No XML is loaded here: handleTwitterOptions clears and loads pref_twitter itself so
            // it can rebuild the page after login or logout. A section that matches no branch
            // loads nothing, leaving an empty page and the title unchanged.
            setTitle(getString(R.string.twitter));
            handleTwitterOptions();

        }

    }

    /**
     * Sets the Action Bar title of this fragment
     */
    private void setTitle(String newTitle){

        // When the activity has no action bar, the title is silently left as it was.
        if (activity.getActionBar() != null)
            activity.getActionBar().setTitle(newTitle);

    }


    /**
     * This method handles callbacks from the Twitter Login Activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result to the login button.
        if (_twitterLoginButton != null) {
            // The login button exists only after the login preference has been clicked at least
            // once. Every result is passed on without checking requestCode, and the button handles
            // only the result meant for it.
            _twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Adds right behavior to the "Incoming Call Handling" preferences
     */
    private void handleIncomingCalls(){

        // Each handler assumes its keys exist in the loaded XML; findPreference returns null for a
        // missing key, and the call after it would throw.
        Preference ignoreCalls = (Preference) findPreference("ignore_calls");
        ignoreCalls.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The cast assumes a two-state preference such as a checkbox or switch, whose new
                // value is a Boolean.
                Boolean b = (Boolean) newValue;
                Preference ignoreCallsInBackground =
                    (Preference) findPreference("ignore_calls_in_background");
                // Turning ignore_calls on greys out ignore_calls_in_background, and turning it off
                // enables it again. This runs only on a change, not when the page first opens.
                ignoreCallsInBackground.setEnabled(!b);
                return true;
            }
        });

        Preference autoReplyMsg = (Preference) findPreference("ignored_call_auto_reply_msg");
        autoReplyMsg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String s = (String) newValue;
                // Any reply shorter than four characters is rejected; for example "OK!" (3) fails
                // and "Busy" (4) passes. Returning false discards the edit, so the stored value
                // stays as it was.
                if ((s == null) || (s.length() < 4)){
                    Util.showToastResId(activity, R.string.phrase_too_short);
                    return false;
                }

                return true;
            }
        });

    }

    /**
     * Adds right behavior to the "Incoming Message Handling" preference
     * page.
     */
    private void handleIncomingMessageHandling() {

        // Enable or disable the "Ignore When In Background" setting based on the "Read Automatically"
        // setting.


        Preference readAutomatically = (Preference) findPreference("read_automatically");
        readAutomatically.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PrefIntList pref = (PrefIntList) preference;
                // findIndexOfValue maps the chosen value back to its position in the entry values.
                Integer idx = pref.findIndexOfValue((String)newValue);
                // Only index 0 disables ignore_when_in_background. Any other index enables it,
                // including -1, which is returned for a value not in the list.
                if (idx == 0){
                    // They selected the first option
                    findPreference("ignore_when_in_background").setEnabled(false);
                } else {
                    findPreference("ignore_when_in_background").setEnabled(true);
                }
                return true;
            }
        });

        Preference autoReplyMsg = (Preference) findPreference("automatic_reply");
        autoReplyMsg.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String s = (String) newValue;
                // Same four-character minimum as the call auto-reply message.
                if ((s == null) || (s.length() < 4)){
                    Util.showToastResId(activity, R.string.phrase_too_short);
                    return false;
                }

                return true;
            }
        });
    }

    /**
     * Adds right behavior to the "Listening for Commands" preference
     * categories.
     */
    private void handleListeningForCommands(){

        Preference triggerPhrase = (Preference) findPreference("trigger_phrase");
        triggerPhrase.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String s = (String) newValue;
                // The length check runs before the Pocketsphinx test, which builds a whole
                // recognizer, so short phrases are rejected without that cost.
                if ((s == null) || (s.length() < 4)){
                    Util.showToastResId(activity, R.string.phrase_too_short);
                    return false;
                }

                // Verify that Pocketsphinx accepts it
                if (!testTriggerPhrase(s)){
                    Util.simpleDialog(activity, null, getString(R.string.trigger_phrase_dictionary_only));
                    return false;
                }

                return true;
            }
        });

        Preference triggerPhraseAlexa = (Preference) findPreference("trigger_phrase_alexa");
        triggerPhraseAlexa.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String s = (String) newValue;
                if ((s == null) || (s.length() < 4)){
                    Util.showToastResId(activity, R.string.phrase_too_short);
                    return false;
                }

                // It must contain "Alexa"

                if (!(s.toLowerCase().contains("alexa"))){
                    Util.showToastResId(activity, R.string.alexa_trigger_phrase_info);
                    return false;
                }

                // Verify that Pocketsphinx accepts it
                if (!testTriggerPhrase(s)){
                    Util.simpleDialog(activity, null, getString(R.string.trigger_phrase_dictionary_only));
                    return false;
                }

                return true;



            }
        });

        Preference triggerSensitivity = (Preference) findPreference("trigger_sensitivity");
        triggerSensitivity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The initial 0 is always overwritten by the parse or never read, because both
                // failure paths return.
                Integer i = 0;
                try {
                    i = Integer.parseInt((String)newValue);
                    // Accepts 0 to 100 inclusive: "50" passes, "101" and "-1" fail the range
                    // check, and "" or "abc" throw NumberFormatException. Both failures show the
                    // same toast.
                    if ((i < 0) || (i > 100)){
                        Util.showToastResId(activity, R.string.value_out_of_range);
                        return false;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }

                return true;



            }
        });

        Preference triggerSensitivityAlexa = (Preference) findPreference("trigger_sensitivity_alexa");
        triggerSensitivityAlexa.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Integer i = 0;
                try {
                    // Same 0 to 100 rule and the same failure handling as trigger_sensitivity,
                    // applied to the Alexa trigger.
                    i = Integer.parseInt((String)newValue);
                    if ((i < 0) || (i > 100)){
                        Util.showToastResId(activity, R.string.value_out_of_range);
                        return false;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }

                return true;



            }
        });
    }

    /**
     * Adds right behavior to the "Music Options" preference category.
     */
    private void handleMusicOptions(){

        // Find list of music players

        ArrayList<MusicPlayer> players = Util.findMusicPlayers(activity);
        // Two parallel arrays: index i holds both the display name and the package name of player
        // i, so the saved value is a package name. With no players found, the list has no choices.
        String[] playerNames = new String[players.size()];
        String[] playerPackageNames = new String[players.size()];
        for (int i=0; i<players.size(); ++i){
            playerNames[i] = players.get(i).name;
            playerPackageNames[i] = players.get(i).packageName;
        }
        PrefList pl = (PrefList) findPreference("default_music_player");
        pl.setEntries(playerNames);
        pl.setEntryValues(playerPackageNames);

    }

    /**
     * Adds right behavior to the "Speech Output" preference category.
     */
    private void handleSpeechOutput(){

        // Ensure that the speed and volume boost settings are within an acceptable range
        Preference voicePromptSpeed = (Preference) findPreference("tts_voice_prompt_speed");
        voicePromptSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The value is parsed as a float and must lie between 0.1 and 3 inclusive:
                    // "1.5" passes, "0.05" and "3.5" fail, and non-numbers such as "fast" throw
                    // and show the same toast.
                    Float speed = Float.parseFloat((String)newValue);
                    // The float is widened to double for comparison with 0.1. Since 0.1f is
                    // slightly larger than the double 0.1, an entry of exactly "0.1" passes.
                    if ((speed<0.1) || (speed>3)){
                        Util.showToastResId(activity, R.string.value_out_of_range);
                        return false;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }

                return true;
            }
        });

        Preference messageReadingSpeed = (Preference) findPreference("tts_message_reading_speed");
        messageReadingSpeed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Same 0.1 to 3 range and handling as the voice prompt speed.
                    Float speed = Float.parseFloat((String)newValue);
                    if ((speed<0.1) || (speed>3)){
                        Util.showToastResId(activity, R.string.value_out_of_range);
                        return false;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }


                return true;
            }
        });


        Preference tssVolumeBoost = (Preference) findPreference("tts_volume_boost");
        tssVolumeBoost.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The volume boost uses the same 0.1 to 3 range and the same toasts as the two
                    // speed settings.
                    Float speed = Float.parseFloat((String)newValue);
                    if ((speed<0.1) || (speed>3)){
                        Util.showToastResId(activity, R.string.value_out_of_range);
                        return false;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }


                return true;
            }
        });

    }

    /**
     * Adds right behavior to the "Advanced Speech Recognition" preference
     * page.
     */
    private void handleAdvancedSpeechRecognition() {

        Preference p = (Preference) findPreference("ps_vad_threshold");
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                try {
                    // Whole numbers from 0 to 40 inclusive are accepted: "40" passes, "41" fails,
                    // and "2.5" throws NumberFormatException.
                    Integer i = Integer.parseInt((String)newValue);
                    if ((i<0) || (i>40)){
                        Util.showToastResId(activity, R.string.value_out_of_range);
                        return false;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }


                return true;
            }
        });

        Preference p2 = (Preference) findPreference("use_bluetooth_for_speec_rec");
        p2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The cast assumes a two-state preference; the value is unboxed in the condition
                // below.
                Boolean newVal = (Boolean)newValue;
                Log.i(TAG, "New value for use of Bluetooth speech recognition: " + newVal);

                // Only switching the option on acts here, and only when the activity already holds
                // a speech recognizer. Switching it off just saves the value.
                if (newVal && (activity._speechRec != null)) {
                    // Start up Bluetooth speech recognition if needed.

                    activity._speechRec.setupBluetoothSpeechRec();

                }

                return true;
            }
        });

    }

    /**
     * Handles the creation and behavior of "Shutdown Options"
     * preferences
     */
    private void handleShutdownOptions(){

        // This switch and startup_on_movement share one location tracker. Either one being on
        // keeps tracking running.
        Preference p1 = (Preference) findPreference("shutdown_when_stopped");
        p1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean b = (Boolean) newValue;

                if (b){
                    // Make sure location tracking is on
                    Util.startLocationTracking(activity);
                } else {
                    // Turning this switch off stops tracking only when the stored
                    // startup_on_movement is false. For example, with startup_on_movement on,
                    // tracking keeps running.
                    if (!_prefs.getBoolean("startup_on_movement", false)){
                        // Make sure location tracking is off
                        Util.stopLocationTracking(activity);
                    }
                }

                return true;
            }
        });

        // Create the list of Bluetooth devices as a "Shutdown Bluetooth Device"
        PrefList pl = (PrefList) findPreference("shutdown_bluetooth_device");
        // Parallel lists of stored values and displayed labels. Index 0 is always an empty value
        // labelled "none", so the user can clear the choice.
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> entries = new ArrayList<String>();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter, or Bluetooth switched off, the list keeps only the "none" entry and is
        // disabled. A device saved earlier is not listed while Bluetooth is off.
        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            // Bluetooth isn't available or isn't enabled.

            values.add("");
            entries.add(getString(R.string.none));
            pl.setEnabled(false);

        } else {
            // We can use Bluetooth

            values.add("");
            entries.add(getString(R.string.none));

            // Get a list of paired devices.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice dev : pairedDevices) {
                // Each paired device is stored by its hardware address and shown by its name, so
                // two devices with the same name remain distinct values.
                values.add(dev.getAddress());
                entries.add(dev.getName());
            }

        }
        // The lists are copied into arrays of the exact size; entries and values stay
        // index-aligned because every add above is paired.
        pl.setEntries(entries.toArray(new String[entries.size()]));
        pl.setEntryValues(values.toArray(new String[values.size()]));

    }

    /**
     * Handles the creation and behavior of "Startup Options"
     * preferences
     */
    private void handleStartupOptions(){

        // Mirror of shutdown_when_stopped: both switches share location tracking, and each stops
        // it only if the other is off.
        Preference p1 = (Preference) findPreference("startup_on_movement");
        p1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Boolean b = (Boolean) newValue;

                if (b){
                    // Make sure location tracking is on
                    Util.startLocationTracking(activity);
                } else {
                    // Reads the stored value of the other switch; the new value of this one is not
                    // yet saved when the listener runs.
                    if (!_prefs.getBoolean("shutdown_when_stopped", false)){
                        // Make sure location tracking is off
                        Util.stopLocationTracking(activity);
                    }
                }

                return true;
            }
        });

        Preference p2 = (Preference) findPreference("startup_set_volume_level");
        p2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Accepts whole numbers 0 to 15 inclusive. An out-of-range number such as "16"
                    // is rejected with no toast, while a non-number such as "loud" shows the
                    // out-of-range toast.
                    Integer i = Integer.parseInt((String)newValue);
                    if ((i<0) || (i>15)){
                        return false;
                    } else {
                        return true;
                    }
                } catch (NumberFormatException e){
                    Util.showToastResId(activity, R.string.value_out_of_range);
                    return false;
                }
            }
        });

        // Create the list of Bluetooth devices as a "Bluetooth Startup Device"
        PrefList pl = (PrefList) findPreference("startup_bluetooth_device");
        // Same Bluetooth list as the shutdown page: an empty "none" entry first, then paired
        // devices by address and name, and the list disabled when Bluetooth is unavailable.
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<String> entries = new ArrayList<String>();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
            // Bluetooth isn't available or isn't enabled.

            values.add("");
            entries.add(getString(R.string.none));
            pl.setEnabled(false);

        } else {
            // We can use Bluetooth

            values.add("");
            entries.add(getString(R.string.none));

            // Get a list of paired devices.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice dev : pairedDevices) {
                values.add(dev.getAddress());
                entries.add(dev.getName());
            }

        }
        pl.setEntries(entries.toArray(new String[entries.size()]));
        pl.setEntryValues(values.toArray(new String[values.size()]));

    }

    /**
     * Handles the creation and behavior of "Miscellaneous Options"
     * preferences
     */
    private void handleMiscOptions(){

        // Put a list of navigation apps in the "Navigation App" picker.
        ArrayList<String> labels = new ArrayList<String>();
        // Package names parallel to the labels list; the chosen package name is the saved value.
        ArrayList<String> names = new ArrayList<String>();
        // Rebuilt on each call, so it only holds apps found while this page was created.
        _appToUriTemplate = new HashMap<String,String>();

        PackageManager packageManager = activity.getPackageManager();
        // Templates are queried in array order, which decides which template an app gets when it
        // can handle several.
        for ( String uriTemplate : NAV_URI_TEMPLATES ) {
            // Find all activities that can handle this URI.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(
                    new Intent (
                            android.content.Intent.ACTION_VIEW,
                            Uri.parse(uriTemplate)),
                    0);
            for ( ResolveInfo info : activities ){
                // Results with no activity or application info are skipped rather than
                // dereferenced.
                if ((info.activityInfo != null) && (info.activityInfo.applicationInfo != null)){
                   ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                    // Skips a package already recorded, whether from an earlier template or from
                    // another of its own activities. Each app therefore appears once, with the
                    // first template that matched it.
                    if (!_appToUriTemplate.containsKey(appInfo.packageName)){
                        labels.add(packageManager.getApplicationLabel(appInfo).toString());
                        names.add(appInfo.packageName);
                        _appToUriTemplate.put(appInfo.packageName, uriTemplate);
                    }
                }
            }
        }

        // Converted to arrays because the list preference takes arrays of entries and values.
        String[] labelArray = labels.toArray(new String[labels.size()]);
        String[] nameArray = names.toArray(new String[names.size()]);

        final PrefList navAppList = (PrefList) findPreference("navigation_app");
        navAppList.setEntries(labelArray);
        navAppList.setEntryValues(nameArray);
        navAppList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String selectedPackage = (String) newValue;
                Log.v(TAG, "onPreferenceChange() called. " + selectedPackage);
                // Saves the template of the chosen app alongside the choice itself. A package that
                // is not in the map yields null from get, and that null is what gets written.
                _prefs.edit().putString("navigation_uri_template", _appToUriTemplate.get(selectedPackage)).apply();
                return true;
            }
        });


        Preference p = (Preference) findPreference("split_screen_enabled");
        // Android 7.0 (API 24) is the lowest level where this option is offered; below it the
        // preference is removed from the page entirely.
        if (Build.VERSION.SDK_INT < 24){
            // Split screen is not supported. Hide this preference.
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(p);
        } else {
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The cast assumes a two-state preference; the new value is both recorded and
                    // used below.
                    Boolean b = (Boolean) newValue;

                    if (b) {
                        // Records a milestone for each change, on or off, before any dialog
                        // appears.
                        Util.recordMilestone(activity, "Split-Screen: Turn on", "Prefs", null, null, null);
                    } else {
                        Util.recordMilestone(activity, "Split-Screen: Turn off", "Prefs", null, null, null);
                    }

                    // If they just turned on split-screen, check to see if the user has turned on our accessibility
                    // service.
                    if (b && !(Util.isAccessibilityServiceEnabled(activity, UdmAccessibilityService.class))){
                        new AlertDialog.Builder(activity)
                                .setMessage(R.string.accessibility_service_needed)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Util.recordMilestone(activity, "Split-Screen: Open Accessibility", "Prefs", null, null, null);
                                        Util.showToastResId(activity, R.string.enable_and_press_back);
                                        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                        // Opens the system accessibility settings; the toast shown
                                        // just before tells the user to come back with the back
                                        // button.
                                        startActivity(intent);
                                    }
                                })
                                .show();
                    }

                    return true;
                }
            });
        }

    }

    /**
     * Handles the creation and behavior of "Twitter"
     * preferences
     */
    private void handleTwitterOptions(){

        // Clears the previous build so that rebuilding after login or logout does not stack a
        // second copy of the page. On the first call from onCreate, nothing has been loaded yet,
        // so the screen can be null.
        PreferenceScreen root = this.getPreferenceScreen();
        if ( root != null ) {
            root.removeAll();
        }

        addPreferencesFromResource(R.xml.pref_twitter);

        PreferenceScreen screen = getPreferenceScreen();

        // Defaults for the logged-out case; they change only when every session check below
        // passes.
        boolean isLoggedIn = false;
        String username = "";

        TwitterSession session = (TwitterSession) TwitterCore.getInstance().getSessionManager()
                .getActiveSession();

        if (session != null) {
            TwitterAuthToken authToken = session.getAuthToken();
            // A session counts as logged in only if its token, its secret and its user name all
            // pass Util.isValid.
            if ((authToken != null)
                    && Util.isValid(authToken.token)
                    && Util.isValid(authToken.secret)
                    && Util.isValid(session.getUserName())){
                isLoggedIn = true;
                username = session.getUserName();
            }
        }

        Preference statusPref = (Preference) findPreference("twitter_status");
        Preference loginPref = (Preference) findPreference("twitter_login");
        Preference logoutPref = (Preference) findPreference("twitter_logout");

        if ( isLoggedIn ) {
            // The "[account]" marker in the string resource is replaced with the user name.
            statusPref.setTitle(getString(R.string.logged_into_twitter).replace("[account]", username));
            // Only one of the login and logout preferences stays on the page. Listeners are still
            // attached to both below, but the removed one cannot be clicked.
            screen.removePreference(loginPref);
        } else {
            statusPref.setTitle(R.string.not_logged_into_twitter);
            screen.removePreference(logoutPref);
        }

        loginPref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initiate login in the same Activity.
                _twitterLoginButton  = new TwitterLoginButton(activity);
                _twitterLoginButton.setCallback(new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        Log.i(TAG, "Logged into twitter. User ID: " + result.data.getUserId() +
                                "; Username: " + result.data.getUserName());

                        // Add the new session to the client
                        CustomTwitterApiClient apiClient = CustomTwitterApiClient.create(result.data);
                        // Registers a custom API client for the new session before syncing
                        // followers.
                        TwitterCore.getInstance().addApiClient(result.data, apiClient);

                        // Download followers list
                        TwitterFollowersUtil.syncFollowers(activity.getApplicationContext());

                        // We know we are logged in now.
                        handleTwitterOptions();
                    }

                    @Override
                    public void failure(TwitterException e) {
                        // A failed login only logs the error; the page stays in its logged-out
                        // state.
                        Log.d(TAG, "Twitter login failed.", e);
                    }
                });

                Log.i(TAG, "Starting Twitter Login");
                // Sets a static one-time flag on SpeechRecognizerService before the login screen
                // opens.
                SpeechRecognizerService._disableButtonBarOneTime = true;
                // Clicking the button programmatically starts the SDK's login flow; its result
                // comes back through onActivityResult above.
                _twitterLoginButton.performClick();


                return true;
            }
        });

        logoutPref.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the session before rebuilding, so the rebuilt page finds no active
                // session and shows the logged-out state.
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                Util.showToastResId(activity, R.string.logged_out);

                // Stops any followers sync still running for the old account.
                TwitterFollowersUtil.abortSync();

                handleTwitterOptions();
                return true;
            }
        });

    }


    /**
     * Handles testing of whether or not Pocketsphinx accepts a potential trigger phrase in
     * its dictionary
     *
     * @param phrase the trigger phrase from the user
     * @return true if the phrase is accepted
     */
    private boolean testTriggerPhrase(String phrase){

        // Runs synchronously inside the change listener and builds a complete recognizer on each
        // call, so each trigger phrase test loads the model files again.
        try {
            // Get Pocketsphinx assets.
            Assets assets = new Assets(activity);
            // Model and dictionary files are read from the Pocketsphinx assets directory on
            // external storage.
            File assetDir = assets.getExternalDir();
            SpeechRecognizer speechRec =
                    SpeechRecognizerSetup.defaultSetup()
                            .setAcousticModel(new File(assetDir, "en-us-ptm"))    // Acoustic/phonetic files.
                            .setDictionary(new File(assetDir, "cmudict-en-us.dict"))
                            .setKeywordThreshold(1e-35f)
                            .setBoolean("-allphone_ci", true)
                            .getRecognizer();
            try {
                // Adding a keyphrase search throws a RuntimeException when the phrase cannot be
                // built from the dictionary, for example because a word is missing. The search
                // name is only used for this test.
                speechRec.addKeyphraseSearch("Test", phrase.toLowerCase());
            } finally {
                // The recognizer is shut down whether or not the phrase was accepted, so no
                // recognizer is left open after the test.
                speechRec.shutdown();
            }
            // If we made it to here, then Pocketsphinx is OK with this trigger phrase.
            return true;

        } catch (IOException e) {
            // A failure to set up the assets is logged as an error and treated as a rejected
            // phrase.
            Log.e(TAG, "IOException when creating SpeechRecognizer for testing.", e);
        } catch (RuntimeException e){
            // Any RuntimeException, including a rejected keyphrase, makes the method return false.
            Log.d(TAG, "Pocketsphinx did not accept trigger phrase: " + phrase);
        }

        return false;
    }



}
