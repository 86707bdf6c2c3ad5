package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;

import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import server.TwitterApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterTest.Speech.class)
public class TwitterTest {
    /** Android's speech engine reports itself ready once made. */
    @Implements(android.speech.tts.TextToSpeech.class)
    public static class Speech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(android.content.Context context, android.speech.tts.TextToSpeech.OnInitListener listener,
                String engine, String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> listener.onInit(android.speech.tts.TextToSpeech.SUCCESS));
        }
    }

    private AndroidHost host;
    private ActivityController<? extends Activity> main;
    private long me, bob;

    @Before
    public void setUp() throws Exception {
        TwitterApi.start();
        TwitterApi.reset();
        bob = TwitterApi.user(7, "BobSmith", "Bob Smith");
        host = new AndroidHost();
        TwitterFollowersUtil.abortSync();
        host.grantAll();
        host.useAndroidRecognizer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true)
                .putString("trigger_phrase", "hey car").putBoolean("auto_read_tweets", false).commit();
        host.launch();
    }

    // The Twitter section of the settings, as a tap on its header opens it.
    private void settings() {
        main = host.front;
        main.pause().stop();
        Bundle args = new Bundle();
        args.putString("section", "twitter");
        host.start(new Intent(host.app, PrefsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PrefsFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args));
    }

    private void back() {
        host.front.pause().stop().destroy();
        host.front = main;
        main.restart().resume();
        host.settle();
    }

    private void signIn() {
        settings();
        host.tapPreference("twitter_login");
        me = TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId();
        synced();
        assertTrue(host.screen().contains("Signed in to Twitter as user" + me));
    }

    private void synced() {
        for (int i = 0; i < 100 && (Boolean) ReflectionHelpers.getStaticField(TwitterFollowersUtil.class, "syncInProgress"); i++) host.settle();
    }

    // A command from the main screen (headset button: get_command).
    private Activity command(String words) {
        host.settle();
        host.front.pause().stop().destroy();
        host.start(new Intent(host.app, MainActivity.class).putExtra("get_command", true));
        return say(words);
    }

    // The user answers once the app listens.
    private Activity say(String words) {
        for (int i = 0; i < 40; i++) {
            SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (r != null && !shadowOf(r).isDestroyed() && shadowOf(r).getLastRecognizerIntent() != null) break;
            host.settle();
        }
        return host.say(words);
    }

    // The trigger phrase, then a menu item.
    private void trigger(String words) {
        edu.cmu.pocketsphinx.SpeechRecognizer.hear("hey car");
        say(words);
    }

    private void awaitSpoken(String text) {
        for (int i = 0; i < 100 && !host.spoken().contains(text); i++) host.settle();
        assertTrue(text + " in " + host.spoken(), host.spoken().contains(text));
    }

    private String last() {
        return host.spoken().get(host.spoken().size() - 1);
    }

    @Test
    public void timelineIsReadAndLikeReachesTwitter() {
        signIn();
        TwitterApi.follow(me, bob);
        long id = (Long) TwitterApi.tweet(bob, "Hello @John_Doe #GoTeam", null).get("id");
        back();
        assertTrue(command("read my twitter timeline") instanceof TwitterReviewer);
        awaitSpoken("Hello at John Doe Go Team");
        trigger("like");
        awaitSpoken("You liked the tweet.");
        assertTrue(TwitterApi.likes.contains(me + ">" + id));
    }

    @Test
    public void reviewerStepsThroughTheTimelineAndStopsAtItsEnds() {
        signIn();
        TwitterApi.follow(me, bob);
        TwitterApi.tweet(bob, "older", null);
        TwitterApi.tweet(bob, "newer", null);
        back();
        command("read my twitter timeline");
        awaitSpoken("newer");
        trigger("previous");
        awaitSpoken("older");
        trigger("previous");
        assertEquals("There are no older tweets.", last());
        trigger("next");
        assertEquals("newer", last());
        trigger("next");
        assertEquals("This is the newest tweet.", last());
    }

    @Test
    public void directMessageGoesToAFollowerSyncedAtStart() {
        signIn();
        TwitterApi.follow(bob, me);
        TwitterApi.user(8, "alice", "Alice Jones");
        host.front.pause().stop().destroy();
        host.launch(); // followers are synced at the app's start
        synced();
        assertTrue(command("send a twitter direct message to Alice") instanceof TwitterDirectMsgComposer);
        awaitSpoken("I couldn't find Alice among your Twitter followers. Please say the name again.");
        say("Bob");
        awaitSpoken("Please say your direct message to Bob Smith.");
        say("see you soon");
        say("send");
        for (int i = 0; i < 100 && TwitterApi.dms.isEmpty(); i++) host.settle();
        Map<String, Object> dm = TwitterApi.dms.get(0);
        assertEquals("See you soon. (Sent while driving)", dm.get("text"));
        assertEquals(bob, dm.get("recipient_id"));
    }

    @Test
    public void signOutAndTrialEndCloseTwitter() {
        signIn();
        host.tapPreference("twitter_logout");
        assertTrue(host.screen().contains("Not signed in to Twitter"));
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
        host.tapPreference("twitter_login");
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong("install_date", System.currentTimeMillis() - 20L * 86400000L).commit();
        back();
        command("read my twitter timeline");
        awaitSpoken("You are not signed in to Twitter. Please sign in from the settings.");
    }
}
