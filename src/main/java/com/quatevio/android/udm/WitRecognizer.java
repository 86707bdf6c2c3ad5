/*
 * Streams recorded audio to the wit.ai speech endpoint as one chunked HTTPS POST and turns the
 * JSON reply into a list of transcription alternatives. Callers must go through openConnection,
 * then transmitAudioData, then getResults. Each step runs on Util.UDM_EXECUTOR, and results come
 * back through AsyncTask.onPostExecute. The connection and its buffered output stream are shared
 * fields: openConnection creates them, transmitAudioData writes into the stream, and getResults or
 * cancel close them. The connected and cancelled flags let cancel work both before and after the
 * connection finishes opening.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class extends StreamingSpeechRecognizer to provide
 * streaming Speech to Text using www.wit.ai.
 */

public class WitRecognizer extends StreamingSpeechRecognizer {

    /**
     * Assigned in openConnection's background task and disconnected by either cancel or
     * getResults, whichever runs.
     */
    private HttpsURLConnection connection;
    /**
     * Wraps the request body in a buffer, so audio may sit unsent until getResults flushes it.
     */
    private DataOutputStream outputStream;
    /**
     * Becomes true only once the open has completed. Cancel checks it to decide whether there is
     * anything to close.
     */
    private boolean connected=false;
    /**
     * Once set by cancel, a pending openConnection completion no longer reports to its listener.
     */
    private boolean cancelled=false;

    /**
     * Class constructor.
     */
    public WitRecognizer(Context context) {
        super(context);
    }

    @Override
    public void openConnection(final ConnectionOpenListener listener) {
        // The background result is the IOException that occurred, or null on success.
        new AsyncTask<Void,Void,IOException>() {

            @Override
            protected IOException doInBackground(Void... v) {
                try {
                    connection = (HttpsURLConnection) new URL(
                            "https://api.wit.ai/speech?v=20170307&n=5").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setReadTimeout(30000);
                    connection.setConnectTimeout(30000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Bearer token authorization header for the speech API.
                    connection.setRequestProperty("Authorization",
                            "Bearer WIT_ACCESS_TOKEN_PLACEHOLDER");
                    // Declares the body as raw signed 16-bit samples at 16000 Hz, big-endian.
                    // Audio passed to transmitAudioData must already be in this format.
                    connection.setRequestProperty("Content-Type",
                            "audio/raw;encoding=signed-integer;bits=16;rate=16000;endian=big");

                    // Use Chunked Mode, since we don't know how much audio data will
                    // be supplied.
                    connection.setChunkedStreamingMode(0);

                    // Open the output stream
                    outputStream = new DataOutputStream(new BufferedOutputStream(
                            connection.getOutputStream()));

                    // A null result signals success to onPostExecute.
                    return null;
                }
                catch(IOException e) {
                    Log.d("WitRecognizer", "Got IOException in openConnection().", e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(IOException exception) {
                // If cancel ran while the open was still pending, it found connected false and did
                // nothing. Here connected is set and cancel is called again, so the new stream is
                // closed and the connection dropped. Neither listener callback fires.
                if (cancelled) {
                    Log.v("WitRecognizer", "Taking no action because operation was cancelled.");
                    if (exception==null) {
                        connected = true;

                        // We may have to cancel the speech to text operation, now
                        // that the connection is open.
                        WitRecognizer.this.cancel();
                    }
                    return;
                }
                if (exception==null) {
                    connected = true;
                    listener.onSuccess();
                }
                else {
                    // On failure the streams stay unusable, and connected stays false so cancel
                    // will not touch them.
                    connected = false;
                    listener.onError(exception);
                }
            }

        }.executeOnExecutor(Util.UDM_EXECUTOR);
    }

    @Override
    public void transmitAudioData(PipedOutputStream outStream) {
        // We can't get data directly from the PipedOutputStream, so we'll
        // wrap the underlying PipedInputStream, and get data from there.
        PipedInputStream tempStream;
        try {
            // Connecting a new PipedInputStream to the caller's output stream throws if that
            // stream is already connected; in that case no audio is sent.
            tempStream = new PipedInputStream(outStream);
        }
        catch(IOException e) {
            Log.e("WitRecognizer","Can't create input stream.", e);
            return;
        }
        final PipedInputStream inputStream = tempStream;

        // Execute on a background thread.
        Util.UDM_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {

                // Copies the pipe in 1024-byte chunks until read returns -1, which happens once
                // the writer closes its end. outputStream is only assigned in openConnection, so
                // that open must have succeeded before this loop starts writing.
                byte[] buffer = new byte[1024];
                int bytesRead;
                boolean done = false;
                while (!done) {
                    try {
                        bytesRead = inputStream.read(buffer, 0, buffer.length);
                        if (bytesRead == -1) {
                            Log.v("WitRecognizer", "End of input stream.");
                            done = true;
                        } else {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    } catch (IOException e) {
                        // Any read or write failure, such as writing after cancel has closed
                        // outputStream, ends the loop and closes the pipe's reading end.
                        Log.v("WitRecognizer", "IOException when reading input stream. "
                                + Log.exceptionToString(e));
                        done = true;
                        try {
                            inputStream.close();
                        } catch (IOException closeException) {
                        }
                    }
                }
            }
        });
    }

    @Override
    public void cancel() {
        // Set even when not yet connected, so a pending open cancels itself when it completes.
        cancelled = true;
        if (connected) {
            Log.v("WitRecognizer", "Cancelling Wit Streaming Recognition.");

            // No more data will be sent. Close the streams and disconnect.
            Util.UDM_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    } finally {
                        // Disconnects in finally, so the connection is dropped even if closing the
                        // stream throws.
                        connection.disconnect();
                    }
                    connected=false;
                }
            });
        }
    }

    @Override
    public void getResults(final SpeechToTextListener listener) {
        new AsyncTask<Void,Void,HttpResponseInfo>() {

            protected HttpResponseInfo doInBackground(Void... v) {
                HttpResponseInfo responseInfo = new HttpResponseInfo();
                try {
                    // Flush and close the output stream.
                    outputStream.flush();
                    // Closing the output stream ends the chunked request body. Only after that can
                    // the server's response be read.
                    outputStream.close();

                    InputStream inputStream;

                    // Depending on the response code from the server, we read the
                    // connection stream on error or not.
                    try {
                        // For some error status codes getInputStream throws FileNotFoundException.
                        // Falling back to the error stream keeps the server's error body for
                        // logging.
                        inputStream = new BufferedInputStream(connection.getInputStream());
                    }
                    catch(FileNotFoundException e) {
                        inputStream = new BufferedInputStream(connection.getErrorStream());
                    }

                    // Read the returned JSON string.
                    Writer stringWriter = new StringWriter();
                    char[] charBuffer = new char[1024];
                    try {
                        // Decodes the reply as UTF-8 and gathers it in 1024-char pieces.
                        Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        int bytesRead;
                        while ((bytesRead = reader.read(charBuffer)) != -1) {
                            stringWriter.write(charBuffer, 0, bytesRead);
                        }
                    } finally {
                        inputStream.close();
                    }
                    responseInfo.text = stringWriter.toString();
                    // The status is read after the body, once the exchange is complete.
                    responseInfo.responseCode = connection.getResponseCode();
                    responseInfo.responseMessage = connection.getResponseMessage();
                    responseInfo.exception = null;
                }
                catch(IOException e) {
                    Log.d("WitRecognizer", "Got IOException when getting speech recognition results.", e);
                    responseInfo.exception = e;
                }
                finally {
                    // Always disconnects, whether reading succeeded or failed.
                    connection.disconnect();
                }
                return responseInfo;
            }

            protected void onPostExecute(HttpResponseInfo responseInfo) {

                // The request is finished either way, so a later cancel has nothing to close.
                connected = false;
                if (responseInfo.exception!=null) {
                    // An IOException from flushing, connecting or reading is reported as a network
                    // error.
                    if (responseInfo.exception instanceof IOException) {
                        // We had trouble connecting to the server.
                        listener.onNetworkError();
                    }
                    else {
                        // Unexpected error
                        listener.onMiscError();
                    }
                    return;
                }

                // Only 2xx replies are parsed. For example, 200 goes on to JSON parsing, while 400
                // is logged with its body and reported as a miscellaneous error.
                if (responseInfo.responseCode>=200 && responseInfo.responseCode<=299) {
                    Log.v("WitRecognizer", "Transcription response code: " + responseInfo.responseCode);
                    Log.v("WitRecognizer", "Transcription response message: " + responseInfo.responseMessage);
                    Log.v("WitRecognizer", "Transcription response text from server: " + responseInfo.text);

                    try {
                        JSONTokener tokener = new JSONTokener(responseInfo.text);
                        JSONObject responseJson;
                        try {
                            // nextValue returns whatever the top-level value is. A JSON array or
                            // bare string fails this cast and is reported as a network error.
                            responseJson = (JSONObject) tokener.nextValue();
                        }
                        catch(ClassCastException e) {
                            // The response is not a JSON object.
                            Log.w("WitRecognizer","Got ClassCastException on response from Wit.ai: " +
                                responseInfo.text);
                            listener.onNetworkError();
                            return;
                        }
                        // Each element of the "outcomes" array contributes its "_text" value, in
                        // server order. Two outcomes give a two-element result, and an empty array
                        // gives an empty result to onSuccess. A missing key throws JSONException,
                        // which leads to onMiscError.
                        JSONArray outcomesArray = responseJson.getJSONArray("outcomes");
                        String[] results = new String[outcomesArray.length()];
                        for(int i=0; i<outcomesArray.length(); i++) {
                            JSONObject nextObj = outcomesArray.getJSONObject(i);
                            results[i] = nextObj.getString("_text");
                        }
                        listener.onSuccess(results);
                    }
                    catch(JSONException e) {
                        Log.e("WitRecognizer", "Transcription Response from Wit.ai could not be parsed: " +
                                responseInfo.text);
                        listener.onMiscError();
                    }
                }
                else {
                    Log.e("WitRecognizer", "Unexpected transcription response code: " +
                            responseInfo.responseCode);
                    Log.e("WitRecognizer", "Transcription response message: " +
                            responseInfo.responseMessage);
                    Log.e("WitRecognizer", "Transcription response text from server: " +
                            responseInfo.text);
                    listener.onMiscError();
                }
            }

        }.executeOnExecutor(Util.UDM_EXECUTOR);
    }

    @Override
    public String getType() {
        // Identifies this recognizer as type "wit".
        return "wit";
    }
}
