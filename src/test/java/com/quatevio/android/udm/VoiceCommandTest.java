package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    AndroidHost host;
    Activity main;
    Class<?> opened; // the screen the app opened last

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        host.grantAll();
        host.useAndroidRecognizer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true)
                .putString("navigation_uri_template", "geo:0,0?q=_query_").commit();
        host.launch();
        main = host.front.get();
        host.app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, android.os.Bundle b) { opened = a.getClass(); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    // The user leaves the command's screen for the main screen, taps Voice Command and speaks.
    private Class<?> command(String words) {
        while (host.front.get() != main) {
            host.front.get().finish();
            host.settle();
        }
        host.settleUntil(() -> main()._isListeningForTrigger);
        host.tap("Voice Command");
        host.say(words);
        return opened;
    }

    private MainActivity main() {
        return (MainActivity) host.front.get();
    }

    @Test
    public void spokenCommandReachesItsTarget() {
        host.tap("Voice Command");
        host.say("navigate to the airport");
        assertTrue(host.otherIntents.toString(), host.otherIntents.stream().anyMatch(i -> String.valueOf(i.getData()).matches("geo:0,0\\?q=.*airport")));
    }

    @Test
    public void messageAndTwitterCommandsReachTheirScreens() {
        assertEquals(FacebookComposer.class, command("send a facebook message to Bob"));
        assertEquals(WhatsAppReviewer.class, command("read my whatsapp messages"));
        host.app.sendBroadcast(new Intent("com.quatevio.android.udm.new_unread_message").putExtra("app", "hangouts"));
        assertEquals(SmsReviewer.class, command("read my messages"));
        assertEquals(TwitterDirectMsgComposer.class, command("send twitter message to Bob"));
        assertEquals(TwitterReviewer.class, command("read my twitter timeline"));
        assertEquals(TwitterDirectMsgReviewer.class, command("read my messages from twitter"));
        assertEquals(TwitterNewTweetComposer.class, command("send a tweet"));
    }

    // The parser's rules that the dispatch rests on: each command family, its data, and the order of the rules.
    @Test
    public void parserRules() {
        String[][] cases = {{"text Bob using whatsapp", "1", "3"}, {"text Bob using hangouts", "1", "4"},
                {"review messages from twitter", "20", "0"}, {"send a text", "21", "0"}, {"call", "22", "0"},
                {"navigate", "23", "0"}, {"next song", "7", "0"}, {"play my tweets", "19", "0"}, {"purple elephants", "0", "0"}};
        for (String[] c : cases) {
            android.os.Bundle data = new android.os.Bundle();
            assertEquals(c[0], Integer.parseInt(c[1]), SpeechParser.getSpeechParser(host.app).parseCommand(data, new java.util.ArrayList<>(java.util.List.of(c[0]))));
            assertEquals(c[0], Integer.parseInt(c[2]), data.getInt("message_app"));
        }
        assertEquals(-1, SpeechParser.getSpeechParser(host.app).parseCommand(new android.os.Bundle(), new java.util.ArrayList<>()));
        android.os.Bundle call = new android.os.Bundle();
        assertEquals(2, SpeechParser.getSpeechParser(host.app).parseCommand(call, new java.util.ArrayList<>(java.util.List.of("phone call to Bob"))));
        assertEquals(java.util.List.of("Bob"), call.getStringArrayList("name_candidates"));
    }

    @Test
    public void badInputIsSpokenAndFollowUpQuestionTakesTheAnswer() {
        command("purple elephants dancing");
        assertEquals(host.app.getString(R.string.didnt_understand_that), host.spoken().get(host.spoken().size() - 1));
        assertTrue(main()._isListeningForTrigger);
        host.tap("Voice Command");
        host.settleUntil(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && !shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        host.settle();
        assertEquals(host.app.getString(R.string.didnt_hear_anything), host.spoken().get(host.spoken().size() - 1));
        assertTrue(main()._isListeningForTrigger);
        host.tap("Voice Command");
        host.say("send a text");
        assertTrue(host.spoken().contains(host.app.getString(R.string.who_to_text)));
        assertTrue(host.say("Bob") instanceof SmsNewMsgComposer);
    }
}
