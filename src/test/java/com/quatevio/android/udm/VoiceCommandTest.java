package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {
    AndroidHost host;
    ActivityController<? extends Activity> main;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        Util.init(host.app);
        AddOns.createDatabaseTables(); // a new database for each test, where statics remember the last one
        host.grantAll();
        host.useAndroidRecognizer();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("has_setup_assistant_been_run", true)
                .putString("navigation_uri_template", "geo:0,0?q=_query_").commit();
        host.launch();
        main = host.front;
    }

    // Back from the command's screen to the main screen, where the user taps Voice Command and speaks.
    private Activity command(String words) {
        back();
        host.tap("Voice Command");
        return say(words);
    }

    private void back() {
        if (host.front != main) {
            host.front.pause().stop().destroy();
            host.settle();
            host.front = main.restart().resume();
        }
        host.settle();
    }

    @After
    public void end() {
        back();
        main.pause().stop().destroy(); // gives back the semaphore that all screens share
    }

    private Activity say(String words) {
        assertTrue(host.awaitListening());
        return host.say(words);
    }

    private MainActivity main() {
        return (MainActivity) host.front.get();
    }

    @Test
    public void spokenCommandReachesItsTarget() {
        host.tap("Voice Command");
        say("navigate to the airport");
        assertTrue(host.otherIntents.toString(), host.otherIntents.stream().anyMatch(i -> String.valueOf(i.getData()).matches("geo:0,0\\?q=.*airport")));
    }




    @Test
    public void messageAndTwitterCommandsReachTheirScreens() {
        assertTrue(command("send a facebook message to Bob") instanceof FacebookComposer);
        assertTrue(command("read my whatsapp messages") instanceof WhatsAppReviewer);
        host.app.sendBroadcast(new Intent("com.quatevio.android.udm.new_unread_message").putExtra("app", "hangouts"));
        assertTrue(command("read my messages") instanceof SmsReviewer);
        assertTrue(command("send a tweet") instanceof TwitterNewTweetComposer);
        assertTrue(command("send twitter message to Bob") instanceof TwitterDirectMsgComposer);
        assertTrue(command("read my twitter timeline") instanceof TwitterReviewer);
        assertTrue(command("read my messages from twitter") instanceof TwitterDirectMsgReviewer);
    }

    // The parser's rules that the dispatch rests on: each command family, its data, and the order of the rules.
    @Test
    public void parserRules() {
        String[][] cases = {{"send a facebook message to Bob", "1", "2"}, {"text Bob using whatsapp", "1", "3"},
                {"read my whatsapp messages", "3", "3"}, {"read my messages", "3", "1"}, {"send a tweet", "17", "0"},
                {"send twitter message to Bob", "18", "0"}, {"read my twitter timeline", "19", "0"},
                {"read my messages from twitter", "20", "0"}, {"send a text", "21", "0"}, {"call", "22", "0"},
                {"navigate", "23", "0"}, {"next song", "7", "0"}, {"purple elephants", "0", "0"}};
        for (String[] c : cases) {
            android.os.Bundle data = new android.os.Bundle();
            assertEquals(c[0], Integer.parseInt(c[1]), SpeechParser.getSpeechParser(host.app).parseCommand(data, new java.util.ArrayList<>(java.util.List.of(c[0]))));
            assertEquals(c[0], Integer.parseInt(c[2]), data.getInt("message_app"));
        }
        assertEquals(-1, SpeechParser.getSpeechParser(host.app).parseCommand(new android.os.Bundle(), new java.util.ArrayList<>()));
    }

    @Test
    public void badInputIsSpokenAndFollowUpQuestionTakesTheAnswer() {
        command("purple elephants dancing");
        assertEquals(host.app.getString(R.string.didnt_understand_that), host.spoken().get(host.spoken().size() - 1));
        assertTrue(main()._isListeningForTrigger);
        host.tap("Voice Command");
        host.awaitListening();
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        host.settle();
        assertEquals(host.app.getString(R.string.didnt_hear_anything), host.spoken().get(host.spoken().size() - 1));
        assertTrue(main()._isListeningForTrigger);
        host.tap("Voice Command");
        say("send a text");
        assertTrue(host.spoken().contains(host.app.getString(R.string.who_to_text)));
        assertTrue(say("Bob") instanceof SmsNewMsgComposer);
    }
}
