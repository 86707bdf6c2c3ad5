package com.quatevio.android.udm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

import saschpe.android.parser.pls.Playlist;
import saschpe.android.parser.pls.PlaylistParser;

/**
 * Wraps one ExoPlayer or one MediaPlayer. Only these paths fall back: ExoPlayer to MediaPlayer
 * (single URI only) to silence, and MediaPlayer to silence. A MediaPlayer failure never tries
 * ExoPlayer for the real media.
 */
public class UdmAudioPlayer {

    private final static String TAG = "UdmAudioPlayer";

    // May be an ExoPlayer or a MediaPlayer.
    private SimpleExoPlayer exoPlayer = null;
    private MediaPlayer mediaPlayer = null;

    private Activity activity;
    private List<Uri> uris;
    /**
     * Milliseconds, used by both players. ExoPlayer applies it only at creation when playWhenReady
     * is set. MediaPlayer applies it in start() and then resets it to 0.
     */
    private int seekPosition;
    /**
     * Holds the requested play state while no player exists or MediaPlayer is buffering.
     * onPlayerError also uses it to carry the request over to the next player.
     */
    private boolean playWhenReady;  // If true, call start() when we have an audio source.
    private Runnable completionListener;   // Will be called when playback finishes.
    private boolean buffering; // If true, the Android MediaPlayer is buffering.
    /**
     * Set before the silence player is created, so a failure of the silence file ends in
     * handlePlaybackFailure's early return instead of looping forever.
     */
    private boolean playingSilence;  // If true, the player is playing the long silence audio file.

    /**
     * Constructor
     * @param activity Activity used as the context for the players
     * @param uri Media to play
     * @param tryAndroidMediaPlayerFirst Try MediaPlayer before ExoPlayer
     *
     * This creates an ExoPlayer or MediaPlayer to play the given Uri. A .pls
     * playlist is downloaded and parsed first. If the media can't be played,
     * a long silent audio file is played instead.
     */
    @SuppressLint({"StaticFieldLeak", "HandlerLeak"})
    public UdmAudioPlayer(Activity activity, Uri uri, boolean tryAndroidMediaPlayerFirst) {
        this.activity = activity;
        playingSilence = false;
        buffering = false;
        playWhenReady = false;
        seekPosition = 0;
        uris = new ArrayList<>();
        uris.add(uri);

        // The match is exact and case-sensitive. A ".PLS" suffix or a trailing query string skips
        // playlist parsing.
        if (uri.toString().endsWith(".pls")) {
            /* We need to download the playlist file and parse it. We can then extract the music
               source(s), fill out the list of music sources to play, and as soon as that
               is done, we play them.
             */
            new AsyncTask<Uri, Void, String>() {
                @Override
                protected String doInBackground(Uri... uris) {
                    try {
                        // java.net.URL accepts only the schemes it knows. A Uri with any other
                        // scheme throws here and ends up as a download failure.
                        URL url = new URL(uris[0].toString());
                        String fileStr;
                        try (InputStream in = url.openStream()) {
                            fileStr = IOUtils.toString(in);
                        }
                        Log.v(TAG, "Received this .pls file: " + fileStr);
                        return fileStr;
                    }
                    catch (Exception e) {
                        Log.d(TAG, "Cannot download .pls file.", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String fileStr) {
                    if (fileStr != null) {
                        try {
                            Playlist playlist = PlaylistParser.parse(fileStr);
                            if (playlist.getTracks().size() == 0) {
                                handlePlaybackFailure(false, new Exception("Received playlist with no track. File: " +
                                        fileStr));
                            } else {
                                // The .pls URI is replaced by its tracks, and ExoPlayer is always
                                // used here, whatever tryAndroidMediaPlayerFirst says. At least
                                // one track is known to exist, so uris never ends up empty.
                                uris.clear();
                                for (Playlist.Track t : playlist.getTracks()) {
                                    uris.add(Uri.parse(t.getFile()));
                                }
                                createExoPlayer();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Could not parse this playlist file: " + fileStr, e);
                            handlePlaybackFailure(false, e);
                        }
                    } else {
                        // A null result means the download failed. This is treated as a likely
                        // network issue and logged at debug level. Parse failures and empty
                        // playlists are logged as errors.
                        handlePlaybackFailure(true, null);
                    }
                }
            }.executeOnExecutor(Util.UDM_EXECUTOR, uri);
            // Players are created only in onPostExecute. Until then both are null, so start(),
            // seekTo(), stop() and pause() only record the request.
            return;
        }

        if (tryAndroidMediaPlayerFirst) {
            startMediaPlayer();
        }
        else {
            createExoPlayer();
        }
    }  // End of constructor.

    public void createExoPlayer() {
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector selector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

        exoPlayer = new SimpleExoPlayer.Builder(activity).setTrackSelector(selector).build();
        // Passing true makes the concatenation atomic, so ExoPlayer treats all tracks as one item
        // and STATE_ENDED fires only after the last track.
        ConcatenatingMediaSource source = new ConcatenatingMediaSource(true);
        for (Uri uri : uris) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                    activity,
                    com.google.android.exoplayer2.util.Util.getUserAgent(activity, activity.getString(R.string.app_name)),
                    null
            );
            source.addMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri));
            Log.v(TAG, "Will play this URI: " + uri.toString());
        }
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.v(TAG, "onLoadingChanged: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "onPlayerStateChanged: " + playWhenReady + ", " + playbackState);

                if (playbackState == Player.STATE_ENDED && completionListener != null) {
                    completionListener.run();
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // If the player was supposed to be playing when the error occurred, remember
                // that playback was requested so the next player starts right away.
                if (exoPlayer.getPlayWhenReady()) {
                    playWhenReady = true;
                }

                // The listener is removed first so the released player sends no more callbacks
                // into this object.
                exoPlayer.removeListener(this);
                release();

                /* If ExoPlayer couldn't connect to the stream, it may be a network
                   connectivity issue, so the failure is only logged at debug level
                   and silence is played.
                 */
                if (error.type == ExoPlaybackException.TYPE_SOURCE) {
                    IOException cause = error.getSourceException();
                    Log.d(TAG, "ExoPlayer could not play media. ", cause);
                    // Other HttpDataSourceExceptions mean no usable connection. These go straight
                    // to silence without trying MediaPlayer. A bad content type or response code
                    // falls through to the MediaPlayer attempt.
                    if ((cause instanceof HttpDataSource.HttpDataSourceException) &&
                            (!(cause instanceof HttpDataSource.InvalidContentTypeException)) &&
                            (!(cause instanceof HttpDataSource.InvalidResponseCodeException))) {

                        // Possible network connectivity error.
                        handlePlaybackFailure(true, cause);
                        return;
                    }
                }

                Log.d(TAG, "ExoPlayer could not play media. Type: " + error.type, error);

                /*
                   MediaPlayer does not support playlists, so if there are multiple URIs,
                   then just play the silence. Otherwise fall back to the MediaPlayer.
                 */
                if (uris.size() > 1) {
                    handlePlaybackFailure(false, new Exception("Android can't handle playlists."));
                } else {
                    startMediaPlayer();
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }
        });
        exoPlayer.prepare(source);

        // Also see if we need to call start() right away.
        if (playWhenReady) {
            exoPlayer.setPlayWhenReady(true);
            if (seekPosition > 0) {
                exoPlayer.seekTo(seekPosition);
            }
        }
    }

    // Use the Android MediaPlayer to play uris
    private void startMediaPlayer() {
        // Only the first URI is used, which is why onPlayerError falls back here only when there
        // is exactly one.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC).build());

        try {
            mediaPlayer.setDataSource(activity, uris.get(0));
        }
        catch (IOException e) {
            // A data source failure goes straight to silence, without an ExoPlayer attempt.
            release();
            handlePlaybackFailure(false, e);
            return;
        }

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                try {
                    // isPlaying() throws IllegalStateException in an error state, which is why the
                    // call is wrapped.
                    if (mp != null && !mp.isPlaying()) {
                        Log.v(TAG, "Buffering Update: " + percent);
                    }
                } catch (IllegalStateException e) {
                    // Silently ignore this.
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                // Released first so its listeners are cleared and mediaPlayer is null before the
                // silence ExoPlayer is created.
                release();
                boolean retry = !buffering;  // Errors during buffering are logged as real errors.
                handlePlaybackFailure(retry, new Exception("Android MediaPlayer error: " + i + " / " + i1));
                return true;   // Means an onCompletion listener is NOT called.
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.v(TAG, "Media is prepared.");
                // This must be cleared before start(), or start() would defer again instead of
                // calling mediaPlayer.start().
                buffering = false;
                if (playWhenReady) {
                    start();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.v(TAG, "MediaPlayer is done playing.");
                if (completionListener != null) {
                    completionListener.run();
                }
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
                Log.v(TAG, "MediaPlayer Info: " + i + ", " + i1);
                return true;
            }
        });

        // This is set before prepareAsync(). Until onPrepared clears it, start(), seekTo(),
        // stop(), pause() and the getters use stored values instead of touching the unprepared
        // player.
        buffering = true;
        mediaPlayer.prepareAsync();
    }

    /**
     * Called when the player is not playing audio, and should not try any more players.
     * Logs the failure and proceeds to playing silence.
     * @param retry If true, the failure is likely due to a network issue and is logged at
     *              debug level. Otherwise it is logged as an error.
     * @param e Exception that caused the failure, if any.
     */
    private void handlePlaybackFailure(boolean retry, Exception e) {

        if (playingSilence) {
            // If we get here, even the silence file couldn't play.
            if (e != null) {
                Log.e(TAG, "Device could not play silence file.", e);
            }
            else {
                Log.e(TAG, "Device could not play silence file.");
            }
            return;
        }

        if (retry) {
            // Log this as a debug event, because this could happen due to possible
            // network issues.
            if (e != null) {
                // uris.get(0) is always valid here, because uris is only cleared right before at
                // least one URI is added.
                Log.d(TAG, "No audio player could play audio from alexa. " +
                        "Num URIs: " + uris.size() + "; " +
                        "First Item: " + uris.get(0).toString(), e);
            }
            else {
                Log.d(TAG, "No audio player could play audio from alexa. " +
                        "Num URIs: " + uris.size() + "; " +
                        "First Item: " + uris.get(0).toString());
            }
        }
        else {
            // Log this as a real error event.
            if (e != null) {
                Log.e(TAG, "No audio player could play audio from alexa. " +
                        "Num URIs: " + uris.size() + "; " +
                        "First Item: " + uris.get(0).toString(), e);
            }
            else {
                Log.e(TAG, "No audio player could play audio from alexa. " +
                        "Num URIs: " + uris.size() + "; " +
                        "First Item: " + uris.get(0).toString());
            }
        }


        // Force playback of a really long silent audio file.
        playingSilence = true;
        // From here on, uris and all getters refer to the silence file, not the requested media.
        uris.clear();
        uris.add(RawResourceDataSource.buildRawResourceUri(R.raw.silence));
        // Silence always starts on ExoPlayer. If that fails with one URI, onPlayerError tries
        // MediaPlayer on the silence file. Any further failure stops at the playingSilence check.
        createExoPlayer();
    }

    /**
     * Starts playback on the underlying player, or schedules it for when a
     * player is available or done buffering.
     */
    public void start() {
        // This happens while a .pls file is still loading, or after release(). start() never
        // recreates a released player.
        if ((exoPlayer == null) && (mediaPlayer == null)) {
            playWhenReady = true;
            Log.v(TAG, "Player is null. Will play after it's created.");
            return;
        }

        /* If the ExoPlayer's state is "idle" or "ended", then it can't start
         * playing until prepare() is called again. This is logged and the log
         * is uploaded.
         */
        if (exoPlayer != null) {
            // Idle and ended only log. Playback is not restarted because nothing calls prepare()
            // again.
            switch (exoPlayer.getPlaybackState()) {
                case Player.STATE_IDLE:
                    Log.w(TAG, "Got start() call when player is idle (nothing to play). Log uploaded.");
                    Util.uploadLog(activity, 30000);
                    break;
                case Player.STATE_BUFFERING:
                    exoPlayer.setPlayWhenReady(true);
                    return;
                case Player.STATE_READY:
                    exoPlayer.setPlayWhenReady(true);
                    return;
                case Player.STATE_ENDED:
                    Log.w(TAG, "Got start() call when playback has ended. Log uploaded.");
                    Util.uploadLog(activity, 30000);
                    break;
            }
        }

        if (mediaPlayer != null) {
            if (buffering) {
                Log.v(TAG, "MediaPlayer is buffering. Will play when ready.");
                playWhenReady = true;
            }
            else {
                try {
                    // Always make sure we're starting at the correct position before playing.
                    if (seekPosition > 0) {
                        Log.v(TAG, "MediaPlayer is skipping to offset " + seekPosition + " before playback.");
                        seekTo(seekPosition);
                        // Reset so a later start() after a pause does not jump back to the old
                        // offset.
                        seekPosition = 0;
                    }
                    mediaPlayer.start();
                }
                catch (IllegalStateException e) {
                    Log.w(TAG, "MediaPlayer could not start. Log uploaded.", e);
                    Util.uploadLog(activity, 30000);
                }
            }
        }
    }  // end of start().

    /**
     * Seeks the underlying player, or remembers the position if the player
     * isn't ready yet.
     * @param time
     */
    public void seekTo(int time) {
        if (exoPlayer != null) {
            Log.v(TAG, "ExoPlayer is seeking to offset " + time + ".");
            exoPlayer.seekTo(time);
            // Stored as well, so a fallback player created after an error resumes at the same
            // offset.
            seekPosition = time;
        }
        else if (mediaPlayer != null) {
            if (buffering) {
                Log.v(TAG, "MediaPlayer will seek to " + time + " after buffering is done.");
                seekPosition = time;
            }
            else {
                try {
                    mediaPlayer.seekTo(time);
                }
                catch (IllegalStateException e) {
                    Log.w(TAG, "MediaPlayer could not seek. Log uploaded.", e);
                    Util.uploadLog(activity, 30000);
                }
            }
        }
        else {
            Log.v(TAG, "Will seek to offset " + time + " when buffering is done.");
            seekPosition = time;
        }
    }

    /**
     * Returns true if audio is playing or requested to play, false otherwise.
     * @return
     */
    public boolean isPlaying() {
        if ((exoPlayer == null) && (mediaPlayer == null)) {
            return false;
        }
        if (exoPlayer != null) {
            switch (exoPlayer.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    // While buffering, this reports the requested state rather than whether audio
                    // is audible.
                    return exoPlayer.getPlayWhenReady();
                case Player.STATE_READY:
                    return exoPlayer.getPlayWhenReady();
                default:
                    return false;
            }
        }
        else {
            // Use the playWhenReady instead of the actual playback state
            // while buffering, because we need to know what the requested
            // playback state is.
            if (buffering) {
                return playWhenReady;
            }

            try {
                return mediaPlayer.isPlaying();
            }
            catch (IllegalStateException e) {
                Log.d(TAG, "Can't call isPlaying() on MediaPlayer.", e);
                return false;
            }
        }
    }

    public void stop() {
        if ((exoPlayer == null) && (mediaPlayer == null)) {
            playWhenReady = false;
            return;
        }
        if (exoPlayer != null) {
            // For ExoPlayer, stop() only clears playWhenReady, the same as pause(). The media
            // stays prepared.
            exoPlayer.setPlayWhenReady(false);
        }
        else {
            if (buffering) {
                playWhenReady = false;
                return;
            }
            try {
                mediaPlayer.stop();
            }
            catch (IllegalStateException e) {
                Log.d(TAG, "Can't call stop() on MediaPlayer.", e);
            }
        }
    }

    public int getDuration() {
        if ((exoPlayer == null) && (mediaPlayer == null)) {
            return -1;
        }
        if (exoPlayer != null) {
            long duration = exoPlayer.getDuration();
            if (duration == C.TIME_UNSET) {
                return -1;
            }
            // The int result holds at most 2,147,483,647 ms, about 24.8 days. A C.TIME_UNSET
            // duration, such as for a stream, is reported as -1.
            return Long.valueOf(duration).intValue();
        }
        else {
            if (buffering) {
                return -1;
            }
            try {
                return mediaPlayer.getDuration();
            }
            catch (IllegalStateException e) {
                Log.d(TAG, "Can't call getDuration() on MediaPlayer.", e);
                return -1;
            }
        }
    }

    public void pause() {
        if ((exoPlayer == null) && (mediaPlayer == null)) {
            playWhenReady = false;
        }
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
        if (mediaPlayer != null) {
            if (buffering) {
                playWhenReady = false;
                return;
            }
            try {
                mediaPlayer.pause();
            }
            catch (IllegalStateException e) {
                Log.d(TAG, "Can't call pause() on MediaPlayer.", e);
            }
        }
    }

    public int getCurrentPosition() {
        if ((exoPlayer == null) && (mediaPlayer == null)) {
            return 0;
        }
        if (exoPlayer != null) {
            return Long.valueOf(exoPlayer.getCurrentPosition()).intValue();
        }
        else {
            if (buffering) {
                return 0;
            }
            try {
                return mediaPlayer.getCurrentPosition();
            }
            catch (IllegalStateException e) {
                Log.d(TAG, "Can't call getCurrentPosition() on MediaPlayer.", e);
                return 0;
            }
        }
    }

    public void release() {
        if (exoPlayer != null) {
            Log.v(TAG, "Exoplayer released.");
            exoPlayer.release();
            exoPlayer = null;
        }
        if (mediaPlayer != null) {
            Log.v(TAG, "MediaPlayer released.");
            // Listeners are cleared before release() so no callback reaches this object once
            // mediaPlayer is null.
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * This returns true if neither an ExoPlayer nor a MediaPlayer exists.
     * @return
     */
    public boolean isReleased() {
        return (exoPlayer == null) && (mediaPlayer == null);
    }

    public void setOnCompletionListener(Runnable r) {
        completionListener = r;
    }

    public boolean isNull() {
        return false;
    }

}
