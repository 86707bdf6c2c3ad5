package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    AndroidHost host;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void voiceDialling() throws Exception {


        host.contact("Bob Jones", Phone.TYPE_MOBILE, "+1 202 555 0111");
        host.launch();
        host.tap("Voice Command");
        System.out.println(host.screen());
        host.say("call Bob");
        System.out.println(host.screen());
        host.say("yes");
        System.out.println(host.screen());
        System.out.println(host.otherIntents);
        System.out.println("SAME TM " + (host.front.get().getSystemService(android.telephony.TelephonyManager.class) == host.app.getSystemService(android.telephony.TelephonyManager.class)));
        System.out.println("SAME TC " + (host.front.get().getSystemService(android.telecom.TelecomManager.class) == host.app.getSystemService(android.telecom.TelecomManager.class)));
        System.out.println("LISTENER " + shadowOf(host.app.getSystemService(android.telephony.TelephonyManager.class)).getListener());
    }

    @Test
    public void incomingCall() throws Exception {

        host.contact("Bob Jones", Phone.TYPE_MOBILE, "+1 202 555 0111");
        host.launch();
        AndroidHost.phone(android.telephony.TelephonyManager.CALL_STATE_RINGING, "2025550111");
        host.settle();
        System.out.println(host.screen());
        host.say("answer");
        System.out.println(host.screen());
        System.out.println(host.otherIntents);
    }
}
