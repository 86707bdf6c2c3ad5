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

/** J15 trigger phrases (keyword engine stand-in) and J16 cloud recognisers (Wit and Watson stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class TriggerAndCloudTest {
    private final AndroidHost host = new AndroidHost();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    @Before
    public void setUp() throws Exception {
        host.grantAll();
        prefs.edit().putBoolean("has_setup_assistant_been_run", true).putString("trigger_phrase", "hello car")
                .putString("trigger_phrase_alexa", "hey alexa").commit();
    }

    /** The user says the phrase; true if the app then listens for a command (Android's recogniser). */
    private boolean hear(String phrase) {
        Intent before = listening();
        trigger(phrase);
        host.settle();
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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Watson.hear("navigate to the airport", "navigate to the airports");
        Wit.hear("navigate to the station");
        host.speakIntoMicrophone(1500);
        host.launch();
        assertEquals("google.navigation:q=airport", command());
        assertTrue(Watson.audio.length >= 1500 * 32);
        prefs.edit().putString("command_recognizer", "wit").commit();
        host.speakIntoMicrophone(1500);
        assertEquals("google.navigation:q=station", command());
    }

    /** The trigger phrase, then the speech: the other app's screen that the command opened. */
    private String command() {
        int seen = host.otherIntents.size();
        trigger("hello car");
        host.settleUntil(() -> host.otherIntents.size() > seen && host.otherIntents.get(host.otherIntents.size() - 1).getData() != null);
        Thread.getAllStackTraces().forEach((t, st) -> { String d = Arrays.toString(st); if (d.contains("udm") || d.contains("server.")) System.out.println("TT " + t + d); });
        return String.valueOf(host.otherIntents.get(host.otherIntents.size() - 1).getData());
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
                    audio.write(new byte[320]);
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
    public void witAnswersAreRead() throws Exception {
        WitRecognizer wit = new WitRecognizer(host.app);
        assertEquals("[call bob, call rob]", recognize(wit, 200, "{\"outcomes\":[{\"_text\":\"call bob\"},{\"_text\":\"call rob\"}]}"));
    }
}
