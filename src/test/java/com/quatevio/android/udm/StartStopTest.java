package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import server.Backend;

/** Automatic start and stop, floating buttons and split screen. */
@RunWith(RobolectricTestRunner.class)
public class StartStopTest {
    private static final String CAR = "00:11:22:33:44:55", PHONE = "66:77:88:99:AA:BB";
    private final AndroidHost host = new AndroidHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    public StartStopTest() throws Exception {
        host.grantAll();
        host.useAndroidRecognizer();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
    }

    private void acl(String action, String address) {
        host.broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
    }

    private boolean started(Class<?> service, String data) {
        return host.startedServices.stream().anyMatch(i -> i.getComponent().getClassName().equals(service.getName())
                && (data == null || data.equals(i.getDataString())));
    }

    private boolean shutDown() {
        return shadowOf(host.services.get(SpeechRecognizerService.class.getName()).get()).isStoppedBySelf();
    }

    @Test
    public void carBluetoothStartsAndOnlyItsDisconnectShutsDown() {
        prefs.edit().putString("startup_bluetooth_device", CAR).putString("shutdown_bluetooth_device", CAR).commit();
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, PHONE);
        assertNull(host.front);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertEquals(MainActivity.class, host.front.get().getClass());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, PHONE);
        BluetoothReceiver._bypassShutdownOnDisconnect = true;
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertFalse(shutDown());
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertTrue(shutDown());
    }

    @Test
    public void bootCleansUpAlertsAndStartsTheListener() {
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(started(BackgroundService.class, "ultimatedrivingmode://alerts/cleanup"));
        assertTrue(started(NotificationListenerService.class, null));
    }

    @Test
    public void headsetButtonOpensCommandListening() {
        host.launch();
        host.front.pause().stop();
        Intent button = new Intent(Intent.ACTION_VOICE_COMMAND);
        host.start(button.setComponent(button.resolveActivity(host.app.getPackageManager())));
        host.say("exit");
        assertTrue(shutDown());
    }

    @Test
    public void installReferrerIsStoredAndPosted() throws Exception {
        Backend.start();
        prefs.edit().putLong("device_id", 8).commit();
        host.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        assertEquals("utm_source=friend", prefs.getString("referrer_data", null));
        host.runJobs(() -> !Backend.posted("update_referrer.plp").isEmpty());
        assertEquals("8", Backend.posted("update_referrer.plp").get(0).get("device_id"));
        assertEquals("utm_source=friend", Backend.posted("update_referrer.plp").get(0).get("referrer_data"));
    }

    /** The main screen goes to the background; returns the floating buttons' view once their service is up, or null. */
    private View toBackground() {
        assertEquals(MainActivity.class, host.launch().getClass());
        host.front.pause().stop();
        host.settleUntil(() -> host.services.containsKey(FloatingButtonService.class.getName()));
        return host.services.containsKey(FloatingButtonService.class.getName())
                ? ReflectionHelpers.getField(host.services.get(FloatingButtonService.class.getName()).get(), "buttonsView") : null;
    }

    private void touch(View button, int... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        host.settle();
    }

    @Test
    public void floatingButtonsComeUpMoveAndOpenCommandListening() {
        View buttons = toBackground();
        touch(buttons.findViewById(R.id.floating_buttons_open_close), 10, 10, 110, 60, 110, 60);
        assertEquals(100, prefs.getInt("floating_button_x_portrait", -1));
        host.front = null;
        touch(buttons.findViewById(R.id.floating_buttons_voice_comm), 10, 10, 10, 10);
        assertEquals(MainActivity.class, host.front.get().getClass());
        host.say("exit");
        assertTrue(shutDown());
    }

    @Test
    public void floatingButtonsStayOffAfterTheTrial() {
        prefs.edit().putLong("install_id", 7).putLong("device_id", 8).putLong("install_date", System.currentTimeMillis() - 15 * 86400000L).commit();
        assertNull(toBackground());
    }

    @Test
    public void splitScreenPrefTogglesSplitScreenThroughTheAccessibilityService() throws Exception {
        host.allowSpecialAccess();
        AccessibilityService access = host.connectAccessibilityService();
        prefs.edit().putBoolean("split_screen_enabled", false).commit();
        host.launch();
        assertTrue(shadowOf(access).getGlobalActionsPerformed().isEmpty());
        prefs.edit().putBoolean("split_screen_enabled", true).commit();
        host.front.pause().stop();
        host.launch();
        assertEquals(AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN, (int) shadowOf(access).getGlobalActionsPerformed().get(0));
    }

    /** Play services is there; the user turns on "Start when driving begins" in the settings; returns the speech service. */
    private android.app.Service track() throws Exception {
        host.playServices();
        host.launch();
        shadowOf(host.front.get()).clickMenuItem(R.id.menu_main_settings);
        host.settle();
        host.tap("Starting up");
        host.tap("Start when driving begins");
        assertEquals(1, host.activityUpdates.size());
        for (int type : new int[] {DetectedActivity.STILL, DetectedActivity.IN_VEHICLE, DetectedActivity.STILL, DetectedActivity.STILL}) {
            host.detectActivity(type, 90);
        }
        return host.services.get(SpeechRecognizerService.class.getName()).get();
    }

    @Test
    public void stoppedLongEnoughShutsDownAndDrivingStartsTheApp() throws Exception {
        prefs.edit().putBoolean("shutdown_when_stopped", true).putInt("shutdown_stop_minutes", 0).commit();
        assertTrue(shadowOf(track()).isStoppedBySelf());
        host.destroyStopped();
        assertFalse(Util.isSpeechRecognizerRunning(host.app));
        host.detectActivity(DetectedActivity.IN_VEHICLE, 69);
        assertFalse(Util.isSpeechRecognizerRunning(host.app));
        host.detectActivity(DetectedActivity.IN_VEHICLE, 70);
        assertTrue(Util.isSpeechRecognizerRunning(host.app));
        assertEquals(MainActivity.class, host.front.get().getClass());
    }

    @Test
    public void shortStopOrShutdownOffKeepsTheAppRunning() throws Exception {
        prefs.edit().putBoolean("shutdown_when_stopped", true).commit();
        assertFalse(shadowOf(track()).isStoppedBySelf());
        prefs.edit().putBoolean("shutdown_when_stopped", false).putInt("shutdown_stop_minutes", 0).commit();
        host.detectActivity(DetectedActivity.IN_VEHICLE, 90);
        host.detectActivity(DetectedActivity.STILL, 90);
        host.detectActivity(DetectedActivity.STILL, 90);
        assertFalse(shutDown());
    }
}
