package com.quatevio.android.udm;

import android.content.Context;

import edu.cmu.pocketsphinx.Config;

import java.io.IOException;

/**
 * The trigger phrase recognizer: the keyword engine's recognizer, told the Context it serves.
 */
public class SpeechRecognizer extends edu.cmu.pocketsphinx.SpeechRecognizer {
    private Context _context;

    SpeechRecognizer(Config config) throws IOException {
        super(config);
    }

    public void setContext(Context context) {
        _context = context;
    }
}
