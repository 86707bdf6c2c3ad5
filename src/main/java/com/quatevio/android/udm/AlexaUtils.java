/*
 * Connects the app to the Alexa Voice Service: it gets access tokens from the Amazon authorization
 * manager, keeps a long-lived downchannel GET open to receive directives, sends events as
 * multipart POSTs, and pings every five minutes. Incoming multipart bodies are split into JSON
 * directives and binary audio parts, matched by content ID, and handed to the Callback on the main
 * thread with the message ID of the request that caused them. One fair semaphore makes the
 * downchannel open and the event requests take turns. Alert directives are stored in two SQLite
 * tables created by the constructor, their assets are downloaded in the background and exact
 * alarms are scheduled, and those rows feed the AlertsState context object. SetIndicator
 * directives post a notification and queue audio cues that play one after another.
 */
package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager;
import com.amazon.identity.auth.device.authorization.api.AuthzConstants;
import com.amazon.identity.auth.device.shared.APIListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 *  Utilities to interact with Alexa
 */

public class AlexaUtils {
    /**
     * Used for system services, preferences, intents and resources; when it is an Activity,
     * runOnUiThread hands work to that Activity instead of building a main-looper Handler.
     */
    private Context context;
    /**
     * Shared client for event, ping and capabilities requests; the downchannel builds a copy of it
     * with every timeout disabled, so settings added here carry over to that copy.
     */
    private OkHttpClient httpClient;
    /**
     * Built once in the constructor with an empty bundle; getAccessToken asks it for a token on
     * the "alexa:all" scope every time a request is about to be made.
     */
    private AmazonAuthorizationManager authManager;
    /**
     * Most recent token, written only by getAccessToken's success handler and read whenever a
     * request's Bearer header is built, so a request object built before a refresh keeps the older
     * token.
     */
    private String accessToken;
    /**
     * Counts consecutive THROTTLING_EXCEPTION responses in handleResponse; it returns to 0 as soon
     * as any directive is handed to the callback, so it covers one run of throttled retries.
     */
    public int _tryCount;
    /**
     * One counter for both kinds of token failure in getAccessToken (null token or AuthError);
     * reaching 5 ends the retry round with onError.
     */
    private int tokenFailureCount;
    /**
     * Default shared preferences; besides the endpoint they hold the capabilities version code,
     * interaction and inactivity-report times, and the notification indicator flags.
     */
    private SharedPreferences prefs;
    /**
     * Base URL read once in the constructor; paths are appended with no separator, so the stored
     * value must end in a slash like the default does.
     */
    private String endpoint;

    /**
     * True after the downchannel answered with a 2xx code; the drop counter only grows when a
     * failure happens while this is true, so repeated failed reconnects count as one drop.
     */
    private boolean downchannelUp;
    /**
     * Set by closeDownchannel and read by every reconnect path, including the 60-second delayed
     * retries, which check it again when they run; nothing in this class sets it back to false.
     */
    private boolean downchannelClosed;


    // Prevent more than one request at a time.
    private Semaphore requestSemaphore;

    // The time between retries on capabilities message in the event of
    // a 500 error from Alexa.
    private int retryDelaySeconds = 1;

    /**
     * Number of times an up downchannel went down; below 30 the verbose header and protocol logs
     * are written, at exactly 30 one final message is logged, and above 30 drops are silent.
     */
    private int downchannelDropCount;

    /**
     * Receives directives, network errors and empty recognition results; every call in this class
     * goes through runOnUiThread first.
     */
    private Callback callback;

    /**
     * Non-null while the ping loop exists; startPings refuses to create a second loop and
     * stopPings cancels and clears it.
     */
    private AsyncTask<Void,Void,Void> pingTask;

    /**
     * The open downchannel response, kept in a field so closeDownchannel can close its body; that
     * makes the blocked multipart read throw IOException, which ends the stream loop.
     */
    private Response downchannelResponse;

    /**
     * Used when the "alexa_endpoint" preference is absent.
     */
    public static final String DEFAULT_ALEXA_ENDPOINT =
            "https://avs-alexa-na.amazon.com/";
    /**
     * Path segment put between the endpoint and "directives" or "events"; the ping URL does not
     * include it.
     */
    public static final String ALEXA_VERSION = "v20160207/";

    /**
     * Run in the constructor after the tables exist; they speed the alert_id lookups made by
     * downloadAlertAssets and processDeleteAlertDirective.
     */
    private static final String[] indexStatements = { "create index if not exists alert_id_index on alexa_alert_assets(alert_id)",
            "create index if not exists asset_id_index on alexa_alert_assets(asset_id)"};

    /**
     * Values stored in alexa_alerts.type; getAlertState maps 1 to TIMER, 3 to REMINDER and every
     * other value to ALARM.
     */
    public static final int ALERT_TYPE_TIMER = 1;
    public static final int ALERT_TYPE_ALARM = 2;
    public static final int ALERT_TYPE_REMINDER = 3;

    /**
     * Read by getIdleContext to report a SpeechState with this directive's token and offset; this
     * class never assigns it.
     */
    public static AlexaAudioDirective _lastSpeechSynthDirective;
    /**
     * Read by getIdleContext to build the PlaybackState from its token, currentOffset and
     * duration; this class never assigns it.
     */
    public static AlexaAudioDirective _lastAudioPlayerDirective;

    // Data structures and vars to help manage SetIndicator directives
    private LinkedList<AlexaDirective> indicatorQueue = new LinkedList<>();
    /**
     * True while playNextIndicatorAudio has a sound in progress; processSetIndicatorDirective only
     * starts the playback chain when it is false, otherwise the queued directive waits for the
     * completion listener.
     */
    private boolean isPlayingIndicator = false;
    /**
     * Together with lastIndicatorPlayTime, suppresses replaying the same asset ID within 15
     * minutes; processClearIndicatorDirective resets it to an empty string.
     */
    private String lastIndicatorAssetId = "";
    /**
     * Wall-clock milliseconds of the last indicator sound that was actually started, not of
     * skipped ones.
     */
    private long lastIndicatorPlayTime = 0;
    /**
     * Fixed ID, so each new SetIndicator notification replaces the previous one and ClearIndicator
     * can cancel it by the same number.
     */
    public static final int NOTIFICATION_ID = 2829;

    /**
     * The listener is passed straight to getAccessToken at the end, so it fires once a token
     * arrives or after five failed attempts; the tables and indices are created before that call.
     */
    public AlexaUtils(Context inContext, OkHttpClient client,
               final APIListener listener, Callback inCallback) {
        context = inContext;
        httpClient = client;
        tokenFailureCount = 0;
        authManager = new AmazonAuthorizationManager(context, Bundle.EMPTY);
        callback = inCallback;

        downchannelClosed = false;

        // One permit with fairness on, so waiting threads get the permit in arrival order; the
        // downchannel holds it only until its response headers arrive, while event senders hold it
        // across all their throttling retries.
        requestSemaphore = new Semaphore(1, true);
        downchannelUp = false;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Reset counter of how many times the downchannel has been stopped.
        downchannelDropCount = 0;

        // Read once here; a later change to the preference has no effect on this instance.
        endpoint = prefs.getString("alexa_endpoint", DEFAULT_ALEXA_ENDPOINT);

        _tryCount = 0;

        // Create the alert state tables in the database
        //
        // The "asset_play_order" column is a list of asset IDs separated
        // with the tab character.
        //
        // The "name" column is optional and not required.
        Util.db().execSQL("create table if not exists alexa_alerts (_id integer primary key autoincrement, token text not null, type integer not "
                        + "null, timestamp integer not null, is_currently_active integer, "
                        + "asset_play_order text, background_asset text, "
                        + "loop_count integer not null, loop_pause integer not "
                        + "null, name text)");
        // Each asset row points at its alert by alert_id; data stays empty and was_downloaded
        // stays 0 until downloadAlertAssets stores the bytes.
        Util.db().execSQL("create table if not exists alexa_alert_assets (_id integer primary key autoincrement, alert_id integer not null, "
                        + "asset_id text not null, url text not null, was_downloaded integer not null, data blob)");
        // Indices are created after both tables, since each statement names a table.
        for (String statement : indexStatements) {
            Util.db().execSQL(statement);
        }

        // Upgrade from original database schema (before new alert properties
        // were added) to the new schema?
        if (!Util.doesColumnExist(Util.db(), "alexa_alerts", "asset_play_order")) {
            // Only asset_play_order is checked; if it exists, the other added columns are assumed
            // to exist too.
            Log.v("AlexaUtils", "Database needs upgraded. Doing it.");

            // Create new columns.
            try {
                // All five ALTER statements share one try, so if one fails the later ones and the
                // backfill are not run and only a log entry remains.
                Util.db().execSQL("alter table alexa_alerts add column asset_play_order text");
                Util.db().execSQL("alter table alexa_alerts add column background_asset text");
                Util.db().execSQL("alter table alexa_alerts add column loop_count integer");
                Util.db().execSQL("alter table alexa_alerts add column loop_pause integer");
                Util.db().execSQL("alter table alexa_alerts add column name text");
                // Existing rows get defaults that mean no play order, no background asset, play
                // once and no pause between loops.
                Util.db().execSQL("update alexa_alerts set asset_play_order='', background_asset='', loop_count=1, loop_pause=0, name=''");
            } catch (Exception e) {
                Log.e("AlexaUtils", "Can't upgrade database.", e);
            }
        } else {
            Log.v("AlexaUtils", "Database does not need upgraded.");
        }

        // Starts the first token fetch; the caller learns the outcome only through the listener
        // given to the constructor.
        getAccessToken(listener);
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread; the Handler path
     * always posts, so the task runs later even when called from the main thread.
     */
    void runOnUiThread(Runnable r) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(r);
        } else {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(r);
        }
    }

    /*
     *  Update the access token that will be used in future requests.
     *
     *  The callback is called when the operation is complete, and success
     *  or error information is passed back.
     */

    public void getAccessToken(final APIListener listener) {
        // Null tokens and auth errors both count toward a single limit of 5. A received token
        // resets the count, and callers also set it to 0 before a fresh round.
        APIListener myListener = new APIListener() {
            // Called by the authorization manager; a null token is handled as a failure and
            // retried rather than passed on.
            @Override
            public void onSuccess(Bundle bundle) {
                // Writes the shared field before any check, so a null here also clears the
                // previous token until a later success.
                accessToken = bundle.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val);
                if (accessToken == null) {
                    // Do not provide error text to user. Instead try again a second later!
                    Log.d("AlexaUtils", "Access token is null.");
                    // Example: four null tokens in a row each sleep one second and retry; the
                    // fifth brings the count to 5 and calls onError(null), which is why every
                    // listener in this class checks authError for null.
                    tokenFailureCount++;
                    if (tokenFailureCount >= 5) {
                        listener.onError(null);
                    } else {
                        // Need to delay a second before the retry.
                        try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                        // The one-second sleep happens on the thread that delivered this callback;
                        // the new getToken call is then posted to the main thread, and the same
                        // outer listener is reused so the final result still reaches the original
                        // caller.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAccessToken(listener);
                            }
                        });
                    }
                } else {
                    // A success clears the count so the next round of retries starts fresh.
                    tokenFailureCount = 0;
                    listener.onSuccess(bundle);
                }
            }

            @Override
            public void onError(AuthError authError) {
                // Reads the error type and message directly, so this path expects a non-null
                // AuthError from the manager.
                Log.d("AlexaUtils", "Error getting access token. (" +
                        authError.getType() + " / " + authError.getMessage() + ")");

                // Don't give up after a single failed request.
                tokenFailureCount++;
                // Shares the same limit as null tokens, so a mix such as two nulls and three
                // errors also ends the round with this error.
                if (tokenFailureCount >= 5) {
                    listener.onError(authError);
                } else {
                    // Need to delay a second before the retry.
                    try {Thread.sleep(1000);} catch (InterruptedException ex) {}
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getAccessToken(listener);
                        }
                    });
                }
            }
        };

        // Every retry goes back through this call with the same scope.
        authManager.getToken(new String[]{"alexa:all"}, myListener);
    }

    /*
     *  Put out a "feeler" request for the downchannel and keep it alive.
     *
     *  This should be called as soon as authorization and registration are
     *  complete, and again if it ever drops out.
     *
     *  In the event that the downchannel cannot be established, this
     *  method will retry automatically. Disconnects due to access token
     *  failure will be detected and fixed by getting a new access token.
     *
     *  A lock is used prevent multiple simultaneous downchannel requests,
     *  which lead to errors.
     */

    public void establishDownchannel() {
        // All code inside this Runnable will execute on a separate thread,
        // except for certain calls to runOnUiThread().
        Util.UDM_EXECUTOR.execute(new Runnable() {
            // Runs on the app executor; the execute() below blocks this worker for the whole life
            // of the connection, so it must never run on the main thread.
            @Override
            public void run() {
                // Tells the IOException handler whether it must release the permit; it is true
                // only while execute() is in progress.
                boolean acquiredSemaphore = false;
                try {
                    // The token is read when the request is built, so a refreshed token is only
                    // used when establishDownchannel is called again, which is what every
                    // reconnect path does.
                    Request request = new Request.Builder()
                            .url(endpoint + ALEXA_VERSION + "directives")
                            .header("Authorization", "Bearer " + accessToken)
                            .build();

                    // Get a version of the httpClient with disabled socket
                    // timeouts so this connection stays alive.
                    OkHttpClient longClient = httpClient.newBuilder()
                            .readTimeout(0, TimeUnit.SECONDS)
                            .writeTimeout(0, TimeUnit.SECONDS)
                            .connectTimeout(0, TimeUnit.SECONDS)
                            .build();

                    // Acquire the lock. This will prevent errors from
                    // multiple simultaneous requests.
                    requestSemaphore.acquireUninterruptibly();
                    // Set right after acquiring so that an IOException thrown by execute() still
                    // leads to a release in the catch block.
                    acquiredSemaphore = true;
                    // Returns once the response headers arrive; the multipart body is read later
                    // while the connection stays open.
                    downchannelResponse = longClient.newCall(request).execute();
                    // Released as soon as headers arrive, so events can be sent while the
                    // downchannel body is still streaming.
                    requestSemaphore.release();
                    acquiredSemaphore = false;
                            /*
                             * This thread will hang on the execute()
                             * call until the server disconnects us or sends
                             * some messages.
                             */

                    if (downchannelDropCount < 30) {
                        // Logging is gated by the drop count so a connection that keeps dropping
                        // does not flood the log.
                        Log.v("AlexaUtils-Downchannel", "Response Protocol: " + downchannelResponse.protocol().toString());
                        Log.v("AlexaUtils-Downchannel", "Response Code: " + downchannelResponse.code());
                    }
                    // Once 30 drops have been counted this condition no longer holds, so
                    // downchannelUp stays false and later drops are neither counted nor logged.
                    if (!downchannelUp && downchannelResponse.code() >= 200 &&
                            downchannelResponse.code() < 300 && downchannelDropCount < 30) {
                        Log.v("AlexaUtils-Downchannel", "Downchannel is UP.");
                        // Downchannel is up.
                        downchannelUp = true;
                    }
                    Headers headers = downchannelResponse.headers();
                    if (downchannelDropCount < 30) {
                        for (String name : headers.names()) {
                            Log.v("AlexaUtils-Downchannel", "Header: " + name + ": " + headers.get(name));
                        }
                    }
                    // May be null; a null value is matched against an empty string so the regex
                    // below simply finds no boundary.
                    String contentType = downchannelResponse.header("content-type");
                    if (!Util.isValid(contentType)) {
                        Log.w("AlexaUtils-Downchannel", "No content-type header found.");
                    }
                    // Should look something like this: multipart/mixed; boundary=...
                    Matcher matcher = Pattern.compile("boundary=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType == null ? "" : contentType);
                    // No boundary means the body is read as a single JSON error object; e.g. a
                    // content type of "application/json" lands here.
                    if (!matcher.find()) {
                        // Reading the body as a string consumes it, so no stream is left to parse
                        // afterwards.
                        String containText = downchannelResponse.body().string();
                        // HTTP 400 with code UNAUTHORIZED_REQUEST_EXCEPTION usually means the access token has expired
                        JSONObject obj = (JSONObject) new JSONTokener(containText).nextValue();
                        // Only a payload.code of UNAUTHORIZED_REQUEST_EXCEPTION starts a token
                        // refresh; other error bodies are only logged.
                        if (obj.has("payload") && obj.getJSONObject("payload").has("code") &&
                                obj.getJSONObject("payload").getString("code").equals("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                            // Cleared so the refresh gets its full five attempts even if earlier
                            // failures were counted.
                            tokenFailureCount = 0;
                            Log.v("AlexaUtils-Downchannel", obj.toString(2));
                            // Try to update the access token and reestablish the downchannel.
                            getAccessToken(new APIListener() {
                                @Override
                                public void onSuccess(Bundle bundle) {
                                    Log.d("AlexaUtils", "Alexa was rejecting access token. New token successfully retrieved: " + bundle.getString(AuthzConstants.BUNDLE_KEY.TOKEN.val));
                                    // The reconnect is posted to the main thread, where
                                    // establishDownchannel queues a fresh executor task that
                                    // builds its request with the new token.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            establishDownchannel();
                                        }
                                    });
                                }

                                @Override
                                public void onError(AuthError authError) {
                                    if (authError != null) {
                                        Log.d("AlexaUtils", "Downchannel was closed. Could not get a new access token. " + authError.getMessage());
                                        // Only I/O-type auth errors schedule a retry; other types,
                                        // and the null error left after five null tokens, leave
                                        // the downchannel down until something else calls
                                        // establishDownchannel.
                                        if (authError.getType().equals(AuthError.ERROR_TYPE.ERROR_IO)) {
                                            // Retry in 60 seconds.
                                            Handler h = new Handler(Looper.getMainLooper());
                                            // Fires after 60000 ms on the main looper and reads
                                            // the field at that moment, so a closeDownchannel call
                                            // during the wait cancels the reconnect.
                                            h.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                // Need to get latest value of downchannelClosed.
                                                if (!downchannelClosed) {
                                                    establishDownchannel();
                                                }}
                                            }, 60000);
                                        }
                                    } else {
                                        Log.d("AlexaUtils", "Downchannel was closed. Could not get a new access token.");
                                    }
                                }

                            });
                        } else if (!containText.contains("THROTTLING_EXCEPTION")) {
                            // In this branch and the throttling branch the task ends normally
                            // without throwing, so no reconnect is scheduled from here.
                            Log.w("AlexaUtils-Downchannel", "No boundary in content-type: " + contentType + " / " + containText);
                        } else {
                            Log.d("AlexaUtils-Downchannel", "No boundary in content-type: " + contentType + " / " + containText);
                        }
                    } else {
                        // Example: "multipart/related; boundary=abc123; type=x" gives "abc123",
                        // because the group stops at the first semicolon or whitespace.
                        String boundary = matcher.group(1);
                        // Per connection, maps a content ID (with "cid:" removed) to the directive
                        // whose audio arrives in a later part; entries still waiting when the
                        // stream ends are discarded with the map.
                        HashMap<String, AlexaDirective> audioContentWaitingFor = new HashMap<String, AlexaDirective>();
                        MultipartStream multipartStream = new MultipartStream(downchannelResponse.body().byteStream(), boundary.getBytes("UTF-8"));
                        // False when no first boundary is found; the loop is then skipped and the
                        // stream-ended exception below triggers a reconnect.
                        boolean nextPart = multipartStream.skipPreamble();
                        while (nextPart) {
                            // Read JSON or attachment
                            String partHeaders = multipartStream.readHeaders();
                            // Logged for every part regardless of the drop count.
                            Log.v("AlexaUtils-Downchannel", "Part Headers: " + partHeaders);
                            // Example: "Content-Type: application/json; charset=UTF-8" gives
                            // "application/json", since the greedy match backs off to the last
                            // word boundary before the semicolon.
                            Matcher contentTypeMatcher = Pattern.compile("content-type: (\\S+)\\b", Pattern.CASE_INSENSITIVE).matcher(partHeaders);
                            if (!contentTypeMatcher.find()) {
                                // A part without a content type ends the stream like a disconnect,
                                // so the catch block below reconnects.
                                throw new IOException("No content-type header downchannel part.");
                            }
                            String partContentType = contentTypeMatcher.group(1).toLowerCase();
                            // Angle brackets are stripped, e.g. "Content-ID: <abc>" gives "abc";
                            // an empty string means the part has no ID.
                            Matcher contentIdMatcher = Pattern.compile("content-id: <(\\S+)>", Pattern.CASE_INSENSITIVE).matcher(partHeaders);
                            String partContentId = "";
                            if (contentIdMatcher.find()) {
                                partContentId = contentIdMatcher.group(1);
                            }

                            ByteArrayOutputStream partBuffer = new ByteArrayOutputStream();
                            // The whole part is buffered in memory before it is looked at.
                            multipartStream.readBodyData(partBuffer);
                            if (partContentType.equals("application/octet-stream")) {
                                Log.v("AlexaUtils-Downchannel", "Part Data: " + partBuffer.size() + " bytes; Content ID: " + partContentId);
                                if (!Util.isValid(partContentId)) {
                                    Log.w("AlexaUtils", "Content ID missing in downchannel binary attachment.");
                                } else {
                                    // Matching needs the JSON part to arrive earlier on the same
                                    // stream; a binary part that comes first finds no entry and is
                                    // dropped.
                                    if (audioContentWaitingFor.containsKey(partContentId)) {
                                        final AlexaDirective directive = audioContentWaitingFor.get(partContentId);
                                        // Attached audio is passed as bytes with a null URL, while
                                        // the http branch below passes a null byte array and the
                                        // URL.
                                        directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, partBuffer.toByteArray(), null);
                                        // Removing the entry keeps only directives still waiting
                                        // for audio in the map.
                                        audioContentWaitingFor.remove(partContentId);

                                        // Back on UI thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Downchannel directives are not answers to any
                                                // request of ours, so they are reported with message
                                                // ID 0.
                                                callback.onDirectiveReceived(directive, 0);
                                            }
                                        });
                                    } else {
                                        Log.w("AlexaUtils", "Can't find matching directive for contentID: " + partContentId);
                                    }
                                }
                            } else {
                                String partText = new String(partBuffer.toByteArray(), "UTF-8");
                                if (partContentType.equals("application/json")) {
                                    JSONObject partVal = (JSONObject) new JSONTokener(partText).nextValue();
                                    Log.v("AlexaUtils-Downchannel", partVal.toString(2));
                                    final AlexaDirective directive = new AlexaDirective(partVal);
                                    // Speak directives need their audio: a cid: URL waits for its
                                    // attachment, an http URL is delivered at once, and any other
                                    // form is logged and dropped.
                                    if (directive.namespace.equals("speechsynthesizer") &&
                                            directive.name.equals("speak")) {
                                        // Speak directive. We'll need the audio, so wait for that.
                                        String speechUrl = directive.jsonDirective.getJSONObject("payload").getString("url");
                                        if (speechUrl.toLowerCase().startsWith("cid:")) {
                                            // Only a leading "cid:" is removed, in any letter
                                            // case; e.g. "CID:xyz" becomes "xyz".
                                            speechUrl = speechUrl.replaceAll("(?i)^cid:", "");
                                            audioContentWaitingFor.put(speechUrl, directive);
                                        } else if (speechUrl.toLowerCase().startsWith("http")) {
                                            directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, null, speechUrl);

                                            // Back on UI thread
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onDirectiveReceived(directive, 0);
                                                }
                                            });
                                        } else {
                                            Log.w("AlexaUtils", "Can't parse downchannel speech URL: " + speechUrl);
                                        }
                                    } else if (directive.namespace.equals("audioplayer") &&
                                            directive.name.equals("play")) {
                                        // A missing key anywhere on this path throws
                                        // JSONException, which ends this task through the handler
                                        // at the bottom without a reconnect.
                                        String audioUrl = directive.jsonDirective.getJSONObject("payload").getJSONObject("audioItem").getJSONObject("stream").getString("url");
                                        if (audioUrl.toLowerCase().startsWith("cid:")) {
                                            audioUrl = audioUrl.replaceAll("(?i)^cid:", "");
                                            // Uses the same waiting map as speech, so a later
                                            // binary part with this ID completes the play
                                            // directive.
                                            audioContentWaitingFor.put(audioUrl, directive);
                                        } else if (audioUrl.toLowerCase().startsWith("http")) {
                                            directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, null, audioUrl);

                                            // Back on UI thread
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onDirectiveReceived(directive, 0);
                                                }
                                            });
                                        } else {
                                            Log.w("AlexaUtils", "Can't parse downchannel audio URL: " + audioUrl);
                                        }
                                    } else {
                                        // Back on UI thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Directives that need no audio are delivered as
                                                // soon as their JSON part is parsed.
                                                callback.onDirectiveReceived(directive, 0);
                                            }
                                        });
                                    }
                                } else {
                                    // Parts of other content types are logged with their text and
                                    // then skipped; the loop goes on to the next boundary.
                                    Log.w("AlexaUtils-Downchannel", "Unexpected content-type: " + partContentType);
                                    Log.w("AlexaUtils-Downchannel", "Part Text: " + partText);
                                }
                            }

                            // Read the boundary (usually).
                            nextPart = multipartStream.readBoundary();
                        }
                        // The server ended the stream, so it is handled like a dropped connection.
                        throw new IOException("Downchannel stream ended.");
                    }
                } catch (IOException ex) {
                    // Server disconnected us for whatever reason.

                    // Close the input stream if it is open.
                    if (downchannelResponse != null) {
                        // Closes the body left by this attempt; the null check covers a failure
                        // before any response has been stored.
                        downchannelResponse.body().close();
                    }

                    // True only when execute() itself threw, because the permit was already
                    // released once headers arrived.
                    if (acquiredSemaphore) {
                        requestSemaphore.release();
                    }

                    if (downchannelClosed) {
                        // Reached after closeDownchannel, since closing the body makes the blocked
                        // read throw; no reconnect is made.
                        Log.v("AlexaUtils-Downchannel", "Downchannel closed. It will not be reestablished.");
                    } else {
                        if (downchannelUp) {
                            // Counted only on a change from up to down, so a run of failed
                            // reconnects while already down counts once.
                            downchannelDropCount++;

                            if (downchannelDropCount == 30) {
                                // At exactly 30 this message is logged once; later drops skip both
                                // branches.
                                Log.d("AlexaUtils", "The downchannel has dropped its connection 30 times since the app has started. I'm no longer logging these events.", ex);
                            } else if (downchannelDropCount < 30) {
                                Log.d("AlexaUtils-Downchannel", "Downchannel is DOWN. I will try repeatedly to reestablish.", ex);
                            }

                            downchannelUp = false;
                        }
                        // Every failure that is not a deliberate close refreshes the token before
                        // reconnecting, so the new connection carries a current token.
                        tokenFailureCount = 0;
                        getAccessToken(new APIListener() {
                            @Override
                            public void onSuccess(Bundle bundle) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the main thread, in case
                                        // closeDownchannel ran while the token was being fetched.
                                        if (!downchannelClosed) {
                                            establishDownchannel();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(AuthError authError) {
                                if (authError != null) {
                                    Log.d("AlexaUtils", "Downchannel was closed. Could not get a new access token. " + authError.getMessage());
                                    if (authError.getType().equals(AuthError.ERROR_TYPE.ERROR_IO)) {
                                        // Retry in 60 seconds.
                                        Handler h = new Handler(Looper.getMainLooper());
                                        // Same 60-second retry as in the unauthorized path, used
                                        // only for I/O-type auth errors.
                                        h.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Need to get latest value of downchannelClosed.
                                                if (!downchannelClosed) {
                                                    establishDownchannel();
                                                }
                                            }
                                        }, 60000);
                                    }
                                } else {
                                    Log.d("AlexaUtils", "Downchannel was closed. Could not get a new access token.");
                                }
                            }

                        });
                    }
                } catch (JSONException ex) {
                    // JSON errors end the task without a reconnect, which leaves downchannelUp
                    // unchanged and the connection closed.
                    Log.e("AlexaUtils", "Got JSONException in downchannel.", ex);
                }
            }
        });
    }

    /**
     * The flag is set before the close so the IOException that the close produces is treated as
     * deliberate and no reconnect follows; establishDownchannel itself does not check the flag
     * when called.
     */
    public void closeDownchannel() {
        downchannelClosed = true;
        // If there is a downchannel, close it.
        if (downchannelResponse != null) {
            // Close it on a background thread.
            Util.UDM_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    // Reads the field when the task runs, so it closes whatever response is
                    // current then.
                    downchannelResponse.body().close();
                }
            });
        }
    }

    /*
     * Every five minutes, send a ping to Alexa.
     *
     * If Alexa responds with an UNAUTHORIZED error, a new access token
     * is requested.
     */

    public void startPings() {
        // Guard against a second loop; stopPings must run before pings can be started again.
        if (pingTask != null) {
            Log.d("AlexaUtils", "An attempt was made to start the Pings even though they should already be occurring.");
            return;
        }
        // The loop sleeps first, so the first ping goes out 300000 ms (five minutes) after
        // startPings and then one every five minutes.
        pingTask = new AsyncTask<Void,Void,Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                while (true) {
                    try {
                        Thread.sleep(300000);
                        // The ping URL has no version segment, and the token is read each time so
                        // a refreshed token is picked up by the next ping.
                        Request request = new Request.Builder()
                                .url(endpoint + "ping")
                                .header("Authorization", "Bearer " + accessToken)
                                .build();
                        // Uses the normal client and does not take the semaphore, so a ping can
                        // run alongside an event request or the downchannel.
                        Response response = httpClient.newCall(request).execute();
                        if (!response.isSuccessful()) {
                            // Reading the body as a string also closes it.
                            String codeText = response.body().string();
                            Log.d("AlexaUtils", "Ping Failed: " + response.code() + " / " + response.message() + " / " + codeText);
                            // A refresh here only replaces accessToken for later requests; the
                            // listener just logs and the downchannel is not reopened.
                            if (codeText.contains("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                                Log.v("AlexaUtils", "Attempting to get new access token.");
                                getAccessToken(new APIListener() {
                                    @Override
                                    public void onSuccess(Bundle bundle) {
                                        Log.v("AlexaUtils", "New access token successfully retrieved.");
                                    }

                                    @Override
                                    public void onError(AuthError authError) {
                                        if (authError != null) {
                                            Log.v("AlexaUtils", "Could not get new access token: " + authError.getMessage());
                                        } else {
                                            Log.v("AlexaUtils", "Could not get new access token");
                                        }
                                    }

                                });
                            }
                        } else {
                            String codeText = response.body().string();
                            // Any 2xx code other than 204 is logged as unexpected, but the loop
                            // carries on either way.
                            if (response.code() != 204) {
                                Log.w("AlexaUtils", "Unexpected Ping Response: " + response.code() + " / " + response.message() + " / " + codeText);
                            } else {
                                Log.v("AlexaUtils", "Ping Response: " + response.code() + " / " + response.message() + " / " + codeText);
                            }
                        }
                    } catch (InterruptedException ex) {
                        // stopPings cancels with interruption; an interrupt during the five-minute
                        // sleep ends the loop here.
                        return null;
                    } catch (final IOException ex) {
                        Log.d("AlexaUtils", "IOException when sending ping.");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Network errors are reported to the callback and the loop
                                // continues; the next try comes after another five-minute sleep.
                                callback.onNetworkError(ex);
                            }
                        });
                    }
                }
            }
        };

        // Run on the app's executor.
        pingTask.executeOnExecutor(Util.UDM_EXECUTOR);
    }

    /**
     * cancel(true) interrupts the loop's thread; clearing the field lets startPings create a new
     * loop later.
     */
    public void stopPings() {
        if (pingTask != null) {
            pingTask.cancel(true);
        }
        pingTask = null;
    }

    /**
     * Used only for log messages; reads the header from "event" when present, otherwise from
     * "directive", and returns "Unknown" if any needed key is missing.
     */
    private String describeDirective(JSONObject directive) {
        JSONObject messageHeader = null;
        try {
            if (directive.has("event")) {
                messageHeader = directive.getJSONObject("event").getJSONObject("header");
            }  else {
                messageHeader = directive.getJSONObject("directive").getJSONObject("header");
            }
            return "Name: " + messageHeader.getString("name") + "; " +
                    "Msg ID: " + messageHeader.getString("messageId");
        } catch (JSONException ex) {
            return "Unknown";
        }
    }

    /*
     * Parse the multipart output in a POST HTTP response.
     */
    private void parseMultipartResponse(Response response, ArrayList<JSONObject> jsonObjects,
                                        HashMap<String, byte[]> attachments)
            throws JSONException, IOException
    {
        // If there's no text in the POST body, get out without any further
        // parsing.
        if (response.code() == 204) {
            // A 204 has no body, so both output collections stay empty and handleResponse returns
            // false.
            response.body().close();
            return;
        }

        // Every response header is logged before parsing.
        Headers headers = response.headers();
        for (String name : headers.names()) {
            Log.v("AlexaUtils-Received", "Header: " + name + ": " + headers.get(name));
        }
        String contentType = response.header("content-type");
        if (!Util.isValid(contentType)) {
            // Reading the body for the log consumes and closes it; nothing is added to either
            // collection.
            Log.w("AlexaUtils", "No content-type header found. Message body: " + response.body().string());
            return;
        } else {
            // Should look something like this: multipart/mixed; boundary=...
            Matcher matcher = Pattern.compile("boundary=([^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
            // A body without a boundary is treated as one JSON object and added as a directive, so
            // an error object from Alexa still reaches handleResponse.
            if (!matcher.find()) {
                String containText = response.body().string();
                JSONObject obj = (JSONObject) new JSONTokener(containText).nextValue();
                jsonObjects.add(obj);
                Log.d("AlexaUtils", "No boundary in content-type: " + contentType + " / " + containText);
            } else {
                String boundary = matcher.group(1);
                MultipartStream multipartStream = new MultipartStream(response.body().byteStream(), boundary.getBytes("UTF-8"));
                // When no first boundary is found the loop is skipped and only the final close
                // runs.
                boolean nextPart = multipartStream.skipPreamble();
                while (nextPart) {
                    // Read JSON or attachment
                    String partHeaders = multipartStream.readHeaders();
                    Log.v("AlexaUtils-Received", "Part Headers: " + partHeaders);
                    Matcher contentTypeMatcher = Pattern.compile("content-type: (\\S+)\\b", Pattern.CASE_INSENSITIVE).matcher(partHeaders);
                    // A part without a content type aborts the whole response, closing the body
                    // first.
                    if (!contentTypeMatcher.find()) {
                        response.body().close();
                        throw new IOException("No content-type header in Alexa command response part.");
                    }
                    String partContentType = contentTypeMatcher.group(1).toLowerCase();
                    Matcher contentIdMatcher = Pattern.compile("content-id: <(\\S+)>", Pattern.CASE_INSENSITIVE).matcher(partHeaders);
                    String partContentId = "";
                    if (contentIdMatcher.find()) {
                        partContentId = contentIdMatcher.group(1);
                    }

                    ByteArrayOutputStream partBuffer = new ByteArrayOutputStream();
                    multipartStream.readBodyData(partBuffer);
                    // Binary parts are only collected here; handleResponse pairs them with
                    // directives later by content ID.
                    if (partContentType.equals("application/octet-stream")) {
                        Log.v("AlexaUtils-Received", "Part Data: " + partBuffer.size() + " bytes; Content ID: " + partContentId);
                        if (!Util.isValid(partContentId)) {
                            response.body().close();
                            // A binary part without an ID cannot be paired, so the whole response
                            // is aborted.
                            throw new IOException("Content ID missing in binary attachment.");
                        } else {
                            // A repeated content ID replaces the earlier bytes.
                            attachments.put(partContentId, partBuffer.toByteArray());
                        }
                    } else {
                        String partText = new String(partBuffer.toByteArray(), "UTF-8");
                        if (partContentType.equals("application/json")) {
                            JSONObject partVal = (JSONObject) new JSONTokener(partText).nextValue();
                            // JSON parts are kept in arrival order, which is the order
                            // handleResponse delivers them.
                            jsonObjects.add(partVal);
                            Log.v("AlexaUtils-Received", partVal.toString(2));
                        } else {
                            Log.w("AlexaUtils-Received", "Unexpected content-type in alexa command response: " + partContentType);
                            Log.w("AlexaUtils-Received", "Part Text: " + partText);
                        }
                    }

                    // Read the boundary (usually).
                    nextPart = multipartStream.readBoundary(); // Consume the boundary header
                }
            }
        }

        // In the no-boundary branch the body was already read by string(), so this close has
        // nothing left to release.
        response.body().close();
    }

    /*
     *  This method should be called from within the HTTP client thread.
     *
     *  After receiving a response from Alexa, this method will then forward
     *  each directive to the callback with the original message ID.
     *
     *  If we get a THROTTLING_EXCEPTION, true is returned so the caller
     *  can retry the request. After 10 tries the directive is passed to
     *  the callback instead.
     */

    private boolean handleResponse(final Response response, final int originalMessageId) {
        // Returns true only when the caller should resend the same request; every other outcome,
        // including errors, returns false.
        try {

            // Forward all received data back into the main/UI thread.

            ArrayList<JSONObject> directives = new ArrayList<JSONObject>();
            HashMap<String, byte[]> attachments = new HashMap<String, byte[]>();
            // All parts are collected before any directive is handled, so unlike the downchannel a
            // binary part may come before or after its JSON.
            parseMultipartResponse(response, directives, attachments);
            // Empty results come from a 204, a missing content type or a multipart body without
            // JSON parts.
            if (directives.size() == 0) {
                // No directives received from Alexa.
                return false;
            }
            for (final JSONObject obj : directives) {
                // Each directive gets its own final reference so the posted Runnable delivers the
                // right one.
                final AlexaDirective directive = new AlexaDirective(obj);

                // Grab the URL for any speech or audio, and create the AlexaAudioDirective object
                if (directive.namespace.equals("speechsynthesizer") &&
                        directive.name.equals("speak")) {
                    // Speak directive
                    String url = directive.jsonDirective.getJSONObject("payload").getString("url");
                    if (url.toLowerCase().startsWith("cid:")) {
                        url = url.replaceAll("(?i)^cid:", "");
                        // A cid: URL with no matching attachment drops this directive; no callback
                        // is made for it.
                        if (!attachments.containsKey(url)) {
                            Log.w("AlexaUtils", "Missing attachment. Directive must be skipped: " + url);
                            continue;
                        }
                        directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, attachments.get(url), null);
                    } else if (url.toLowerCase().startsWith("http")) {
                        directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, null, url);
                    } else {
                        // The directive is still delivered, just without an audio directive
                        // attached.
                        Log.w("AlexaUtils", "Can't parse this speech URL. Ignoring part. " + url);
                    }
                } else if (directive.namespace.equals("audioplayer") &&
                        directive.name.equals("play")) {
                    // This is a bit of work to traverse down to get the URL, but it's needed.
                    String url = directive.jsonDirective.getJSONObject("payload").getJSONObject("audioItem").getJSONObject("stream").getString("url");
                    if (url.toLowerCase().startsWith("cid:")) {
                        url = url.replaceAll("(?i)^cid:", "");
                        if (!attachments.containsKey(url)) {
                            Log.w("AlexaUtils", "Missing attachment. Directive must be skipped: " + url);
                            // Same rule as speech: without its attachment the play directive is
                            // skipped.
                            continue;
                        }
                        directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, attachments.get(url), null);
                    } else if (url.toLowerCase().startsWith("http")) {
                        directive.audioDirective = new AlexaAudioDirective(directive.jsonDirective, null, url);
                    } else {
                        Log.w("AlexaUtils", "Can't parse this audio URL. Ignoring part. " + url);
                    }
                } else {
                    if (directive.namespace.equals("system") &&
                            directive.name.equals("exception")) {
                        // Other exception codes fall through and reach the callback like normal
                        // directives.
                        String code = directive.jsonDirective.getJSONObject("payload").getString("code");
                        if (code.equals("THROTTLING_EXCEPTION")) {
                            // Example: throttling responses 1 to 9 make the count 1 to 9 and
                            // return true; the 10th makes it 10, so the exception directive goes
                            // to the callback and the count resets, giving at most 10 sends.
                            _tryCount += 1;
                            if (_tryCount < 10) {
                                Log.d("AlexaUtils", "Trying the request again.");
                                return true;
                            } else {
                                Log.d("AlexaUtils", "Giving up on retries.");
                            }
                        }
                    } // end if (system/exception)
                }
                // Reached for every delivered directive, so only consecutive throttling responses
                // add up.
                _tryCount = 0;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDirectiveReceived(directive, originalMessageId);
                    }
                });
            }
        } catch (JSONException ex) {
            // Invalid JSON drops the rest of this response and returns false, so the request is
            // not resent.
            Log.e("AlexaUtils", "Invalid JSON received in Alexa response. " + ex);
        } catch (final IOException ex) {
            Log.d("AlexaUtils", "IOException when parsing HTTP response.", ex);
            // Parse-time network errors reach the callback from here rather than from the caller.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onNetworkError(ex);
                }
            });
        }
        return false;
    }

    /*
     *  Posts an event with the given JSON metadata to Alexa and returns
     *  the response. It should be called from within the HTTP client thread.
     */

    private Response buildEventRequest(JSONObject body) throws IOException {
        // Pretty printing is only for the log, so a failure there is ignored.
        try {
            Log.v("AlexaUtils-Sending", body.toString(2));
        } catch (JSONException ex) {}
        // Events are sent as a multipart form with a single "metadata" part and no file name.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("metadata", null,
                        RequestBody.create(MediaType.parse("application/json"),
                                body.toString()
                        )
                )
                .build();
        // The Bearer header uses the token current at this moment; sendEvent refreshes it right
        // before the first call.
        Request request = new Request.Builder()
                .url(endpoint + ALEXA_VERSION + "events")
                .header("Authorization", "Bearer " + accessToken)
                .post(requestBody)
                .build();

        // A blocking call, so this must run off the main thread.
        Response response = httpClient.newCall(request).execute();
        return response;
    }

    /*
     *  Send an event to Alexa after refreshing the access token.
     *
     *  Any directives in the response are passed to the callback with the
     *  same message ID we used in our request.
     */

    private void sendEvent(final JSONObject earlierEvent, final int messageId) {
        // Every event first refreshes the token; the HTTP work then runs inside onSuccess on the
        // thread that delivers the token.
        getAccessToken(new APIListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                try {
                    // Held across all retries so no other event or downchannel open slips between
                    // the throttled attempts; each exit path releases it.
                    requestSemaphore.acquireUninterruptibly();

                    // In the event of a THROTTLING_EXCEPTION Alexa is
                    // overloaded.  We'll retry the request in this case.
                    // Other error types will not trigger a retry!
                    while (true) {
                        // The request is rebuilt on each retry, so each attempt reads the current
                        // token.
                        Response response = buildEventRequest(earlierEvent);
                        // Only logged; handleResponse then sees no directives and returns false,
                        // ending the loop.
                        if (response.code() == 204) {
                            Log.v("AlexaUtils-Received", "Received blank response to message " + messageId);
                        }
                        // Returns true only for a throttling exception seen fewer than 10 times in
                        // a row.
                        if (!handleResponse(response, messageId)) {
                            // Don't retry!
                            // Release the lock and get out of the loop.
                            requestSemaphore.release();
                            break;
                        }
                        // One-second pause between throttled attempts.
                        Util.sleep(1000);
                    }
                } catch (final IOException ex) {
                    // Released here because execute() failed while the permit was held.
                    requestSemaphore.release();
                    Log.d("AlexaUtils", "IOException when sending event ("  + describeDirective(earlierEvent) + ").", ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNetworkError(ex);
                        }
                    });
                }
            }

            @Override
            public void onError(final AuthError authError) {
                // Auth failures are reported as IOExceptions; a null authError means the
                // five-failure limit was reached with null tokens.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (authError != null) {
                            callback.onNetworkError(new IOException("Alexa Connection Error: " + authError.getType() + " / " + authError.getMessage()));
                        } else {
                            callback.onNetworkError(new IOException("Alexa Connection Error."));
                        }
                    }
                });
            }
        });
    }


    /*
     * Retrieve the current state of all Alerts (timers, alarms and reminders) in the
     * database.
     *
     * The return value is a JSONObject with the alert state. All timestamps are in UTC time
     * in the accepted Alexa form.
     *
     * Expected format of output:
     *
     * {
     *   "header": {
     *     "namespace": "Alerts",
     *     "name": "AlertsState"
     *   },
     *   "payload": {
     *     "allAlerts": [
     *       { "token": "...", "type": "TIMER", "scheduledTime": "..." },
     *       { "token": "...", "type": "ALARM", "scheduledTime": "..." },
     *       ...
     *      ],
     *      "activeAlerts": [
     *       { "token": "...", "type": "TIMER", "scheduledTime": "..." },
     *       { "token": "...", "type": "ALARM", "scheduledTime": "..." },
     *       ...
     *      ]
     *    }
     *  }
     *
     */

    public JSONObject getAlertState() {
        // Example: a stored timestamp of 0 formats as "1970-01-01T00:00:00+0000", since Z writes
        // the offset and the zone is UTC.
        final TimeZone gmtTimeZone = TimeZone.getTimeZone("UTC");
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        formatter.setTimeZone(gmtTimeZone);

        try {
            JSONArray allActive = new JSONArray();
            JSONArray allAlerts = new JSONArray();
            // Reads every alert ordered by time; the column indices below follow the create
            // statement: 1 token, 2 type, 3 timestamp, 4 is_currently_active.
            Cursor cursor = Util.db().query("alexa_alerts", null, null, null, null, null,
                    "timestamp asc");
            while (cursor.moveToNext()) {
                JSONObject alert = new JSONObject();
                alert.put("token", cursor.getString(1));
                // Type 1 becomes TIMER, 3 REMINDER, and 2 or any other value ALARM.
                if (cursor.getInt(2) == 1) {
                    alert.put("type", "TIMER");
                } else if (cursor.getInt(2) == 3) {
                    alert.put("type", "REMINDER");
                } else {
                    alert.put("type", "ALARM");
                }
                alert.put("scheduledTime", formatter.format(new Date(cursor.getLong(3))));
                allAlerts.put(alert);
                // Active alerts are listed in both arrays as the same JSON object.
                if (cursor.getInt(4) == 1) {
                    allActive.put(alert);
                }
            }
            cursor.close();
            JSONObject alertState = (new JSONObject())
                    .put("header", (new JSONObject())
                            .put("namespace", "Alerts")
                            .put("name", "AlertsState")
                    )
                    .put("payload", new JSONObject()
                            .put("allAlerts", allAlerts)
                            .put("activeAlerts", allActive)
                    );
            return alertState;
        } catch (JSONException ex) {
            // Should never happen
            Log.wtf("AlexaUtils", "JSONException when generating alert state.");
            // Callers get null when the JSON cannot be built.
            return null;
        }
    }

    /*
     * Pass a sample SetEndpoint directive to the callback.
     */

    public void postSetEndpoint() {
        try {
            JSONObject sampleDirectiveJSON = null;
            // A fixed System.SetEndpoint directive parsed from this literal; it makes no network
            // request and only imitates a received directive.
            String json = "{\n    \"directive\": {\n        \"header\": {\n            \"namespace\": \"System\",\n            \"name\": \"SetEndpoint\",\n            \"messageId\": \"b4f2eb61-b7e0-4e0c-bbb3-b5645b2fb0e7\"\n        },\n        \"payload\": {\n            \"endpoint\": \"https:\\/\\/avs-alexa-eu.amazon.com\"\n         }\n    }\n}";
            sampleDirectiveJSON = (JSONObject) new JSONTokener(json).nextValue();
            final AlexaDirective sampleDirective = new AlexaDirective(sampleDirectiveJSON);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Delivered with message ID 1000 so it goes through the same callback path as
                    // real directives.
                    callback.onDirectiveReceived(sampleDirective, 1000);
                }
            });
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Exception in postSetEndpoint().", ex);
        }
    }

    /*
     * Send the JSON defining the capabilities of this client to Alexa.
     * It is only sent once per app version code.
     *
     * This method will not generate a callback, as there is no message
     * ID sent with the message.
     *
     * In the event of a 500 error from Alexa, this message is retried
     * with an increasing delay.
     */

    public void sendCapabilitiesMessage() {
        // Don't resend the capabilities message if it has been sent for
        // this version code before.
        int previousVersionCode = prefs.getInt("capabilities_version_code", 0);
        // The stored code defaults to 0, so a fresh install always sends; e.g. stored 41 and
        // running 41 returns here, while running 42 sends again.
        if (Util.getVersionCode(context) == previousVersionCode) {
            Log.v("AlexaUtils", "Capabilities message already sent for version code " + Util.getVersionCode(context));
            return;
        }
        // The token is refreshed first; the request is built and sent inside onSuccess.
        getAccessToken(new APIListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                try {
                    // Declares ten interfaces with their versions; this list is what Alexa uses to
                    // know which directives the client handles.
                    JSONObject body = (new JSONObject())
                            .put("envelopeVersion", "20160207")
                            .put("capabilities", (new JSONArray())
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "Alerts")
                                                    .put("version", "1.1")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "AudioPlayer")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "Notifications")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "PlaybackController")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "Settings")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "Speaker")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "SpeechRecognizer")
                                                    .put("version", "2.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "SpeechSynthesizer")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "System")
                                                    .put("version", "1.0")
                                            )
                                            .put((new JSONObject())
                                                    .put("type", "AlexaInterface")
                                                    .put("interface", "TemplateRuntime")
                                                    .put("version", "1.0")
                                            )
                            );
                    Log.v("AlexaUtils-Sending", "Capabilities: " + body.toString(2));
                    RequestBody requestBody = RequestBody.create(
                                    MediaType.parse("application/json"),
                                    body.toString()
                            );
                    // Sent as a PUT to a fixed host rather than the configured endpoint, and
                    // without taking the semaphore.
                    Request request = new Request.Builder()
                            .url("https://api.amazonalexa.com/v1/devices/@self/capabilities")
                            .header("Authorization", "Bearer " + accessToken)
                            .put(requestBody)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    Log.v("AlexaUtils", "Capabilities message response code: " + response.code());
                    // Reading the body here closes it.
                    String text = response.body().string();
                    if (Util.isValid(text)) {
                        Log.v("AlexaUtils", "Capabilities message response text: " + text);
                    }
                    // Any code other than 204 is logged with its body text.
                    if (response.code() != 204) {
                        String err = "Got error code " + response.code() + " in capabilities message.";
                        if (Util.isValid(text)) {
                            err += "  " + text;
                        }
                        Log.w("AlexaUtils", err);
                    }
                    // Backoff for 500 only: sleeps 1, 2, 4 up to 128 seconds, then 256 seconds for
                    // every later try; the delay lives in a field, so it carries over between
                    // calls on this instance.
                    if (response.code() == 500) {
                        Util.sleep(retryDelaySeconds * 1000);
                        if (retryDelaySeconds < 256) {
                            retryDelaySeconds = retryDelaySeconds * 2;
                        }
                        // The retry goes through sendCapabilitiesMessage again, so it repeats the
                        // version check and fetches a fresh token.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendCapabilitiesMessage();
                            }
                        });
                    }
                    // Only a 204 records the version; any other code means the next call sends the
                    // message again.
                    if (response.code() == 204) {
                        // Prevent the capabilities message from being sent again for this
                        // version code in the future.
                        prefs.edit().putInt("capabilities_version_code", Util.getVersionCode(context)).apply();
                    }
                } catch (JSONException ex) {
                    Log.e("AlexaUtils", "Got JSONException generating capabilities message.", ex);
                } catch (IOException ex) {
                    // Network failures are only logged here; there is no callback and no retry.
                    Log.d("AlexaUtils", "IOException when sending capabilities message.", ex);
                }
            }

            @Override
            public void onError(final AuthError authError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (authError != null) {
                            callback.onNetworkError(new IOException("Alexa Connection Error: " + authError.getType() + " / " + authError.getMessage()));
                        } else {
                            callback.onNetworkError(new IOException("Alexa Connection Error."));
                        }
                    }
                });
            }
        });
    }

    /*
     * Send the initial Synchronize State event. This message has no payload.
     */

    public void sendSynchronizeStateEvent(int messageId, JSONArray context) {
        // The parameter named context hides the Context field in this method, so context here is
        // the JSON context array.
        try {
            JSONObject body = new JSONObject();
            body.put("context", context);
            body.put("event", new JSONObject());
            body.getJSONObject("event").put("header", new JSONObject());
            body.getJSONObject("event").getJSONObject("header")
                    .put("namespace", "System")
                    .put("name", "SynchronizeState")
                    .put("messageId", Integer.valueOf(messageId).toString());
            body.getJSONObject("event").put("payload", new JSONObject());

            // The message ID goes into the header as a string and is also passed on so directives
            // in the response carry it back.
            sendEvent(body, messageId);
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "JSONException when generating SynchronizeState event.", ex);
        }
    }

    /*
     * Send the SettingsUpdated event with the user's current locale.
     */

    public void sendSettingsUpdatedEvent(int messageId, String localeCode) {
        // If the body cannot be built the method returns without sending anything.
        JSONObject body = new JSONObject();
        try {
            body.put("event", new JSONObject()
                    .put("header", new JSONObject()
                            .put("namespace", "Settings")
                            .put("name", "SettingsUpdated")
                            .put("messageId", Integer.valueOf(messageId).toString())
                    )
                    .put("payload", new JSONObject()
                            .put("settings", new JSONArray()
                                    .put(new JSONObject()
                                            .put("key", "locale")
                                            .put("value", localeCode)
                                    )
                            )
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating SettingsUpdated event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send the JSON message along with the voice data itself.
     *
     * Directives in the response are passed to the callback. An empty
     * response is reported through onEmptySpeechRecognitionResponse().
     */

    public void sendRecognitionEvent(final JSONArray context,
                                     final int messageId,
                                     final int dialogRequestId,
                                     final byte[] voiceData,
                                     final boolean hasIndicator,
                                     final JSONObject lastIndicator) {
        // As with sendEvent, the token is refreshed first and all request work runs in onSuccess.
        getAccessToken(new APIListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("context", context);
                    body.put("event", new JSONObject());
                    body.getJSONObject("event").put("header", new JSONObject().
                            put("namespace", "SpeechRecognizer").
                            put("name", "Recognize").
                            put("messageId", Integer.valueOf(messageId).toString()).
                            put("dialogRequestId", Integer.valueOf(dialogRequestId).toString())
                    );

                    // voiceData is sent as-is, so it must already be in the format named here.
                    JSONObject payload = new JSONObject()
                            .put("profile", "CLOSE_TALK")
                            .put("format", "AUDIO_L16_RATE_16000_CHANNELS_1");
                    // With an indicator, the given initiator object is passed through, or left out
                    // when it is null; without one, the initiator is PRESS_AND_HOLD.
                    if (hasIndicator) {
                        if (lastIndicator != null) {
                            payload.put("initiator", lastIndicator);
                        }
                    } else {
                        payload.put("initiator", new JSONObject()
                                .put("type", "PRESS_AND_HOLD"));
                    }
                    body.getJSONObject("event").put("payload", payload);

                    Log.v("AlexaUtils-Sending", body.toString(2));
                    // Two form parts: the JSON metadata and the raw audio bytes.
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("metadata", null,
                                    RequestBody.create(MediaType.parse("application/json"),
                                            body.toString()
                                    )
                            )
                            .addFormDataPart("audio", null,
                                    RequestBody.create(MediaType.parse("application/octet-stream"),
                                            voiceData
                                    )
                            )
                            .build();
                    // Built once and reused for every retry, so all attempts carry the same token
                    // and audio.
                    Request request = new Request.Builder()
                            .url(endpoint + ALEXA_VERSION + "events")
                            .header("Authorization", "Bearer " + accessToken)
                            .post(requestBody)
                            .build();

                    // Taken after the body is built, so a JSON error above never holds the permit.
                    requestSemaphore.acquireUninterruptibly();

                    // In the event of a THROTTLING_EXCEPTION Alexa is
                    // overloaded.  We'll retry the request in this case.
                    // Other error types will not trigger a retry!
                    while (true) {
                        Response response = httpClient.newCall(request).execute();
                        // A 204 first reports an empty result; handleResponse then finds no
                        // directives and returns false, which ends the loop.
                        if (response.code() == 204) {
                            Log.v("AlexaUtils-Received", "Received blank response to message " + messageId);
                            if (hasIndicator) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isAndroidAuto is false when an indicator was used and
                                        // true on the press-and-hold path.
                                        callback.onEmptySpeechRecognitionResponse(messageId, false);
                                    }
                                });
                            } else {
                                // Press and hold.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onEmptySpeechRecognitionResponse(messageId, true);
                                    }
                                });
                            }
                        }
                        // Same retry rule as sendEvent: true only for a throttling exception seen
                        // fewer than 10 times in a row.
                        if (!handleResponse(response, messageId)) {
                            // Release the lock and get out of the loop.
                            requestSemaphore.release();
                            break;
                        }
                        Util.sleep(1000);
                    }
                } catch (JSONException ex) {
                    // Should never happen
                    Log.e("AlexaUtils", "JSONException when generating SpeechRecognition event.", ex);
                } catch (final IOException ex) {
                    // Only the loop can throw IOException, and it runs while the permit is held,
                    // so releasing here balances the acquire.
                    requestSemaphore.release();
                    Log.d("AlexaUtils", "IOException when sending speech recognition event.", ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNetworkError(ex);
                        }
                    });
                }
            }

            @Override
            public void onError(final AuthError authError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (authError != null) {
                            callback.onNetworkError(new IOException("Alexa Connection Error: " + authError.getType() + " / " + authError.getMessage()));
                        } else {
                            callback.onNetworkError(new IOException("Alexa Connection Error."));
                        }
                    }
                });
            }
        });
    }

    /*
     * Send the ExpectSpeechTimedOut event.
     */

    public void sendExpectSpeechTimedOutEvent(int messageId) {
        // Carries no context and an empty payload.
        JSONObject body = new JSONObject();
        try {
            body.put("event", new JSONObject()
                    .put("header", new JSONObject()
                            .put("namespace", "SpeechRecognizer")
                            .put("name", "ExpectSpeechTimedOut")
                            .put("messageId", Integer.valueOf(messageId).toString())
                    )
                    .put("payload", new JSONObject())
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating ExpectSpeechTimedOut event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that playback has started.
     */

    public void sendPlaybackStartedEvent(AlexaAudioDirective directive, int messageId) {
        // Type 1 builds SpeechStarted and type 2 builds PlaybackStarted; with any other type the
        // body stays an empty object and is still passed to sendEvent.
        JSONObject body = null;
        try {
            body = new JSONObject();
            if (directive.type == 1) {
                body.put("event", new JSONObject());
                body.getJSONObject("event").put("header", new JSONObject().
                                put("namespace", "SpeechSynthesizer").
                                put("name", "SpeechStarted").
                                put("messageId", Integer.valueOf(messageId).toString())
                );
                body.getJSONObject("event").put("payload", new JSONObject()
                        .put("token", directive.token)
                );
            } else if (directive.type == 2) {
                body.put("event", new JSONObject());
                body.getJSONObject("event").put("header", new JSONObject().
                                put("namespace", "AudioPlayer").
                                put("name", "PlaybackStarted").
                                put("messageId", Integer.valueOf(messageId).toString())
                );
                // The start offset is sent as 0 rather than the directive's current offset.
                body.getJSONObject("event").put("payload", new JSONObject()
                        .put("token", directive.token)
                        .put("offsetInMilliseconds", 0L)
                );
            }
        } catch (JSONException ex) {
            // Should never happen.
            Log.wtf("AlexaUtils", "Got JSONException when generating PlaybackStarted event.", ex);
            return;
        }

        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that the progress report delay has elapsed.
     */

    public void sendProgressReportDelayElapsedEvent(AlexaAudioDirective directive, int messageId) {
        // Reports the directive's current playback offset with its token.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "AudioPlayer").
                            put("name", "ProgressReportDelayElapsed").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", directive.token).
                            put("offsetInMilliseconds", directive.currentOffset)
                    )
            );
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "JSONException when creating PlaybackNearlyFinished event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that the progress report interval has elapsed.
     */

    public void sendProgressReportIntervalElapsedEvent(AlexaAudioDirective directive, int messageId) {
        // Same payload shape as the delay event, sent when the interval timer fires.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "AudioPlayer").
                            put("name", "ProgressReportIntervalElapsed").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", directive.token).
                            put("offsetInMilliseconds", directive.currentOffset)
                    )
            );
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "JSONException when creating PlaybackNearlyFinished event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * The named pause command of the PlaybackController.
     */

    public void sendPauseEvent(JSONArray context, int messageId) {
        // PlaybackController events carry the context array, unlike the AudioPlayer events in this
        // class.
        JSONObject body = null;
        try {
            body = new JSONObject().
                    put("context", context).
                    put("event", new JSONObject().
                            put("header", new JSONObject().
                                    put("namespace", "PlaybackController").
                                    put("name", "PauseCommandIssued").
                                    put("messageId", Integer.valueOf(messageId).toString())
                            ).
                            put("payload", new JSONObject()));
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "Got JSONException when generating Pause event.");
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * The named next command of the PlaybackController.
     */

    public void sendNextCommandIssuedEvent(JSONArray context, int messageId) {
        // Same shape as the pause event with a different name.
        JSONObject body = null;
        try {
            body = new JSONObject().
                    put("context", context).
                    put("event", new JSONObject().
                            put("header", new JSONObject().
                                    put("namespace", "PlaybackController").
                                    put("name", "NextCommandIssued").
                                    put("messageId", Integer.valueOf(messageId).toString())
                            ).
                            put("payload", new JSONObject()));
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "Got JSONException when generating NextCommandIssued event.");
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * The named previous command of the PlaybackController.
     */

    public void sendPreviousCommandIssuedEvent(JSONArray context, int messageId) {
        // Same shape as the pause event with a different name.
        JSONObject body = null;
        try {
            body = new JSONObject().
                    put("context", context).
                    put("event", new JSONObject().
                            put("header", new JSONObject().
                                    put("namespace", "PlaybackController").
                                    put("name", "PreviousCommandIssued").
                                    put("messageId", Integer.valueOf(messageId).toString())
                            ).
                            put("payload", new JSONObject()));
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "Got JSONException when generating NextCommandIssued event.");
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that an audio stream is nearly finished.
     */

    public void sendPlaybackNearlyFinishedEvent(AlexaAudioDirective directive, int messageId) {
        // Reports the current offset at the moment playback is nearly done.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "AudioPlayer").
                            put("name", "PlaybackNearlyFinished").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", directive.token).
                            put("offsetInMilliseconds", directive.currentOffset)
                    )
            );
        } catch (JSONException ex) {
            Log.wtf("AlexaUtils", "JSONException when creating PlaybackNearlyFinished event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send the PlaybackStopped event.
     */

    public void sendPlaybackStoppedEvent(AlexaAudioDirective directive, int messageId) {
        // Reports the offset where playback stopped.
        JSONObject body = new JSONObject();
        try {
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "AudioPlayer").
                            put("name", "PlaybackStopped").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", directive.token).
                            put("offsetInMilliseconds", directive.currentOffset)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating PlaybackStopped event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send the PlaybackQueueCleared event.
     */

    public void sendPlaybackQueueClearedEvent(int messageId) {
        // Carries no token and an empty payload.
        JSONObject body = new JSONObject();
        try {
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "AudioPlayer").
                            put("name", "PlaybackQueueCleared").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject())
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating PlaybackQueueCleared event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that an audio or speech has finished.
     */

    public void sendPlaybackFinishedEvent(AlexaAudioDirective directive, int messageId) {
        // Type 1 builds SpeechFinished and type 2 builds PlaybackFinished; any other type sends an
        // empty body.
        JSONObject body = null;
        try {
            body = new JSONObject();
            if (directive.type == 1) {
                body.put("event", new JSONObject());
                body.getJSONObject("event").put("header", new JSONObject().
                                put("namespace", "SpeechSynthesizer").
                                put("name", "SpeechFinished").
                                put("messageId", Integer.valueOf(messageId).toString())
                );
                body.getJSONObject("event").put("payload", new JSONObject()
                        .put("token", directive.token)
                );
            } else if (directive.type == 2) {
                body.put("event", new JSONObject());
                body.getJSONObject("event").put("header", new JSONObject().
                                put("namespace", "AudioPlayer").
                                put("name", "PlaybackFinished").
                                put("messageId", Integer.valueOf(messageId).toString())
                );
                // The offset is the full duration, reporting that playback reached the end.
                body.getJSONObject("event").put("payload", new JSONObject()
                        .put("token", directive.token)
                        .put("offsetInMilliseconds", directive.duration)
                );
            }
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating PlaybackFinished event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
    * Send a SetAlertSucceeded event to Alexa.
     */

    public void sendSetAlertSucceededEvent(String token, int messageId) {
        // processSetAlertDirective sends this only after an alarm is scheduled for a future time.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "Alerts").
                            put("name", "SetAlertSucceeded").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", token)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating SetAlertSucceeded event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that an attempt to delete an alert has succeeded.
     */

    public void sendDeleteAlertSucceededEvent(String token, int messageId) {
        // processDeleteAlertDirective sends this before looking the alert up, so it goes out even
        // when no such alert is stored.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "Alerts").
                            put("name", "DeleteAlertSucceeded").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", token)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating DeleteAlertSucceeded event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send a notification that an alert has started.
     */

    public void sendAlertStartedEvent(String token, int messageId) {
        // Identifies the alert by the token Alexa gave it in SetAlert.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "Alerts").
                            put("name", "AlertStarted").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", token)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating AlertStarted event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send a notification that an alert has stopped.
     */

    public void sendAlertStoppedEvent(String token, int messageId) {
        // Same shape as AlertStarted with a different name.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "Alerts").
                            put("name", "AlertStopped").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", token)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating AlertStopped event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that an alert has entered the foreground.
     */

    public void sendAlertEnteredForegroundEvent(String token, int messageId) {
        // Same shape as AlertStarted with a different name.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "Alerts").
                            put("name", "AlertEnteredForeground").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("token", token)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating AlertEnteredForeground event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send a notification that play has been initiated by the user and not
     * by Alexa!
     */

    public void sendPlayCommandIssuedEvent(JSONArray context, int messageId) {
        // Includes the context array because Alexa needs the current playback state to act on a
        // user play.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("context", context);
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "PlaybackController").
                            put("name", "PlayCommandIssued").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject())
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating AlertEnteredForeground event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Record the time of the last user interaction.
     *
     * This goes into a prefs object and is not written to the database.
     */

    public void updateInteractionTime() {
        // sendUserInactivityReport reads this value; apply() writes it asynchronously.
        prefs.edit().putLong("alexa_last_interaction", System.currentTimeMillis()).apply();
    }

    /*
     * Send a UserInactivityReport with the number of seconds since the
     * last recorded user interaction. The time of this report is saved.
     */

    public void sendUserInactivityReport(int messageId) {
        // The report time is stored before the check, so it is recorded even when no report is
        // sent.
        prefs.edit().putLong("alexa_last_inactivity_report", System.currentTimeMillis()).apply();
        if (!prefs.contains("alexa_last_interaction")) {
            // No interaction recorded yet.
            return;
        }

        // Integer division truncates; e.g. an interaction 125500 ms ago gives 125 seconds.
        long seconds = (System.currentTimeMillis() - prefs.getLong("alexa_last_interaction", 0)) / 1000;
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                                    put("namespace", "System").
                                    put("name", "UserInactivityReport").
                                    put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                                    put("inactiveTimeInSeconds", seconds)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating UserInactivityReport event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send notice that the volume has changed.
     */

    public void sendVolumeChangedEvent(int newLevel, boolean newMuteState, int messageId) {
        // Sends the given level and mute flag unchanged.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                put("header", new JSONObject().
                    put("namespace", "Speaker").
                    put("name", "VolumeChanged").
                    put("messageId", Integer.valueOf(messageId).toString())
                ).
                put("payload", new JSONObject().
                    put("volume", newLevel).
                    put("muted", newMuteState)
                )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating UserInactivityReport event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Send notice that the mute state has changed.
     */

    public void sendMuteChangedEvent(int newLevel, boolean newMuteState, int messageId) {
        // Same payload as VolumeChanged, under a different event name.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "Speaker").
                            put("name", "MuteChanged").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                            put("volume", newLevel).
                            put("muted", newMuteState)
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating MuteChanged event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Notify Alexa that an exception has been encountered.
     */

    public void sendExceptionEncounteredEvent(JSONArray context,
            AlexaDirective unparsableDirective,
            int messageId, String errorName, String errorMessage) {
        // The unparsed directive is sent as a JSON string, so unparsableDirective must not be
        // null.
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.put("context", context);
            body.put("event", new JSONObject().
                    put("header", new JSONObject().
                            put("namespace", "System").
                            put("name", "ExceptionEncountered").
                            put("messageId", Integer.valueOf(messageId).toString())
                    ).
                    put("payload", new JSONObject().
                                    put("unparsedDirective", unparsableDirective.jsonDirective.toString()).
                                    put("error", new JSONObject().
                                                    put("type", errorName).
                                                    put("message", errorMessage)
                                    )
                    )
            );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException when generating ExceptionEncountered event.", ex);
            return;
        }
        sendEvent(body, messageId);
    }

    /*
     * Process SetAlert Directive.
     *
     * The alert and its assets are stored in the database, the assets are
     * downloaded, and an intent is scheduled with the alarm manager for
     * the alert's time. Alerts in the past are ignored.
     *
     * If the directive can't be parsed, an ExceptionEncountered event is
     * sent to Alexa.
     */

    public void processSetAlertDirective(AlexaDirective directive, int messageId, JSONArray alexaContext) {
        try {
            // Values are collected into one row for alexa_alerts before anything is inserted.
            ContentValues values = new ContentValues();
            JSONObject payload = directive.jsonDirective.getJSONObject("payload");
            values.put("token", payload.getString("token"));
            // Case-insensitive, e.g. "TIMER" and "timer" both store 1.
            if (payload.getString("type").toLowerCase().equals("timer")) {
                values.put("type", 1);
                Util.recordMilestone(context, "Set Timer", null, null, null, null);
            } else if (payload.getString("type").toLowerCase().equals("alarm")) {
                values.put("type", 2);
                Util.recordMilestone(context, "Set Alarm", null, null, null, null);
            } else if (payload.getString("type").toLowerCase().equals("reminder")) {
                values.put("type", 3);
                Util.recordMilestone(context, "Set Reminder", null, null, null, null);
            } else {
                // Treat any other type as an alarm
                Log.w("AlexaUtils", "Received unknown alert type: " + payload.getString("type") + "; Setting this to an alarm.");
                // Unknown types are stored as alarms, but the loop-count default below compares
                // the raw type, so they default to one play.
                values.put("type", 2);
            }
            // No time zone is set, but the pattern reads the offset in the text, so the parsed
            // instant is absolute.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date alertTime = dateFormat.parse(payload.getString("scheduledTime"));
            // Stored as epoch milliseconds, the same unit getAlertState formats and the alarm is
            // scheduled with.
            values.put("timestamp", alertTime.getTime());

            // We may be updating an existing alarm and it may currently be active.
            // To be on the safe side, we just reset this value to zero.
            values.put("is_currently_active", 0);

            // Without loopCount an "alarm" repeats 90 times and every other type plays once.
            if (payload.has("loopCount")) {
                values.put("loop_count", payload.getInt("loopCount"));
            } else {
                if (payload.getString("type").toLowerCase().equals("alarm")) {
                    // Alarms repeat 90 times if no loop count is specified.
                    values.put("loop_count", 90);
                } else {
                    // Timers and reminders will only play once if no loop count is specified.
                    values.put("loop_count", 1);
                }
            }
            // We need to check both possible spellings of this object!
            if (payload.has("loopPauseInMilliseconds")) {
                // Both spellings are accepted; the first form wins if both are present.
                values.put("loop_pause", payload.getInt("loopPauseInMilliseconds"));
            } else if (payload.has("loopPauseInMilliSeconds")) {
                values.put("loop_pause", payload.getInt("loopPauseInMilliSeconds"));
            } else {
                values.put("loop_pause", 0);
            }
            if (payload.has("label")) {
                // Without a label the name column stays null.
                values.put("name", payload.getString("label"));
            }
            if (payload.has("assetPlayOrder")) {
                // Joined with tabs, e.g. ["a","b"] becomes "a\tb"; without the field the column
                // stays null.
                JSONArray assetPlayOrder = payload.getJSONArray("assetPlayOrder");
                String playOrderString = "";
                for (int i=0; i<assetPlayOrder.length(); i++) {
                    if (i > 0) {
                        playOrderString += "\t";
                    }
                    playOrderString += assetPlayOrder.getString(i);
                }
                values.put("asset_play_order", playOrderString);
            }

            // Insert the alert first, since the assets need the alert ID.
            long newAlertId = Util.db().insert("alexa_alerts", null, values);
            // insert returns -1 on failure, checked just below.
            Log.v("AlexaUtils", "Alert ID is " + newAlertId + "; Scheduled Time: " + Util.getDateTimeString(alertTime.getTime()));
            if (newAlertId == -1) {
                Log.e("AlexaUtils", "Can't insert alert into database.");
            } else {
                // Now put the assets into the database. If any cannot be
                // inserted, then stop processing the alert.
                if (payload.has("assets")) {
                    // If any asset insert fails the method returns: the alert row stays, but no
                    // download starts, no alarm is set and no success event is sent.
                    JSONArray assets = payload.getJSONArray("assets");
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject asset = assets.getJSONObject(i);
                        values = new ContentValues();
                        values.put("alert_id", newAlertId);
                        values.put("asset_id", asset.getString("assetId"));
                        values.put("url", asset.getString("url"));
                        values.put("was_downloaded", 0);
                        if (Util.db().insert("alexa_alert_assets", null, values) == -1) {
                            Log.e("AlexaUtils", "Can't insert alert assets into database.");
                            return;
                        }
                    }

                    // Start a task to download the assets
                    downloadAlertAssets(newAlertId);
                }

                // Now we can schedule the alarm intent.
                if (alertTime.getTime() >= System.currentTimeMillis()) {
                    // The alert ID is in the data URI and is also the request code;
                    // processDeleteAlertDirective builds the same intent so its PendingIntent
                    // matches this one for cancel.
                    Intent serviceIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("ultimatedrivingmode://alerts/show/" + newAlertId));
                    serviceIntent.setClass(context, BackgroundService.class);
                    PendingIntent pendingIntent = PendingIntent.getService(context, Long.valueOf(newAlertId).intValue(), serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // Scheduled only for times not yet past; the service receives the intent when
                    // the alert is due.
                    Util.scheduleExactAlarm(context, pendingIntent, alertTime.getTime());
                    // The success event is sent only on this path, so a past alert is stored but
                    // not confirmed.
                    sendSetAlertSucceededEvent(payload.getString("token"), messageId);

                } else {
                    // Alert is in the past?? Ignore.
                    Log.w("AlexaUtils", "Received a request to set an alert in the past. Ignoring.");
                }
            }
        } catch (JSONException ex) {
            // Missing or mistyped fields are reported back to Alexa with the original directive.
            Log.w("AlexaUtils", "Received exception when processing request for new alert.", ex);
            sendExceptionEncounteredEvent(alexaContext, directive, messageId, "UNEXPECTED_INFORMATION_RECEIVED", ex.getMessage());
        } catch (ParseException ex) {
            // An unparseable scheduledTime gets the same error type as bad JSON.
            Log.w("AlexaUtils", "Can't parse received date.", ex);
            // TODO: Need proper error type!
            sendExceptionEncounteredEvent(alexaContext, directive, messageId, "UNEXPECTED_INFORMATION_RECEIVED", ex.getMessage());
        }
    }

    /**
     * Assets are fetched one after another on a single executor task; each gets up to 5000 tries 5
     * seconds apart, which is about 6.9 hours per asset.
     */
    public void downloadAlertAssets(final long alertId) {
        Util.UDM_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                URL url;
                InputStream is = null;
                BufferedInputStream bufferedIs;
                ByteArrayOutputStream byteInputBuffer;
                int nerrors;

                // Column indices follow the create statement: 0 is _id and 3 is url.
                Cursor cursor = Util.db().query("alexa_alert_assets", null,
                        "alert_id=?", new String[] {Long.toString(alertId)},
                        null, null, null);
                while (cursor.moveToNext()) {
                    // Try to download an asset up to 5000 times.
                    nerrors = 0;
                    // Reset per asset, so each asset gets its own 5000 tries.
                    while (nerrors < 5000) {
                        try {
                            url = new URL(cursor.getString(3));
                            is = url.openStream();
                            bufferedIs = new BufferedInputStream(is);
                            byteInputBuffer = new ByteArrayOutputStream();
                            // Read one byte at a time through the buffered stream until end of
                            // stream.
                            int oneByte = bufferedIs.read();
                            while (oneByte != -1) {
                                byteInputBuffer.write(oneByte);
                                oneByte = bufferedIs.read();
                            }
                            // Closing the buffered stream also closes the underlying URL stream.
                            bufferedIs.close();

                            // Insert the asset into the DB.
                            ContentValues values = new ContentValues();
                            values.put("was_downloaded", 1);
                            values.put("data", byteInputBuffer.toByteArray());
                            // Stores the bytes and marks the row downloaded by its own _id.
                            Util.db().update("alexa_alert_assets", values, "_id=?",
                                    new String[] {Long.toString(cursor.getLong(0))});
                            Log.v("AlexaUtils", "Alert asset " + cursor.getString(3) + " downloaded.");
                            // Success leaves the retry loop and moves on to the next asset row.
                            break;
                        } catch (MalformedURLException ex) {
                            Log.e("AlexaUtils", "Got malformed url from Alexa: " + ex.getMessage());
                            // This is not recoverable. Get out.
                            cursor.close();
                            // A bad URL ends the whole task, so later assets of this alert are not
                            // fetched.
                            return;
                        } catch (IOException ex) {
                            // Possible cause - no internet connection
                            Log.d("AlexaUtils", "Got IO exception when downloading alert asset.", ex);
                            // Closed and cleared so a failed stream is not reused and the next
                            // attempt opens a new one.
                            if (is != null) {
                                try { is.close(); } catch (IOException closeEx) {}
                                is = null;
                            }
                            nerrors++;
                            Util.sleep(5000);
                        } catch (Exception ex) {
                            // Some other exception we weren't expecting.
                            Log.e("AlexaUtils", "Got exception when downloading alert assets.", ex);
                            // Unexpected errors are retried the same way as I/O errors.
                            nerrors++;
                            Util.sleep(5000);
                        }
                    }
                }
                // Reached after all rows are handled, whether each download succeeded or ran out
                // of tries.
                cursor.close();
            }
        });
    }

    /*
     * Process DeleteAlert Directive.
     *
     * This will look for an alert with the specified token and then delete
     * it and its assets from the database.
     *
     * Any scheduled alarm intent will be canceled.
     *
     * If there is a notification for this alert, it will be removed.
     */

    public void processDeleteAlertDirective(AlexaDirective directive, int messageId, JSONArray alexaContext) {
        try {
            JSONObject payload = directive.jsonDirective.getJSONObject("payload");
            String alertToken = payload.getString("token");
            // Sent before the lookup, so Alexa gets a success even when no matching alert is
            // stored.
            sendDeleteAlertSucceededEvent(alertToken, messageId);

            // If we have an alert with this ID, then we'll delete it from the
            // database and cancel the scheduled alarm notification.
            Cursor cursor = Util.db().query("alexa_alerts", null, "token=?",
                    new String[] {alertToken}, null, null, null);
            // Only the first row with this token is used to cancel the alarm and notification.
            if (cursor.moveToFirst()) {
                Log.v("AlexaUtils", "Removing alert with token: " + alertToken);
                long alertId = cursor.getLong(0);

                // Remove the alarm
                Intent serviceIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("ultimatedrivingmode://alerts/show/" + alertId));
                serviceIntent.setClass(context, BackgroundService.class);
                // Same action, data URI, target class and request code as in
                // processSetAlertDirective, so the AlarmManager cancel finds the scheduled alarm.
                PendingIntent pendingIntent = PendingIntent.getService(context, Long.valueOf(alertId).intValue(), serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);

                // Remove the notification.
                NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The alert's notification uses the alert ID as its notification ID.
                notifMan.cancel(Long.valueOf(alertId).intValue());

                // If there is background asset playback, stop it!
                AlertAudioPlayer.getInstance(context, alertId).stop();

                // Remove from database.
                Util.db().delete("alexa_alerts", "token=?", new String[] {alertToken});
                // Assets are deleted by the ID read above, after the alert rows are deleted by
                // token.
                Util.db().delete("alexa_alert_assets", "alert_id=?", new String[] {Long.toString(alertId)});
            } else {
                Log.d("AlexaUtils", "Received request to delete alert that's not in DB. Token: " + alertToken);
            }
            cursor.close();
        } catch (JSONException ex) {
            Log.w("AlexaUtils", "Can't parse request to delete alert.", ex);
            // TODO: Need proper error type!
            sendExceptionEncounteredEvent(alexaContext, directive, messageId, "UNEXPECTED_INFORMATION_RECEIVED", ex.getMessage());
        }
    }

    /*
     * Get the audio volume (as a percentage) of the audio stream that Alexa controls.
     */

    public int getAlexaVolume() {
        // Percent of STREAM_MUSIC's maximum, rounded; e.g. level 7 of 15 gives 46.67, which rounds
        // to 47.
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = Integer.valueOf(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).floatValue();
        float currentVolume = Integer.valueOf(audio.getStreamVolume(AudioManager.STREAM_MUSIC)).floatValue();
        float percentage = currentVolume * 100 / maxVolume;
        return Math.round(percentage);
    }

    /*
     * Return the speaker state for the context object.
     */

    public JSONObject getSpeakerState() throws JSONException {
        // Speaker VolumeState for the context, using the same percentage and the mute state of the
        // music stream.
        JSONObject output = new JSONObject();
        output.put("header", new JSONObject());
        output.getJSONObject("header").put("namespace", "Speaker").
            put("name", "VolumeState");
        output.put("payload", new JSONObject());
        output.getJSONObject("payload").
                put("volume", getAlexaVolume()).
                put("muted", Util.isAudioStreamMuted(context, AudioManager.STREAM_MUSIC));

        return output;
    }

    /**
     * Builds the context array sent with events: playback state, alert state, speaker state,
     * notifications state, and speech state when a speak directive is known.
     */
    public JSONArray getIdleContext() {
        JSONObject parsed = null;
        try {
            JSONObject playbackState = null;
            if (_lastAudioPlayerDirective != null) {
                String audioState = "FINISHED";
                // Example: duration 180000 and offset 60000 give STOPPED, offset 180000 gives
                // FINISHED, and a duration of 0 or less always gives STOPPED.
                if (_lastAudioPlayerDirective.currentOffset < _lastAudioPlayerDirective.duration) {
                    audioState = "STOPPED";
                }
                if (_lastAudioPlayerDirective.duration <= 0) {
                    // The duration is unknown, so assume playback has stopped.
                    Log.d("AlexaUtils", "Duration of last audio is unknown. Assuming playback is stopped.");
                    audioState = "STOPPED";
                }
                playbackState = new JSONObject();
                playbackState.put("header", new JSONObject());
                playbackState.getJSONObject("header").put("namespace", "AudioPlayer").put("name", "PlaybackState");
                playbackState.put("payload", new JSONObject());
                playbackState.getJSONObject("payload").put("token", _lastAudioPlayerDirective.token).put("offsetInMilliseconds", _lastAudioPlayerDirective.currentOffset).put("playerActivity", audioState);
            } else {
                // Send a blank state
                playbackState = new JSONObject();
                playbackState.put("header", new JSONObject());
                playbackState.getJSONObject("header").put("namespace", "AudioPlayer").put("name", "PlaybackState");
                playbackState.put("payload", new JSONObject());
                // With no audio directive known, an IDLE state with an empty token and offset 0 is
                // sent.
                playbackState.getJSONObject("payload").put("token", "").put("offsetInMilliseconds", 0).put("playerActivity", "IDLE");
            }

            JSONObject speechState = null;
            if (_lastSpeechSynthDirective != null) {
                speechState = new JSONObject();
                speechState.put("header", new JSONObject());
                speechState.getJSONObject("header").put("namespace", "SpeechSynthesizer").put("name", "SpeechState");
                speechState.put("payload", new JSONObject());
                // Speech is always reported as FINISHED, with the last known offset.
                speechState.getJSONObject("payload").put("token", _lastSpeechSynthDirective.token).put("offsetInMilliseconds", _lastSpeechSynthDirective.currentOffset).put("playerActivity", "FINISHED");
            }
            JSONObject alertState = getAlertState();
            JSONObject speakerState = getSpeakerState();
            // The element order is fixed, and the speech state, when present, is appended last.
            JSONArray result = new JSONArray()
                    .put(playbackState)
                    .put(alertState)
                    .put(speakerState)
                    .put(getNotificationsContextObject());
            if (speechState != null) {
                result.put(speechState);
            }

            return result;
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Got JSONException in getContext().", ex);
            // On a JSON error callers get an empty array rather than null.
            return new JSONArray();
        }
    }

    /**
     * Both flags come from preferences kept by the SetIndicator and ClearIndicator handlers; both
     * default to false.
     */
    public JSONObject getNotificationsContextObject() {
        try {
            return new JSONObject()
                    .put("header", new JSONObject()
                                    .put("namespace", "Notifications")
                                    .put("name", "IndicatorState")
                    )
                    .put("payload", new JSONObject()
                                    .put("isEnabled",
                                            prefs.getBoolean("has_pending_notifications", false)
                                    )
                                    .put("isVisualIndicatorPersisted",
                                            prefs.getBoolean("is_visual_indicator_persisted", false)
                                    )
                    );
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Can't create notificiations context object.", ex);
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void processSetIndicatorDirective(AlexaDirective directive) {
        // Marked pending before parsing, so even a directive with invalid JSON sets this flag.
        prefs.edit().putBoolean("has_pending_notifications", true).apply();

        try {
            JSONObject payload = directive.jsonDirective.getJSONObject("payload");
            if (payload.has("persistVisualIndicator") &&
                    payload.getBoolean("persistVisualIndicator")) {
                // Turn on the indicator
                Intent intent = new Intent(context, StartupActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("not_from_launcher", true);

                // The current time cast to int serves as the request code, and FLAG_CANCEL_CURRENT
                // replaces any earlier matching PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Posted on the "alexa_events" channel.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "alexa_events")
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                .setSmallIcon(R.drawable.alexa_icon_white_notif)
                                .setLights(0xff00ffff, 1000, 1000)
                                .setContentIntent(pendingIntent)
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setCategory(Notification.CATEGORY_MESSAGE)
                                .setContentTitle(context.getString(R.string.notifications_received))
                                .setTicker(context.getString(R.string.notifications_received))
                                .setContentText(context.getString(R.string.open_and_say_what_missed));

                // We may have a notification vibe pattern to use.
                String vibePatternString = prefs.getString("notification_vibe_pattern", "");
                if (Util.isValid(vibePatternString)) {
                    // A comma-separated list of millisecond values, e.g. "0,200,100,200" becomes
                    // {0, 200, 100, 200}.
                    String[] tokens = vibePatternString.split(",");
                    long[] patternToUse = new long[tokens.length];
                    for (int i=0; i<tokens.length; i++) {
                        patternToUse[i] = Long.parseLong(tokens[i]);
                    }
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator()) {
                        // The -1 repeat index plays the pattern once.
                        vibrator.vibrate(patternToUse, -1); // No repeat
                    }
                }

                NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed ID makes a new indicator replace the earlier one.
                notifManager.notify(NOTIFICATION_ID, builder.build());

                // Read back through getNotificationsContextObject for the IndicatorState context.
                prefs.edit().putBoolean("is_visual_indicator_persisted", true).apply();
            } else {
                // If the "persistVisualIndicator" field is missing or set
                // to false, then we just turn off the visual indicator.
                prefs.edit().putBoolean("is_visual_indicator_persisted", false).apply();
            }

            // If the "playAudioIndicator" field is set to true and the "asset"
            // object is present, then an audio file needs to be played.
            if (payload.has("playAudioIndicator") && payload.has("asset") &&
                    payload.getBoolean("playAudioIndicator")) {
                // Directives queue here; when a sound is already playing, its completion listener
                // picks up the next one.
                indicatorQueue.add(directive);
                if (!isPlayingIndicator) {
                    playNextIndicatorAudio();
                }
            }
        } catch (JSONException ex) {
            Log.e("AlexaUtils", "Invalid JSON in SetIndicator directive: " + directive.jsonDirective.toString(), ex);
        }
    }

    // If the indicator queue still has directives in it, then the next one
    // is removed, an audio file is played, and this method is called when
    // that audio file is finished.
    private void playNextIndicatorAudio() {
        // Each call takes the next directive and either plays it or, on a skip or error, calls
        // itself again, so the queue drains until it is empty.
        AlexaDirective directive;
        try {
            // Removes and returns the head of the queue.
            directive = indicatorQueue.remove();
        } catch (NoSuchElementException ex) {
            // List is empty. Flag that we are no longer playing.
            Log.v("AlexaUtils", "All SetIndicator audio directives have played.");
            // The chain ends only here, which lets the next SetIndicator start a new chain.
            isPlayingIndicator = false;
            return;
        }
        // Set before playback so directives that arrive meanwhile only queue.
        isPlayingIndicator = true;
        MediaPlayer player = null;
        try {
            final String assetId;
            assetId = directive.jsonDirective.getJSONObject("payload").getJSONObject("asset").getString("assetId");
            long msSinceLastPlay = System.currentTimeMillis() - lastIndicatorPlayTime;

            // Don't play a sound within 15 minutes of the last one if the
            // asset ID is the same.
            if (assetId.equals(lastIndicatorAssetId) && msSinceLastPlay < 900000) {
                // Example: the same asset 10 minutes after the last play is skipped, while a
                // different asset plays and becomes the new last one.
                Log.v("AlexaUtils", "Asset ID is the same. Skipping audio playback.");
                playNextIndicatorAudio();
                return;
            }
            // Updated before playback starts, so a play that then fails still counts toward the
            // 15-minute skip.
            lastIndicatorAssetId = assetId;
            lastIndicatorPlayTime = System.currentTimeMillis();

            player = new MediaPlayer();
            // Plays on the notification stream so it follows the notification volume.
            player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            String url = directive.jsonDirective.getJSONObject("payload").getJSONObject("asset").getString("url");
            Log.v("AlexaUtils", "About to play asset ID " + assetId + " with URL " + url);
            player.setDataSource(context, Uri.parse(url));
            // prepare() is synchronous, so loading the URL blocks the calling thread.
            player.prepare();
            // On completion the player is released and the next queued directive is taken up.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.v("AlexaUtils", "Asset ID " + assetId + " completed.");
                    mp.release();
                    playNextIndicatorAudio();
                }
            });
            player.start();
        } catch (JSONException ex) {
            // Should never happen
            Log.e("AlexaUtils", "JSONException when processing SetIndicator audio: " + directive.jsonDirective.toString(), ex);
            // A malformed directive is skipped and the queue moves on.
            playNextIndicatorAudio();
        } catch (IOException ex) {
            Log.d("AlexaUtils", "Got IOException when playing SetIndicator audio.", ex);
            if (player != null) {
                // The player is released if it was created before the failure, then the queue
                // moves on.
                player.release();
            }
            playNextIndicatorAudio();
        }
    }

    // Reset all indicator-related state variables and hide the visual
    // indicator.
    public void processClearIndicatorDirective() {
        // Removes the indicator notification by its fixed ID.
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(NOTIFICATION_ID);
        // Queued sounds are dropped; a sound already playing finishes, and its completion listener
        // then finds the queue empty.
        indicatorQueue.clear();
        isPlayingIndicator = false;
        lastIndicatorAssetId = "";
        // Only the pending flag is cleared here; is_visual_indicator_persisted keeps its last
        // value.
        prefs.edit().putBoolean("has_pending_notifications", false).apply();
    }

    // The methods in this interface are called on the UI thread.
    public interface Callback {
        /**
         * Every call to these methods is made through runOnUiThread().
         */
        public void onDirectiveReceived(AlexaDirective directive, int messageId);
        /**
         * Receives both network failures and auth failures, which are wrapped as IOExceptions.
         */
        public void onNetworkError(Exception ex);
        /**
         * isAndroidAuto is true for a press-and-hold recognition and false when an indicator
         * initiated it.
         */
        public void onEmptySpeechRecognitionResponse(int messageId, boolean isAndroidAuto);
    }
}
