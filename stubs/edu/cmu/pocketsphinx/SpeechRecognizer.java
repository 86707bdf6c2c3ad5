// Stand-in for the pocketsphinx keyword recognizer: it hears no audio here; a run says what is heard with hear(phrase).
package edu.cmu.pocketsphinx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeechRecognizer {
    private static final List<SpeechRecognizer> listening = new CopyOnWriteArrayList<>();
    private final Decoder decoder;
    private final List<RecognitionListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> searches = new HashMap<>();
    private Set<String> dictionary;
    private volatile String search;

    protected SpeechRecognizer(Config config) throws IOException {
        decoder = new Decoder(config);
    }

    // Each listening recognizer whose search holds a keyphrase found in the heard words gets that
    // keyphrase as a partial result, as keyword spotting reports it. (onResult comes only from
    // stop(), which this app never calls.)
    public static void hear(String phrase) {
        String words = phrase.toLowerCase().trim().replaceAll("\\s+", " ");
        for (SpeechRecognizer recognizer : listening) {
            List<String> keyphrases = recognizer.searches.get(recognizer.search);
            for (String keyphrase : keyphrases == null ? Collections.<String>emptyList() : keyphrases) {
                if ((" " + words + " ").contains(" " + keyphrase + " ")) {
                    for (RecognitionListener listener : recognizer.listeners) {
                        listener.onBeginningOfSpeech();
                        listener.onPartialResult(new Hypothesis(keyphrase));
                    }
                    break;
                }
            }
        }
    }

    /** True while some recognizer listens (a run waits for this before it speaks). */
    public static boolean anyListening() {
        return !listening.isEmpty();
    }

    private static int process;
    private final int born = process;

    /** A new process: no recognizer of the last one listens. */
    public static void reset() {
        process++;
        listening.clear();
    }

    public Decoder getDecoder() {
        return decoder;
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String searchName, String keyphrase) {
        searches.put(searchName, Collections.singletonList(checkWords(keyphrase)));
    }

    // Lines of the keyword file read "phrase /threshold/".
    public void addKeywordSearch(String searchName, File file) {
        List<String> keyphrases = new ArrayList<>();
        for (String line : readLines(file)) {
            String keyphrase = line.replaceAll("/.*", "").trim();
            if (!keyphrase.isEmpty()) {
                keyphrases.add(checkWords(keyphrase));
            }
        }
        searches.put(searchName, keyphrases);
    }

    public boolean startListening(String searchName) {
        if (search != null) {
            return false;
        }
        if (!searches.containsKey(searchName)) {
            throw new RuntimeException("Search " + searchName + " is not defined");
        }
        search = searchName;
        if (born == process) listening.add(this);
        return true;
    }

    public boolean cancel() {
        boolean wasListening = search != null;
        search = null;
        listening.remove(this);
        return wasListening;
    }

    public void shutdown() {
        cancel();
    }

    // As the engine does, refuses a phrase holding a word the dictionary (when there is one) lacks;
    // an empty phrase has no words, so none is lacking.
    private String checkWords(String phrase) {
        String dict = decoder.getConfig().getString("-dict");
        if (dictionary == null && dict != null && new File(dict).canRead()) {
            dictionary = new HashSet<>();
            for (String line : readLines(new File(dict))) {
                dictionary.add(line.split("\\s", 2)[0]);
            }
        }
        String words = phrase.trim().replaceAll("\\s+", " ");
        if (dictionary != null && !words.isEmpty()) {
            for (String word : words.split(" ")) {
                if (!dictionary.contains(word)) {
                    throw new RuntimeException("The word '" + word + "' is missing in the dictionary");
                }
            }
        }
        return words;
    }

    private static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
        return lines;
    }
}
