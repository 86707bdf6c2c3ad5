package com.quatevio.android.udm;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    AndroidHost host;
    List<String> player;
    SharedPreferences.Editor prefs;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        host.allowSpecialAccess();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true);
        prefs.commit();
        player = host.installPlayer("com.example.player");
    }

    private void say(String words) {
        press(R.id.listening_wrapper);
        host.say(words);
    }

    private void press(int id) {
        host.front.get().findViewById(id).performClick();
        host.settle();
    }

    private static List<String> sent(List<String> calls) {
        return calls.stream().filter(List.of("play", "pause", "next", "previous")::contains).collect(Collectors.toList());
    }

    @Test
    public void spokenNextReachesThePlayer() throws Exception {
        host.launch();
        host.connectNotificationListener();
        say("next song");
        assertEquals(List.of("next"), sent(player));
    }

    // A player that offers a MediaBrowserService is linked at the app's start, without notification access.
    @Test
    public void browserPlayerIsLinked() throws Exception {
        prefs.putString("default_music_player", "com.example.browser").commit();
        List<String> browser = host.installBrowserPlayer("com.example.browser");
        host.launch();
        say("next song");
        assertEquals(List.of("next"), sent(browser));
    }

    // The default player is chosen over another linked one; once its session ends, the panel's next button goes to the other.
    @Test
    public void defaultPlayerAndPlayerLost() throws Exception {
        prefs.putString("default_music_player", "com.example.player").commit();
        List<String> other = host.installPlayer("com.example.other");
        host.launch();
        host.connectNotificationListener();
        say("next song");
        assertEquals(List.of("next"), sent(player));
        assertEquals(List.of(), sent(other));
        host.sessionEvent("com.example.player", "onSessionDestroyed");
        press(R.id.music_playing_next_button);
        assertEquals(List.of("next"), sent(player));
        assertEquals(List.of("next"), sent(other));
    }

    // "play" and "previous", the panel's pause (while playing) and previous buttons, "play <player>" and "play <search>"; the panel shows the metadata.
    @Test
    public void commandsAndPanel() throws Exception {
        prefs.putString("default_music_player", "com.example.player").putBoolean("split_screen_enabled", false).commit();
        List<String> other = host.installPlayer("com.example.other");
        host.launch();
        host.connectNotificationListener();
        host.sessionEvent("com.example.player", "onMetadataChanged", new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Some Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Some Singer").build());
        say("play");
        assertTrue(host.screen(), host.screen().contains("Some Song\nSome Singer"));
        host.sessionEvent("com.example.player", "onPlaybackStateChanged", new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        press(R.id.music_playing_pause_button);
        press(R.id.music_playing_previous_button);
        say("previous");
        say("play com.example.other");
        assertEquals(List.of("play", "pause", "previous", "previous"), sent(player));
        assertEquals(List.of("play"), sent(other));
        say("play jazz");
        Intent search = host.otherIntents.get(host.otherIntents.size() - 1);
        assertEquals("com.example.other", search.getPackage());
        assertEquals("jazz", search.getStringExtra("query"));
    }

    // The linked default player starts by itself on the main screen's first resume when set to, not after the trial.
    private List<String> autoStart(long installed) throws Exception {
        prefs.putString("default_music_player", "com.example.player").putBoolean("auto_start_default_player", true)
                .putLong("install_id", 1).putLong("device_id", 1).putLong("install_date", installed).commit();
        host.connectNotificationListener();
        host.launch();
        return sent(player);
    }

    @Test
    public void defaultPlayerAutoStarts() throws Exception {
        assertEquals(List.of("play"), autoStart(System.currentTimeMillis()));
    }

    @Test
    public void noAutoStartAfterTrial() throws Exception {
        assertEquals(List.of(), autoStart(System.currentTimeMillis() - 20 * 86400000L));
    }
}
