package com.quatevio.android.udm;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    AndroidHost host;
    List<String> player;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        host.allowSpecialAccess();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true).commit();
        player = host.installPlayer("com.example.player");
    }

    @Test
    public void spokenNextReachesThePlayer() throws Exception {
        host.launch();
        host.connectNotificationListener();
        host.tap("Voice Command");
        host.say("next song");
        assertTrue(player.toString(), player.contains("next"));
    }
}
