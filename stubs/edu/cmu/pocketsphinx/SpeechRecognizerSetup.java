// Stand-in for the pocketsphinx recognizer setup: records the settings for the recognizer it builds.
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {
    protected final Config config = new Config();

    protected SpeechRecognizerSetup() {
    }

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        config.set("-hmm", model.getPath());
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        config.set("-dict", dictionary.getPath());
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        return setFloat("-kws_threshold", threshold);
    }

    public SpeechRecognizerSetup setFloat(String key, double value) {
        config.set(key, value);
        return this;
    }

    public SpeechRecognizerSetup setBoolean(String key, boolean value) {
        config.set(key, value);
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(config);
    }
}
