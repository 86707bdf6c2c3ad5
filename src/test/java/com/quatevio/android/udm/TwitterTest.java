package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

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
        TwitterApi.user(8, "alice", "Alice Jones");
        for (long i = 100; i < 300; i++) TwitterApi.follow(TwitterApi.user(i, "f" + i, "F" + i), me);
        TwitterApi.follow(TwitterApi.user(9, "carol", "Carol White"), me); // on the second page of 200
        host.front.pause().stop().destroy();
        host.launch(); // followers are synced at the app's start
        synced();
        assertTrue(command("send a twitter direct message to Alice") instanceof TwitterDirectMsgComposer);
        awaitSpoken("I couldn't find Alice among your Twitter followers. Please say the name again.");
        say("Carol");
        awaitSpoken("Please say your direct message to Carol White.");
        dictate("see you soon");
        assertEquals("See you soon. (Sent while driving)", sentDm(9L));
    }

    // The user dictates a message and sends it.
    private void dictate(String words) {
        say(words);
        say("send");
    }

    // The text of the direct message that reached TwitterApi, checked to go to this user.
    private Object sentDm(long to) {
        host.settleUntil(() -> !TwitterApi.dms.isEmpty() && TwitterApi.dms.get(0).get("sender_id").equals(me));
        assertEquals(to, TwitterApi.dms.get(0).get("recipient_id"));
        return TwitterApi.dms.get(0).get("text");
    }

    // The newest tweet (not a retweet) that the user's app posted to TwitterApi.
    private Map<String, Object> sentTweet() {
        host.settleUntil(() -> !TwitterApi.tweets.isEmpty() && TwitterApi.tweets.get(0).get("user") == TwitterApi.users.get(me)
                && !TwitterApi.tweets.get(0).containsKey("retweeted_status"));
        return TwitterApi.tweets.get(0);
    }

    @Test
    public void newTweetReachesTwitterWithItsHashtagsAfterATooLongOne() {
        signIn();
        back();
        assertTrue(command("tweet") instanceof TwitterNewTweetComposer);
        awaitSpoken("What would you like to tweet?");
        dictate("a".repeat(141));
        awaitSpoken("The tweet is too long. Would you like to start over? Say yes or no.");
        say("yes");
        say("going home hashtag road trip");
        awaitSpoken("Going home hash tag Road Trip");
        say("send");
        assertEquals("Going home #RoadTrip", sentTweet().get("text"));
    }

    @Test
    public void retweetAndReplyFromTheTimelineReachTwitter() {
        signIn();
        TwitterApi.follow(me, bob);
        long id = (Long) TwitterApi.tweet(bob, "Lunch today?", null).get("id");
        back();
        command("read my twitter timeline");
        awaitSpoken("Lunch today?");
        trigger("retweet");
        awaitSpoken("Retweet this tweet? Say yes or no.");
        say("yes");
        awaitSpoken("The tweet has been retweeted.");
        assertTrue(TwitterApi.likes.contains(me + ">" + id + "rt"));
        trigger("reply");
        awaitSpoken("Please say your reply to Bob Smith.");
        dictate("sure");
        Map<String, Object> reply = sentTweet();
        assertEquals("@BobSmith Sure.", reply.get("text"));
        assertEquals(id, reply.get("in_reply_to_status_id"));
    }

    @Test
    public void directMessagesAreReviewedAndAnswered() {
        signIn();
        TwitterApi.follow(bob, me);
        TwitterApi.dm(bob, me, "Where are you?");
        back();
        assertTrue(command("read my twitter direct messages") instanceof TwitterDirectMsgReviewer);
        awaitSpoken("Where are you?");
        say("reply");
        awaitSpoken("Please say your direct message to Bob Smith.");
        dictate("almost there");
        assertEquals("Almost there. (Sent while driving)", sentDm(bob));
    }

    @Test
    public void incomingDirectMessageFromTheTwitterAppIsReadAndAnswered() {
        host.postNotification("com.twitter.android", new NotificationCompat.Builder(host.app, "c").setSmallIcon(1)
                .setContentTitle("Bob Smith").setContentText("Are you coming?")
                .addAction(new NotificationCompat.Action.Builder(0, "Reply", PendingIntent.getBroadcast(host.app, 0, new Intent("dm"), PendingIntent.FLAG_MUTABLE))
                        .addRemoteInput(new RemoteInput.Builder("dm_text").setLabel("Reply").build()).build()).build());
        host.settleUntil(() -> host.front.get() instanceof TwitterDirectMsgReader);
        awaitSpoken("New Twitter message from Bob Smith.");
        awaitSpoken("Are you coming?");
        say("reply");
        awaitSpoken("Please say your direct message to Bob Smith.");
        dictate("yes");
        Intent sent = shadowOf(host.app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("dm")).findFirst().get();
        assertEquals("Yes. (Sent while driving)", RemoteInput.getResultsFromIntent(sent).get("dm_text").toString());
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
