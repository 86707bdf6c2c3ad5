package com.quatevio.android.udm;

import java.io.File;
import java.io.IOException;

/**
 * Setup of the trigger phrase recognizer: the keyword engine's setup, building this app's
 * SpeechRecognizer.
 */
public class SpeechRecognizerSetup extends edu.cmu.pocketsphinx.SpeechRecognizerSetup {
    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    @Override
    public SpeechRecognizerSetup setAcousticModel(File model) {
        super.setAcousticModel(model);
        return this;
    }

    @Override
    public SpeechRecognizerSetup setDictionary(File dictionary) {
        super.setDictionary(dictionary);
        return this;
    }

    @Override
    public SpeechRecognizerSetup setFloat(String key, double value) {
        super.setFloat(key, value);
        return this;
    }

    @Override
    public SpeechRecognizerSetup setBoolean(String key, boolean value) {
        super.setBoolean(key, value);
        return this;
    }

    @Override
    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(config);
    }
}
