package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


/** Settings: options menu → headers → sections; validators; changes that take effect. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // every header row on the screen
public class SettingsTest {
    private final AndroidHost host;
    private final SharedPreferences prefs;

    public SettingsTest() throws Exception {
        host = new AndroidHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.grantAll();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
    }

    private void open(String section) {
        host.launch();
        shadowOf(host.front.get()).clickMenuItem(R.id.menu_main_settings);
        host.settle();
        if (section != null) host.tap(section);
    }

    /** The user taps the setting, types the text into its dialog and taps OK. */
    private void enter(String setting, String text) {
        host.tap(setting);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText(text);
        host.tap("OK");
    }

    private String lastTracking() {
        for (int i = host.startedServices.size() - 1; ; i--) {
            Intent intent = host.startedServices.get(i);
            if (intent.getComponent().getClassName().equals(ActivityRecognizer.class.getName())) return intent.getAction();
        }
    }

    @Test
    public void sectionShowsAndKeepsAChangedValue() {
        open("Listening for commands");
        assertTrue(host.screen().contains("Trigger phrase sensitivity (0 to 100)\n  50"));
        enter("Trigger phrase for voice commands", "hello there car");
        assertEquals("hello there car", prefs.getString("trigger_phrase", null));
        assertTrue(host.screen().contains("Trigger phrase for voice commands\n  hello there car"));
    }

    @Test
    public void headersLeaveOutAlexaAndTwitterAfterTheTrial() {
        open(null);
        assertTrue(host.screen().contains("Twitter"));
        prefs.edit().putLong("install_id", 7).putLong("device_id", 8).putLong("install_date", System.currentTimeMillis() - 15 * 86400000L).commit();
        open(null);
        String headers = host.screen();
        assertTrue(headers.contains("Developer options") && !headers.contains("Twitter") && !headers.contains("Alexa"));
    }

    @Test
    public void validatorsRefuseBadInputAndAcceptGood() {
        open("Listening for commands");
        enter("Trigger phrase for voice commands", "car");
        enter("Trigger phrase for Alexa", "hello car");
        enter("Trigger phrase sensitivity (0 to 100)", "101");
        enter("Alexa trigger phrase sensitivity (0 to 100)", "-1");
        assertEquals("[false, false, 50, 50]", "[" + prefs.contains("trigger_phrase") + ", " + prefs.contains("trigger_phrase_alexa") + ", "
                + prefs.getInt("trigger_sensitivity", 0) + ", " + prefs.getInt("trigger_sensitivity_alexa", 0) + "]");
        enter("Trigger phrase for Alexa", "alexa please");
        enter("Trigger phrase sensitivity (0 to 100)", "100");
        assertEquals("alexa please", prefs.getString("trigger_phrase_alexa", null));
        assertEquals(100, prefs.getInt("trigger_sensitivity", 0));
        enter("Trigger phrase for voice commands", "xqzv blorpt");
        assertEquals(host.app.getString(R.string.trigger_phrase_dictionary_only), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.contains("trigger_phrase"));
    }

    @Test
    public void minutesWithoutAValidatorRefuseAnEmptyEntry() {
        open("Shutting down");
        enter("Minutes stopped before shutting down", "15");
        enter("Minutes stopped before shutting down", "");
        assertEquals(15, prefs.getInt("shutdown_stop_minutes", 0));
    }

    @Test
    public void startupSectionTracksDrivingAndPicksThePairedDevice() {
        host.pairBluetoothDevice("Car stereo", "00:11:22:33:44:55");
        open("Starting up");
        host.tap("Start when driving begins");
        assertEquals(ActivityRecognizer.ACTION_START_TRACKING, lastTracking());
        host.tap("Start when driving begins");
        assertEquals(ActivityRecognizer.ACTION_STOP_TRACKING, lastTracking());
        host.tap("Start when this Bluetooth device connects");
        host.tap("Car stereo");
        assertEquals("00:11:22:33:44:55", prefs.getString("startup_bluetooth_device", null));
    }

    @Test
    public void navigationAppChoiceSavesItsUriTemplate() {
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "com.example.maps.Navigate";
        maps.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        maps.activityInfo.applicationInfo.packageName = "com.example.maps";
        maps.activityInfo.applicationInfo.nonLocalizedLabel = "Maps";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=_query_")), maps);
        open("Miscellaneous");
        host.tap("Navigation app");
        host.tap("Maps");
        assertEquals("com.example.maps", prefs.getString("navigation_app", null));
        assertEquals("google.navigation:q=_query_", prefs.getString("navigation_uri_template", null));
    }

    @Test
    public void twitterSignsInAndOut() {
        open("Twitter");
        host.tap("Sign in to Twitter");
        assertTrue(host.screen().contains("Sign out of Twitter"));
        host.tap("Sign out of Twitter");
        assertTrue(host.screen().contains("Sign in to Twitter"));
    }
}
