package com.quatevio.android.udm;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.twitter.sdk.android.core.TwitterCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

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
    private long me, bob = TwitterApi.user(7, "BobSmith", "Bob Smith");

    @Before
    public void setUp() throws Exception {
        TwitterApi.start();
        TwitterApi.reset();
        bob = TwitterApi.user(7, "BobSmith", "Bob Smith");
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true)
                .putString("trigger_phrase", "hey car").commit();
        ShadowLog.stream = System.out;
        host.log = true;
    }

    private org.robolectric.android.controller.ActivityController<? extends android.app.Activity> main;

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

    // A command from the main screen (headset button: get_command), or an answer to the front screen.
    private android.app.Activity command(String words) {
        host.front.pause().stop().destroy();
        host.start(new Intent(host.app, MainActivity.class).putExtra("get_command", true));
        return say(words);
    }

    private android.app.Activity say(String words) {
        for (int i = 0; i < 40; i++) {
            android.speech.SpeechRecognizer r = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            if (r != null && !org.robolectric.Shadows.shadowOf(r).isDestroyed() && org.robolectric.Shadows.shadowOf(r).getLastRecognizerIntent() != null) break;
            host.settle();
        }
        return host.say(words);
    }

    @Test
    public void timeline() throws Exception {
        host.launch();
        settings();
        System.out.print(host.screen());
        host.tapPreference("twitter_login");
        System.out.print(host.screen());
        me = TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId();
        TwitterApi.follow(me, bob);
        TwitterApi.tweet(bob, "Driving home #RoadTrip", null);
        TwitterApi.tweet(bob, "Hello @John_Doe", null);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("auto_read_tweets", false).commit();
        back();
        command("read my twitter timeline");
        System.out.print(host.screen());
        edu.cmu.pocketsphinx.SpeechRecognizer.hear("hey car");
        say("like");
        System.out.print(host.screen());
        for (int i = 0; i < 30 && !host.spoken().contains("You liked the tweet."); i++) host.settle();
        System.out.print(host.screen());
        System.out.println(TwitterApi.likes);
    }
}
