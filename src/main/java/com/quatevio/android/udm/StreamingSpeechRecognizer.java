package com.quatevio.android.udm;

import android.content.Context;

import java.io.IOException;
import java.io.PipedOutputStream;

// This abstract class is the model for all classes that perform streaming speech recognition
// (Audio is streamed to the server as it is received and the text is returned at the end of the speech.)

public abstract class StreamingSpeechRecognizer {
    /**
     * Receives the outcome of getResults(): the recognized texts on success, or one of the two
     * error callbacks.
     */
    public interface SpeechToTextListener {
        public void onSuccess(String[] results);
        public void onNetworkError();     // can't create network connection
        public void onMiscError();        // general error
    }

    public interface ConnectionOpenListener {
        public void onSuccess();          // connection created successfully
        public void onError(IOException e);   // can't create connection
    }


    /**
     * Context shared with subclasses; it is never replaced after construction.
     */
    protected Context _c;

    public StreamingSpeechRecognizer(Context ctx) {
        _c = ctx;
    }


    // This method forces cancellation
    public abstract void cancel();


    // Returns a string indicating the type of speech recognizer
    public abstract String getType();


    // Opens a connection to the speech recognition server.
    // This is called before any audio data is available yet.
    public abstract void openConnection(ConnectionOpenListener listener);


    // This method transmits all audio data from the given stream.
    public abstract void transmitAudioData(PipedOutputStream out);


    // Returns the results, once transmitAudioData() has completed.
    public abstract void getResults(SpeechToTextListener listener);



    /**
     * Plain field holder for one HTTP exchange. Nothing in this class fills it.
     */
    protected class HttpResponseInfo {
        public int responseCode;
        public String responseMessage;
        public String text;
        public Exception exception;
    }
}
