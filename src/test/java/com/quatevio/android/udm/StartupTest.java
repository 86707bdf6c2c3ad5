package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Launch and routing, and the setup assistant. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final AndroidHost host;
    private final SharedPreferences prefs;

    public StartupTest() throws Exception {
        host = new AndroidHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private String front() {
        return host.front.get().getClass().getSimpleName();
    }

    @Test
    public void launchRoutesFirstRunToAssistantThenToMainScreen() throws Exception {
        host.grantAll();
        host.launch();
        assertEquals("AssistantWelcome", front());
        assertTrue(host.services.containsKey(ServerRegistration.class.getName()));
        assertNotNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        prefs.edit().putBoolean("has_setup_assistant_been_run", true).putLong("install_id", 7).putLong("device_id", 8).commit();
        host.launch();
        assertEquals("MainActivity", front());
        assertTrue(host.services.containsKey(SpeechRecognizerService.class.getName()));
        assertTrue(prefs.getLong("last_ping_time", 0) > 0);
    }

    @Test
    public void assistantWalksEachPermissionStepToMainScreen() throws Exception {
        host.launch();
        host.tap("Next");
        String pkg = host.app.getPackageName();
        Runnable[] allow = {
            () -> Settings.Secure.putString(host.app.getContentResolver(), "enabled_notification_listeners", pkg + "/.NotificationListenerService"),
            () -> Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, pkg + "/.UdmAccessibilityService"),
            () -> ShadowSettings.setCanDrawOverlays(true),
            () -> { try { host.grantAll(); } catch (Exception e) { throw new AssertionError(e); } }};
        for (int step = 0; step < 4; step++) {
            assertTrue(host.screen().contains("(" + (step + 1) + " of 4)"));
            host.tap("Enable permissions");
            host.comeBack(allow[step]);
        }
        assertEquals("AssistantAlexa", front());
        host.tap("Skip");
        host.tap("Next");
        host.tap("Next");
        host.tap("I agree");
        assertEquals("MainActivity", front());
        assertTrue(prefs.getBoolean("has_setup_assistant_been_run", false));
        assertFalse(prefs.getBoolean("is_alexa_enabled", false));
    }

    @Test
    public void amazonSignInAndCarStereoInAssistantLeadToAlexaScreen() throws Exception {
        host.grantAll();
        host.allowSpecialAccess();
        host.pairBluetoothDevice("Car stereo", "00:11:22:33:44:55");
        host.launch();
        host.tap("Next");
        host.tap("Next");
        host.tap("Sign in to Amazon");
        assertEquals("AssistantMusic", front());
        assertTrue(prefs.getBoolean("is_alexa_enabled", false));
        host.tap("Next");
        host.tap("Car stereo");
        host.tap("Next");
        assertEquals("00:11:22:33:44:55", prefs.getString("startup_bluetooth_device", ""));
        assertEquals("00:11:22:33:44:55", prefs.getString("shutdown_bluetooth_device", ""));
        host.tap("I agree");
        assertEquals("AlexaActivity", front());
    }

    @Test
    public void refusedPermissionKeepsTheAssistantAsking() throws Exception {
        host.allowSpecialAccess();
        host.launch();
        host.tap("Next");
        host.tap("Enable permissions");
        host.comeBack(() -> { });
        assertEquals("AssistantPermissions", front());
        assertTrue(host.screen().contains("(4 of 4)"));
    }

    @Test
    public void nonLauncherStartDuringCallJustFinishes() throws Exception {
        host.grantAll();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        IncomingCallHandler._isRunning = true;
        try {
            host.start(new Intent(host.app, StartupActivity.class).putExtra("not_from_launcher", true));
        } finally {
            IncomingCallHandler._isRunning = false;
        }
        assertEquals("StartupActivity", front());
        assertTrue(host.front.get().isFinishing());
    }
}
