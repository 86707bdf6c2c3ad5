package com.quatevio.android.udm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import server.Backend;

/** Server check-ins and help, feedback and logs, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private AndroidHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        host = new AndroidHost();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private static List<Map<String, String>> posted(String endpoint, String field, String value) {
        return Backend.posted(endpoint).stream().filter(p -> value.equals(p.get(field))).collect(Collectors.toList());
    }

    @Test
    public void firstLaunchRegistersLaterLaunchesPing() throws Exception {
        host.launch();
        host.runJobs(() -> prefs.getBoolean("Milestone - Server Registration", false));
        long installId = prefs.getLong("install_id", 0);
        assertTrue(installId > 0 && prefs.getLong("device_id", 0) > 0 && prefs.getLong("install_date", 1) % 1000 == 0);
        host.launch();
        host.runJobs(() -> posted("get_recognizers.plp", "device_id", "" + prefs.getLong("device_id", 0)).size() == 2);
        assertEquals("" + installId, posted("get_recognizers.plp", "device_id", "" + prefs.getLong("device_id", 0)).get(1).get("install_id"));
        assertEquals(1, Backend.posted("register_device.plp").size());
        Thread.sleep(1000); // sessions under a second are not reported
        host.app.startService(new Intent(host.app, SpeechRecognizerService.class).setAction(Intent.ACTION_SHUTDOWN));
        host.runJobs(() -> !Backend.posted("record_session.plp").isEmpty());
        assertEquals("" + installId, Backend.posted("record_session.plp").get(0).get("install_id"));
        assertEquals("" + prefs.getLong("startup_time", 0) / 1000, Backend.posted("record_session.plp").get(0).get("timestamp"));
    }

    @Test
    public void helpUploadsTheLogAndShowsItsFileNumber() throws Exception {
        openHelp();
        host.tap("Upload log");
        host.tap("Upload log");
        host.runJobs(() -> host.screen().contains("File number"));
        List<Map<String, String>> logs = Backend.posted("handle_log.plp");
        assertTrue(host.screen().contains("File number: " + logs.size()));
        assertTrue(logs.get(logs.size() - 1).get("log").contains("Starting log file upload."));
    }

    @Test
    public void codesAreRefusedErrorsReportedWithinTheDailyLimitMilestonesRecordedOnce() throws Exception {
        Activity help = openHelp();
        for (int i = 0; i < 16; i++) Log.e("Rule", "error " + i);
        AlertDialog prompt = host.enterCode(help, "free add-ons");
        host.runJobs(() -> !Backend.posted("process_code.plp").isEmpty());
        host.settle();
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < 2; i++) {
            host.enterCode(help, "feedback");
            host.start(shadowOf(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(Feedback.NOTIF_ID).contentIntent).getSavedIntent());
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.feedback_dialog_right).performClick();
            host.runJobs(() -> !posted("record_milestone.plp", "name", "Feedback: 1 Response Positive").isEmpty());
        }
        host.runJobs(() -> Backend.posted("handle_error.plp").size() >= 15);
        assertEquals(1, Backend.posted("process_code.plp").size());
        assertEquals(15, Backend.posted("handle_error.plp").size());
        assertEquals("1", posted("handle_error.plp", "tag", "Rule").get(0).get("is_error"));
        assertEquals(1, posted("record_milestone.plp", "name", "Feedback: 1 Start Activity").size());
        assertEquals(1, posted("record_milestone.plp", "name", "Feedback: 1 Response Positive").size());
    }

    private Activity openHelp() throws Exception {
        host.grantAll();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
        host.launch();
        shadowOf(host.front.get()).clickMenuItem(R.id.menu_main_help);
        return host.settle();
    }
}
