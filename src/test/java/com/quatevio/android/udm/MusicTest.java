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

    private void next() {
        host.tap("Voice Command");
        host.say("next song");
    }

    @Test
    public void spokenNextReachesThePlayer() throws Exception {
        host.launch();
        host.connectNotificationListener();
        next();
        assertTrue(player.toString(), player.contains("next"));
    }

    // The default player is chosen over another linked one; once its session ends, the panel's next button goes to the other.
    @Test
    public void defaultPlayerAndPlayerLost() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("default_music_player", "com.example.player").commit();
        List<String> other = host.installPlayer("com.example.other");
        host.launch();
        host.connectNotificationListener();
        next();
        assertEquals(1, player.stream().filter("next"::equals).count());
        assertFalse(other.contains("next"));
        host.endSession("com.example.player");
        host.front.get().findViewById(R.id.music_playing_next_button).performClick();
        host.settle();
        assertEquals(1, player.stream().filter("next"::equals).count());
        assertTrue(other.contains("next"));
    }

    // The linked default player starts by itself on the main screen's first resume when set to.
    private List<String> autoStart(long installed) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("default_music_player", "com.example.player")
                .putBoolean("auto_start_default_player", true).putLong("install_date", installed).commit();
        host.connectNotificationListener();
        host.launch();
        return player;
    }

    @Test
    public void defaultPlayerAutoStarts() throws Exception {
        assertTrue(autoStart(System.currentTimeMillis()).contains("play"));
    }
}
