package com.quatevio.android.udm;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** Voice dialling and incoming calls, with the contact-matching and call-handling rules. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private AndroidHost host;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).commit();
        audio = host.app.getSystemService(AudioManager.class);
        host.contact("Bob Jones", Phone.TYPE_MOBILE, "+1 202 555 0111");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String lastSpoken() {
        List<String> spoken = host.spoken();
        return spoken.isEmpty() ? null : spoken.get(spoken.size() - 1);
    }

    private String lastCall() {
        Intent call = host.otherIntents.get(host.otherIntents.size() - 1);
        return call.getAction().equals(Intent.ACTION_CALL) ? call.getDataString() : null;
    }

    private void dial(String name) {
        host.launch();
        host.tap("Voice Command");
        host.say("call " + name);
    }

    private void ring(String number) {
        AndroidHost.phone(CALL_STATE_RINGING, number);
        host.settle();
    }

    private ShadowSmsManager.TextMultipartParams sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void voiceDialling() {
        dial("Bob");
        assertEquals("Call Bob Jones? Say yes or no.", lastSpoken());
        host.say("yes");
        assertEquals("tel:+1 202 555 0111", lastCall());
        AndroidHost.phone(CALL_STATE_OFFHOOK, null);
        host.settle();
        assertTrue(audio.isSpeakerphoneOn());
        host.touch("Hang up");
        assertEquals(CALL_STATE_IDLE, host.app.getSystemService(android.telephony.TelephonyManager.class).getCallState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(host.front.get().isFinishing() || host.front.get() instanceof MainActivity); // the screen finished
    }

    @Test
    public void contactMatching() {
        host.contact("Bob Smith", Phone.TYPE_MOBILE, "202 555 0122");
        host.contact("Carl Brown");
        dial("Bob");
        assertEquals("I found more than one contact named Bob. Please say the full name.", lastSpoken());
        host.say("Carl");
        assertEquals("I couldn't find Carl with a phone number in your contacts. Please say the name again.", lastSpoken());
        host.say("Rob Smith");
        assertEquals("Call Bob Smith? Say yes or no.", lastSpoken());
        host.say("no");
        assertEquals("OK, cancelled.", lastSpoken());
        assertTrue(host.front.get().isFinishing() || host.front.get() instanceof MainActivity); // the screen finished
        assertNull(lastCall());
    }

    @Test
    public void phoneTypes() {
        host.contact("Ann Lee", Phone.TYPE_HOME, "202 555 0133", Phone.TYPE_MOBILE, "202 555 0144", Phone.TYPE_FAX_HOME, "202 555 0155");
        dial("Ann Lee");
        assertEquals("Ann Lee has more than one number. Say home and mobile, or cancel.", lastSpoken());
        assertTrue(host.screen().contains("Mobile\n  Home\n"));
        host.say("home");
        assertEquals("tel:202 555 0133", lastCall());
        // A wired headset keeps the speakerphone off when the settings say so.
        prefs.edit().putBoolean("use_speakerphone_when_wired", false).commit();
        audio.setWiredHeadsetOn(true);
        AndroidHost.phone(CALL_STATE_OFFHOOK, null);
        host.settle();
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void incomingCall() {
        host.launch();
        ring("2025550111");
        assertEquals("Incoming call from Bob Jones. Say answer or cancel.", lastSpoken());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_RING));
        host.say("answer");
        assertTrue(audio.isSpeakerphoneOn());
        assertTrue(host.screen().contains("In call with Bob Jones"));
        AndroidHost.phone(CALL_STATE_IDLE, null);
        host.settle();
        assertTrue(host.front.get().isFinishing() || host.front.get() instanceof MainActivity); // the screen finished
        host.close();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_RING));
    }

    @Test
    public void cancelAndAutomaticReply() {
        host.contact("Dan Home", Phone.TYPE_HOME, "202 555 0166");
        prefs.edit().putBoolean("auto_reply_to_ignored_calls", true).putString("ignored_call_auto_reply_msg", "Driving").commit();
        host.launch();
        ring("2025550111");
        host.say("cancel");
        assertEquals("Cancelled.", lastSpoken());
        assertTrue(host.front.get().isFinishing() || host.front.get() instanceof MainActivity); // the screen finished
        assertEquals("2025550111", sms().getDestinationAddress());
        assertEquals(List.of("Driving"), sms().getParts());
        // No reply to a caller who is not in the contacts or calls from a number that is not a mobile.
        for (String number : new String[] {"2025550199", "2025550166"}) {
            shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
            ring(number);
            host.say("cancel");
            assertEquals("Cancelled.", lastSpoken());
            assertNull(sms());
        }
        // Calls are left alone when the settings say so.
        prefs.edit().putBoolean("ignore_calls", true).commit();
        ring("2025550111");
        assertTrue(host.front.get().isFinishing() || host.front.get() instanceof MainActivity); // the screen finished
    }
}
