package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.amazon.identity.auth.device.endpoint.TokenVendor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import server.AlexaServer;

@RunWith(RobolectricTestRunner.class)
public class AlexaTest {
    static final String ALERTS = "ultimatedrivingmode://alerts/";
    AndroidHost host;

    @Before
    public void setUp() throws Exception {
        AlexaServer.start();
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        host.voiceAtMicrophone(500);
        host.mediaPlays(200);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true)
                .putBoolean("is_alexa_enabled", true).commit();
        new TokenVendor().storeToken(host.app, "Atza|t", new String[]{"alexa:all"});
        Util.init(host.app); // a new app in the same JVM: the tables that AddOns made once are made again
        AddOns.createDatabaseTables();
        host.launch();
        until(() -> AlexaServer.eventNames().contains("SynchronizeState"));
    }

    @After
    public void tearDown() {
        host.end();
    }

    void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.settle();
            Thread.sleep(100);
        }
        assertTrue(AlexaServer.eventNames().toString(), done.getAsBoolean());
    }

    MainActivity alexa() {
        return (MainActivity) host.front.get();
    }

    @Test
    public void request() throws Exception {
        host.touch("Alexa");
        until(() -> AlexaServer.eventNames().contains("SpeechFinished"));
        String recognize = AlexaServer.events.get(AlexaServer.eventNames().indexOf("Recognize"));
        assertTrue(recognize, recognize.endsWith("|48000") && recognize.contains("PRESS_AND_HOLD"));
        assertTrue(AlexaServer.eventNames().indexOf("SpeechStarted") > AlexaServer.eventNames().indexOf("Recognize"));
        until(() -> alexa()._isListeningForTrigger);
    }

    /** Back stops Alexa's answer; speech that still arrives for it is dropped, and the trigger is listened for again. */
    @Test
    public void speechAfterAStopIsDroppedAndTheTriggerHeardAgain() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> // the answer plays on, the beep doesn't
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(source.toString().contains("alexa_audio") ? 60000 : 200, 0));
        host.touch("Alexa");
        until(() -> AlexaServer.eventNames().contains("SpeechStarted"));
        host.front.get().onBackPressed();
        host.settle();
        AlexaServer.push("SpeechSynthesizer", "Speak", "{\"url\":\"https://avs-alexa-na.amazon.com/late.mp3\",\"format\":\"AUDIO_MPEG\",\"token\":\"late\"}");
        until(() -> !alexa()._isListeningForTrigger);
        until(() -> alexa()._isListeningForTrigger);
    }

    @Test
    public void alert() throws Exception {
        String token = setAlert("TIMER");
        assertEquals(1, host.alarms(ALERTS).size());
        host.fireAlarm(ALERTS);
        until(() -> AlexaServer.eventNames().contains("AlertStarted"));
        host.tapNotification(alertNotification(), R.id.notif_close_icon);
        until(() -> AlexaServer.eventNames().contains("AlertStopped"));
        assertTrue(AlexaServer.events.get(AlexaServer.eventNames().indexOf("AlertStopped")).contains(token));
        assertNull(alertNotification());

        String late = setAlert("TIMER"); // goes off after the app has exited
        host.app.startService(new Intent(host.app, SpeechRecognizerService.class).setAction(Intent.ACTION_SHUTDOWN));
        host.settle();
        host.destroyStopped();
        host.fireAlarm(ALERTS);
        until(() -> alertNotification() != null && AlexaServer.events.stream().anyMatch(e -> e.startsWith("AlertStarted") && e.contains(late)));
    }

    /** Two alerts go off together while the app is closed: each one's own AlertStarted reaches Alexa. */
    @Test
    public void twoAlertsGoingOffTogetherWhileClosed() throws Exception {
        String first = setAlert("TIMER"), second = setAlert("TIMER");
        host.app.startService(new Intent(host.app, SpeechRecognizerService.class).setAction(Intent.ACTION_SHUTDOWN));
        host.settle();
        host.destroyStopped();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : host.alarms(ALERTS))
            shadowOf(host.app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        until(() -> java.util.stream.Stream.of(first, second).allMatch(token ->
                AlexaServer.events.stream().anyMatch(e -> e.startsWith("AlertStarted") && e.contains(token))));
    }

    @Test
    public void expectSpeechBootAndDeleteAlert() throws Exception {
        AlexaServer.nextAnswer.add(new String[]{"SpeechRecognizer", "ExpectSpeech", "{\"timeoutInMilliseconds\":8000}"});
        host.touch("Alexa");
        until(() -> AlexaServer.eventNames().lastIndexOf("Recognize") > AlexaServer.eventNames().indexOf("Recognize"));
        String second = AlexaServer.events.get(AlexaServer.eventNames().lastIndexOf("Recognize"));
        assertTrue(second, second.contains("\"dialogRequestId\":\"1\"") && !second.contains("PRESS_AND_HOLD"));

        String token = setAlert("REMINDER");
        host.app.getSystemService(AlarmManager.class).cancel(host.alarms(ALERTS).get(0).operation); // a reboot drops alarms
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, BootupHandler.class));
        until(() -> host.alarms(ALERTS).size() == 1);
        AlexaServer.push("Alerts", "DeleteAlert", "{\"token\":\"" + token + "\"}");
        until(() -> AlexaServer.eventNames().contains("DeleteAlertSucceeded"));
        assertTrue(host.alarms(ALERTS).isEmpty());
        assertEquals(0, Util.db().query("alexa_alerts", null, "token=?", new String[]{token}, null, null, null).getCount());
    }

    @Test
    public void signOutInSettings() throws Exception {
        host.start(new Intent(host.app, PrefsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AlexaOptions.class.getName()));
        host.tap("Sign out");
        until(() -> !PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("is_alexa_enabled", true));
        assertNull(new TokenVendor().getAccessToken(host.app, new String[]{"alexa:all"}));
        assertTrue(host.launch() instanceof MainActivity && !(host.front.get() instanceof AlexaActivity));
    }

    @Test
    public void streamIndicatorAndVolume() throws Exception {
        AlexaServer.push("AudioPlayer", "Play", "{\"playBehavior\":\"REPLACE_ALL\",\"audioItem\":{\"audioItemId\":\"a1\",\"stream\":"
                + "{\"url\":\"https://avs-alexa-na.amazon.com/song.wav\",\"offsetInMilliseconds\":0,\"token\":\"s1\"}}}");
        until(() -> AlexaServer.eventNames().contains("PlaybackFinished"));
        assertTrue(AlexaServer.eventNames().indexOf("PlaybackStarted") < AlexaServer.eventNames().indexOf("PlaybackFinished"));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        AlexaServer.push("Notifications", "SetIndicator", "{\"persistVisualIndicator\":true,\"playAudioIndicator\":false}");
        until(() -> shadowOf(notifications).getNotification(AlexaUtils.NOTIFICATION_ID) != null);
        AlexaServer.push("Notifications", "ClearIndicator", "{}");
        AlexaServer.push("Speaker", "SetVolume", "{\"volume\":50}");
        until(() -> AlexaServer.eventNames().contains("VolumeChanged"));
        assertNull(shadowOf(notifications).getNotification(AlexaUtils.NOTIFICATION_ID));
    }

    Notification alertNotification() {
        for (Notification n : shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (n.getChannelId().equals("alexa_events")) return n;
        return null;
    }

    String setAlert(String type) throws Exception {
        String token = "alert-" + type + System.nanoTime();
        String when = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(System.currentTimeMillis() + 60000);
        AlexaServer.push("Alerts", "SetAlert", "{\"token\":\"" + token + "\",\"type\":\"" + type + "\",\"scheduledTime\":\"" + when + "\"}");
        until(() -> AlexaServer.events.stream().anyMatch(e -> e.startsWith("SetAlertSucceeded") && e.contains(token)));
        return token;
    }
}
