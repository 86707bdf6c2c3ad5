package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Facebook Messenger, WhatsApp and Hangouts notifications read aloud and answered by voice. */
@RunWith(RobolectricTestRunner.class)
public class MessagingAppsTest {
    private static final String FB = "com.facebook.orca", WA = "com.whatsapp", HO = "com.google.android.talk";
    private final AndroidHost host = new AndroidHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    public MessagingAppsTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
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
                .addAction(reply.build()).build();
        n.extras.putCharSequence(Notification.EXTRA_TEXT, text); // as it arrives from another process
        host.postNotification(pkg, n);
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

    /** A reply action without a reply input, or null text lines, is passed over and the next message still read. */
    @Test
    public void unusableNotificationsArePassedOver() {
        post(FB, "Ann", "hi", "Reply", "a", "Message", "b", "Attach");
        Notification n = new NotificationCompat.Builder(host.app, "c").setSmallIcon(1).setContentTitle("Ann").build();
        n.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, null);
        host.postNotification(FB, n);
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

    @Test
    public void newMessageToContactByName() {
        prefs.edit().putInt("read_automatically", 0).commit();
        host.launch();
        String[][] apps = {{FB, "facebook"}, {WA, "whatsapp"}, {HO, "hangouts"}};
        for (String[] app : apps) {
            post(app[0], "Bob Lee", "hi", "Reply", "k", "Reply");
            host.tap("Voice Command");
            host.say("send a " + app[1] + " message to bob");
            assertTrue(host.screen(), host.spoken().contains("Please say your message to Bob Lee."));
            host.say("hello");
            host.say("send");
            assertEquals("k=Hello. (Sent while driving)", reply(app[0]));
        }
    }

    @Test
    public void reviewerStepsThroughStoredMessages() {
        prefs.edit().putInt("read_automatically", 0).commit();
        host.launch();
        for (String[] app : new String[][] {{FB, "facebook"}, {WA, "whatsapp"}, {HO, "hangouts"}}) {
            post(app[0], "Ann", "first", "Reply", "k", "Reply");
            post(app[0], "Bob", "second", "Reply", "k", "Reply");
            host.tap("Voice Command");
            int heard = host.spoken().size();
            host.say("read my " + app[1] + " messages");
            assertTrue(host.spoken().subList(heard, host.spoken().size()).toString(),
                    host.spoken().get(heard).startsWith("Most recent ") && host.spoken().get(heard + 1).equals("second"));
            heard = host.spoken().size();
            host.say("previous");
            assertTrue(host.spoken().subList(heard, host.spoken().size()).toString(),
                    host.spoken().get(heard).startsWith("Previous message, from Ann") && host.spoken().get(heard + 1).equals("first"));
            host.say("cancel");
        }
    }

    @Test
    public void addOnGatesAfterTheTrial() {
        prefs.edit().putBoolean("send_automatic_reply", true).putString("automatic_reply", "Driving")
                .putInt("read_automatically", 0).commit();
        host.launch();
        prefs.edit().putLong("install_date", System.currentTimeMillis() - 15 * 86400000L).commit();
        for (String[] app : new String[][] {{FB, "facebook"}, {WA, "whatsapp"}, {HO, "hangouts"}}) {
            post(app[0], "Bob", "one", "Reply", "k", "Reply");
            assertNull(reply(app[0]));
            AddOns.recordPurchaseInDb("com.quatevio.android.udm.addons." + app[1]); // bought through billing
            post(app[0], "Bob", "two", "Reply", "k", "Reply");
            assertEquals("k=Driving", reply(app[0]));
        }
    }

    /** Who sent a message, to which group, and which stored conversation a spoken name finds. */
    @Test
    public void messageListsMatchSenderGroupAndNames() {
        post(WA, "Family", "Ann: see you: 5pm", "Reply to Family", "a", "Message");
        post(WA, "Bob", "10:30 meeting", "Reply", "b", "Reply");
        post(WA, "Carl, Dora", "Carl: hi", "Reply", "c", "Reply");
        WhatsAppMessageList.MessageInfo m = WhatsAppMessageList.getMessage(0);
        assertEquals("Ann/Family/see you: 5pm", m.senderName + "/" + m.receiverName + "/" + m.text);
        assertEquals("Bob/null/10:30 meeting", WhatsAppMessageList.getMessage(1).senderName + "/"
                + WhatsAppMessageList.getMessage(1).receiverName + "/" + WhatsAppMessageList.getMessage(1).text);
        assertEquals("Family", WhatsAppMessageList.findContact("Ann").name);
        assertTrue(WhatsAppMessageList.findContact("Ann").matchedBySecondaryContact);
        assertEquals("Bob", WhatsAppMessageList.findContact("bob smith").name);
        assertEquals("c", WhatsAppMessageList.findGroupContact(new String[] {"dora", "Carl"}).resultKey);
        assertNull(WhatsAppMessageList.findGroupContact(new String[] {"dora"}));

        post(FB, "Trip", "Ann Lee: hi there", "Reply", "voice_reply", "Reply");
        FacebookMessageList.MessageInfo f = FacebookMessageList.getMessage(0);
        assertEquals("Ann Lee/Trip/hi there", f.senderName + "/" + f.receiverName + "/" + f.text);
        assertEquals("Trip", FacebookMessageList.findContact("trip to rome").name);

        android.text.SpannableString bold = new android.text.SpannableString("Ann hi there");
        bold.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, 3, 0);
        post(HO, "Trip", bold, "Reply", "r", "Reply");
        // An action picked for its text input keeps that input when it has others too.
        post(HO, "Eve", "hello", "Respond", "android.intent.extra.TEXT", "Message", "x", "Attach");
        HangoutsMessageList.MessageInfo h = HangoutsMessageList.getMessage(0);
        assertEquals("Ann/Trip/hi there", h.senderName + "/" + h.receiverName + "/" + h.text);
        assertEquals("android.intent.extra.TEXT", HangoutsMessageList.findContact("eve").resultKey);
    }
}
