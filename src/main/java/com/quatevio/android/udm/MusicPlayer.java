package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.RemoteController;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

public class MusicPlayer {

    public String packageName, name;
    public Drawable notifIcon, appIcon;

    // These items are only needed for Android version 4.4 and below.
    // We use them to send commands to media players.
    public RemoteController remoteController;
    public int lastPlaybackState = 0;
    public PlaybackStateCompat currentPlaybackState;

    public Intent launchIntent;

    // These items are only needed for Android version 5.0 and above.
    // We use them to monitor media player states and to send commands.
    public MediaControllerCompat.Callback callback;
    public MediaSessionCompat.Token token;
    public MediaControllerCompat controller;
    public MediaControllerCompat.TransportControls transport;
    public MediaMetadataCompat lastMetadata;
    public long lastMetadataTime; // System time when metadata was last retrieved

    public MusicPlayer () {
        // The initial state is STATE_NONE, so on API 19 and below this never returns null until
        // something replaces it.
        currentPlaybackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0)
                .build();
    }

    // Sends a media key (e.g. pause) as a key up / key down pair to the media player.
    // This only works for Android version 4.4 and lower.
    private void sendMediaKey(int mediaCode) {
        // On API 19 and below, remoteController must already be set, or this call throws. A key
        // press is a down event followed by an up event, and both must be accepted for no warning
        // to be logged.
        KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, mediaCode);
        boolean result1 = remoteController.sendMediaKeyEvent(keyDown);
        KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, mediaCode);
        boolean result2 = remoteController.sendMediaKeyEvent(keyUp);
        if (!result1 || !result2) {
            Log.d("MusicPlayer", "Could not send media key event.");
        }
    }

    public void play() {
        // API levels above 19 use the MediaController transport. Level 19 and below send key
        // events through remoteController.
        if (Build.VERSION.SDK_INT > 19) {
            if (transport != null) {
                transport.play();
            } else {
                Log.d("MusicPlayer", "Can't sent play command due to null transport.");
            }
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        }
    }

    public void pause() {
        if (Build.VERSION.SDK_INT > 19) {
            if (transport != null) {
                transport.pause();
            } else {
                Log.d("MusicPlayer", "Can't sent pause command due to null transport.");
            }
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
    }

    public void next() {
        if (Build.VERSION.SDK_INT > 19) {
            // A null transport is ignored without logging here, unlike in play() and pause().
            if (transport != null) {
                transport.skipToNext();
            }
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        }
    }

    public void previous() {
        if (Build.VERSION.SDK_INT > 19) {
            if (transport != null) {
                transport.skipToPrevious();
            }
        } else {
            sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        }
    }


    // Returns the current playback state. We don't use this for versions of Android below 5,
    // but this function is here so we don't need to do any version checks elsewhere.
    public PlaybackStateCompat getPlaybackState() {
        if (Build.VERSION.SDK_INT > 19) {
            // On API levels above 19, controller must already be set, or this throws.
            return controller.getPlaybackState();
        } else {
            return currentPlaybackState;
        }
    }

}
