package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


/** J10: Facebook Messenger, WhatsApp and Hangouts notifications read aloud and answered by voice. */
@RunWith(RobolectricTestRunner.class)
public class MessagingAppsTest {
    private static final String FB = "com.facebook.orca", WA = "com.whatsapp", HO = "com.google.android.talk";
    private final AndroidHost host = new AndroidHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    public MessagingAppsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        // A new app process: the statics that outlive a Robolectric test start over.
        ReflectionHelpers.setStaticField(AddOns.class, "_tablesCreated", false);
        ReflectionHelpers.setStaticField(UserInteractionSemaphore.class, "semaphore", null);
        ReflectionHelpers.setStaticField(SpeechRecognizerInterface.class, "connectionSemaphore", null);
        for (Class<?> list : new Class<?>[] {FacebookMessageList.class, WhatsAppMessageList.class, HangoutsMessageList.class}) {
            ReflectionHelpers.setStaticField(list, "messages", null);
            ReflectionHelpers.setStaticField(list, "contactsByName", null);
        }
        host.grantAll();
        host.useAndroidRecognizer();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
    }

    /** The messaging app posts a notification whose action carries these remote inputs (key, label, ...). */
    private void post(String pkg, String title, CharSequence text, String action, String... inputs) {
        NotificationCompat.Action.Builder reply = new NotificationCompat.Action.Builder(0, action,
                PendingIntent.getBroadcast(host.app, 0, new Intent("reply." + pkg), PendingIntent.FLAG_MUTABLE));
        for (int i = 0; i < inputs.length; i += 2) reply.addRemoteInput(new RemoteInput.Builder(inputs[i]).setLabel(inputs[i + 1]).build());
        Notification n = new NotificationCompat.Builder(host.app, "c").setSmallIcon(1).setContentTitle(title)
                .setContentText(text).addAction(reply.build()).build();
        ((NotificationListenerService) host.service(new Intent(host.app, NotificationListenerService.class)))
                .onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0));
        host.settle();
    }

    /** The last reply that reached the app through its notification's remote input, as key=text. */
    private String reply(String pkg) {
        String found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            Bundle b = RemoteInput.getResultsFromIntent(i);
            if (i.getAction().equals("reply." + pkg) && b != null) {
                for (String key : b.keySet()) found = key + "=" + b.get(key);
            }
        }
        return found;
    }

    private void readAndReply(String pkg, String app, String key) {
        host.launch();
        post(pkg, "Bob", "see you at five", "Reply", key, "Reply");
        host.settleUntil(() -> host.front.get() instanceof MessageReceiver);
        assertTrue(host.screen(), host.spoken().contains("New " + app + " message from Bob."));
        assertTrue(host.spoken().contains("see you at five"));
        host.say("reply");
        assertTrue(host.spoken().contains("Please say your message to Bob."));
        host.say("on my way");
        host.say("send");
        assertEquals(key + "=On my way. (Sent while driving)", reply(pkg));
    }

    @Test
    public void facebookMessageIsReadAndAnswered() {
        readAndReply(FB, "Facebook", "voice_reply");
    }

    @Test
    public void whatsAppMessageIsReadAndAnswered() {
        readAndReply(WA, "WhatsApp", "direct_reply_input");
    }

    @Test
    public void hangoutsMessageIsReadAndAnswered() {
        readAndReply(HO, "Hangouts", "android.intent.extra.TEXT");
    }
}
