package com.quatevio.android.udm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;

import server.StandInServer;
import server.Watson;
import server.Wit;

/** Trigger phrases (keyword engine stand-in) and cloud recognisers (Wit and Watson stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class TriggerAndCloudTest {
    private final AndroidHost host = new AndroidHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @Before
    public void setUp() throws Exception {
        host.grantAll();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).putString("trigger_phrase", "hello car")
                .putString("trigger_phrase_alexa", "hey alexa").commit();
        Log.init(new DatabaseHelper(host.app).getWritableDatabase(), host.app);
    }

    /** The user says the phrase; true if the app then listens for a command (Android's recogniser). */
    private boolean hear(String phrase) {
        Intent before = listening();
        trigger(phrase);
        if (edu.cmu.pocketsphinx.SpeechRecognizer.anyListening()) return false; // not heard as a trigger
        host.settleUntil(() -> listening() != before);
        return listening() != before;
    }

    /** Once the app listens for its trigger phrases, the user says this. */
    private void trigger(String phrase) {
        host.settleUntil(edu.cmu.pocketsphinx.SpeechRecognizer::anyListening);
        edu.cmu.pocketsphinx.SpeechRecognizer.hear(phrase);
    }

    private static Intent listening() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer() == null ? null
                : shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
    }

    @Test
    public void triggerPhrasesStartCommandsAndExitShutsDown() throws Exception {
        host.useAndroidRecognizer();
        host.launch();
        assertFalse(hear("hello there"));
        assertTrue(hear("hello car"));
        prefs.edit().putString("trigger_phrase", "hi robot").commit();
        host.say("stay in front");
        assertFalse(hear("hello car"));
        assertTrue(hear("hi robot"));
        host.say("stay in front");
        assertTrue(hear("hey alexa"));
        Service trigger = host.services.get(TriggerPhraseService.class.getName()).get();
        shadowOf(trigger).getLastForegroundNotification().actions[0].actionIntent.send();
        host.settle();
        assertTrue(host.front.get().isFinishing());
        assertTrue(shadowOf(trigger).isStoppedBySelf());
    }

    private static void answer(HttpExchange x, int code, String json) throws IOException {
        x.getRequestBody().readAllBytes();
        x.sendResponseHeaders(code, json.length());
        x.getResponseBody().write(json.getBytes());
        x.close();
    }

    @Test
    public void cloudRecognisersStreamTheSpeechAndReturnCandidates() throws Exception {
        StandInServer.serve("www.server.example", x -> answer(x, 200, "{\"success\":true,\"command_recognizer\":\"watson\","
                + "\"menu_recognizer\":\"wit\",\"message_recognizer\":\"wit\",\"audio_recognizer\":\"wit\"}"));
        Watson.hear("navigate to the airport", "navigate to the airports");
        Wit.hear("navigate to the station");
        host.launch();
        assertEquals("google.navigation:q=airport", command());
        assertEquals(1200 * 32, Watson.audio.length);
        prefs.edit().putString("command_recognizer", "wit").commit();
        assertEquals("google.navigation:q=station", command());
    }

    /** The trigger phrase, then the speech: the navigation that the command opened. */
    private String command() {
        int seen = host.otherIntents.size();
        host.voiceAtMicrophone(200);
        trigger("hello car");
        for (int k = 0; k < 10 && nav(seen) == null; k++) host.settleUntil(() -> {
            try {
                Thread.sleep(50); // real time for the app's threads that stream the audio
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return nav(seen) != null;
        });
        return nav(seen);
    }

    private String nav(int from) {
        for (Intent i : host.otherIntents.subList(from, host.otherIntents.size())) {
            if (i.getData() != null && i.getData().toString().startsWith("google.navigation")) return i.getData().toString();
        }
        return null;
    }

    /** What the recogniser makes of the cloud's answer (code, body) to a short stream of audio. */
    private String recognize(StreamingSpeechRecognizer rec, int code, String body) throws Exception {
        StandInServer.serve(rec instanceof WitRecognizer ? "api.wit.ai" : "stream.watsonplatform.net", x -> answer(x, code, body));
        String[] out = {null};
        StreamingSpeechRecognizer.SpeechToTextListener results = new StreamingSpeechRecognizer.SpeechToTextListener() {
            public void onSuccess(String[] texts) { out[0] = Arrays.toString(texts); }
            public void onNetworkError() { out[0] = "network error"; }
            public void onMiscError() { out[0] = "error"; }
        };
        rec.openConnection(new StreamingSpeechRecognizer.ConnectionOpenListener() {
            public void onSuccess() {
                PipedOutputStream audio = new PipedOutputStream();
                rec.transmitAudioData(audio);
                try {
                    audio.write(new byte[3200]);
                    audio.close();
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
                rec.getResults(results);
            }
            public void onError(IOException e) { out[0] = e.toString(); }
        });
        for (int i = 0; i < 500 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return out[0];
    }

    @Test
    public void recognisersComeFromTheServerUnlessTheSettingsChoose() throws Exception {
        RecognizerManager manager = new RecognizerManager(host.app);
        assertEquals("wit", manager.getCommandRecognizer());
        String full = "{\"success\":true,\"command_recognizer\":\"watson\",\"menu_recognizer\":\"watson\",\"message_recognizer\":\"wit\"";
        String[] answer = new String[1];
        StandInServer.serve("www.server.example", x -> answer(x, 200, answer[0]));
        StringBuilder got = new StringBuilder();
        // a refusal changes nothing; a missing key leaves the ones before it set; a full answer sets all four
        for (String json : new String[] {"{\"success\":false}", full + "}", full + ",\"audio_recognizer\":\"watson\"}"}) {
            answer[0] = json;
            manager.queryForSpeechRecognizers();
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            got.append(Arrays.asList(manager.getCommandRecognizer(), manager.getMenuRecognizer(),
                    manager.getMessageRecognizer(), manager.getAudioRecordingRecognizer()));
        }
        assertEquals("[wit, wit, wit, wit][watson, watson, wit, wit][watson, watson, wit, watson]", got.toString());
        prefs.edit().putString("command_recognizer", "wit").putString("menu_recognizer", "auto").commit();
        assertEquals("wit", manager.getCommandRecognizer());
        assertEquals("watson", manager.getMenuRecognizer());
    }

    @Test
    public void cloudAnswersAreRead() throws Exception {
        String wit = "{\"outcomes\":[{\"_text\":\"call bob\"},{\"_text\":\"call rob\"}]}";
        assertEquals("[call bob, call rob]", recognize(new WitRecognizer(host.app), 200, wit));
        assertEquals("[]", recognize(new WitRecognizer(host.app), 200, "{\"outcomes\":[]}"));
        assertEquals("error", recognize(new WitRecognizer(host.app), 404, wit));
        assertEquals("error", recognize(new WitRecognizer(host.app), 200, "{\"_text\":\"call bob\"}"));
        assertEquals("network error", recognize(new WitRecognizer(host.app), 200, "[]"));
        String alternatives = "{\"alternatives\":[{\"transcript\":\" call %HESITATION bob \"},{\"transcript\":\"call rob\"}],\"final\":true}";
        assertEquals("[call  bob, call rob]", recognize(new WatsonRecognizer(host.app), 200, "{\"results\":[" + alternatives + "]}"));
        assertEquals("[Turn on.  Lights. x]", recognize(new WatsonRecognizer(host.app), 200, "{\"results\":["
                + "{\"alternatives\":[{\"transcript\":\"turn on \"}],\"final\":true},{\"alternatives\":[{\"transcript\":\"ignored\"}],\"final\":false},"
                + "{\"alternatives\":[{\"transcript\":\"lights\"}],\"final\":true},{\"alternatives\":[{\"transcript\":\"x\"}],\"final\":true}]}"));
        assertEquals("[]", recognize(new WatsonRecognizer(host.app), 200, "{\"results\":[]}"));
        assertEquals("error", recognize(new WatsonRecognizer(host.app), 404, "{\"results\":[]}"));
        assertEquals("error", recognize(new WatsonRecognizer(host.app), 200, "{\"result_index\":0}"));
        assertEquals("network error", recognize(new WatsonRecognizer(host.app), 200, "\"busy\""));
    }
}
