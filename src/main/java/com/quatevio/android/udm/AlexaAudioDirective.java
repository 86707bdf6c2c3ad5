package com.quatevio.android.udm;

import org.json.JSONException;
import org.json.JSONObject;

/* This represents a speak or play directive in Alexa.  Used for both. */

public class AlexaAudioDirective {
    public static final int TYPE_SPEECH= 1;
    public static final int TYPE_AUDIO= 2;

    public int type;
    public String token;
    public JSONObject jsonObject;
    public byte[] audioData;

    /* URL for the media being played. */
    public String url;
    /* The current offset where we are in playing this audio. */
    public int currentOffset;

    /* The duration of the audio. */
    public int duration;

    /** The ID of the audio item. If this is "" that means we do not have an ID yet. */
    public String audioItemId;

    /* Whether the duration is updated during playback. */
    public boolean updateDurationDuringPlayback;

    /** Whether a PlaybackNearlyFinished event has been sent for this track. */
    public boolean playbackNearlyFinishedSent;

    /**
     * Defaults are set before parsing, so a parse failure still leaves a usable object with an
     * empty audioItemId.
     */
    public AlexaAudioDirective(JSONObject jsonObject, byte[] audioData, String url) {
        this.jsonObject= jsonObject;
        this.audioData= audioData;
        this.url= url;
        currentOffset= 0;
        duration= 0;
        audioItemId= "";
        updateDurationDuringPlayback= false;
        playbackNearlyFinishedSent= false;

        try {
            JSONObject header= jsonObject.getJSONObject("header");
            // Lowercased so namespace matching ignores case.
            String namespace=header.getString("namespace").toLowerCase();
            if (namespace.equals("speechsynthesizer"))
                type= TYPE_SPEECH;
            else if (namespace.equals("audioplayer"))
                type= TYPE_AUDIO;
            else {
                Log.e("AlexaAudioDirective","Unknown namespace: " + namespace);
                type= TYPE_AUDIO;
            }

            // The token lives at payload.token for speech and at payload.audioItem.stream.token
            // for audio.
            if (type == TYPE_SPEECH)
                token= jsonObject.getJSONObject("payload").getString("token");
            else {
                token = jsonObject.getJSONObject("payload").getJSONObject("audioItem").
                        getJSONObject("stream").getString("token");
                // audioItemId is optional; if it is absent, the value stays "".
                try {
                    audioItemId = jsonObject.getJSONObject("payload").getJSONObject("audioItem").
                            getString("audioItemId");
                }
                catch (JSONException e) {
                    Log.d("AlexaAudioDirective","Can't find audioItemId in AudioPlayer directive.");
                }
            }
        }
        catch (JSONException e) {
            Log.e("AlexaAudioDirective","Error parsing JSON object in constructor.",e);
            // Any parse failure, including one after the type was set to speech, ends as an audio
            // directive with an empty token.
            type= TYPE_AUDIO;
            token= "";
        }
    }
}
