package com.quatevio.android.udm;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RemoteController;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.ArrayList;
import java.util.HashMap;

/** This class keeps track of all music players that have established a link with us. */

public class MusicPlayers {
    /** This hash map associates each application's package name with the time
     *  (in milliseconds) the music player last entered the playing state. */
    public static HashMap<String, Long> _lastPlayTime = new HashMap<String, Long>();

    // This hash map stores the information on linked music players. The keys
    // are the package names, and the values identify the music player.
    private static HashMap<String, MusicPlayer> musicPlayers = new HashMap<String, MusicPlayer>();

    // This next item stores the callbacks for events like when new music
    // player links are established.
    private static Callbacks callbacks=null;

    // Whether to pause the player after linking.  This is reset to false
    // (turned off) whenever the music is actually paused.
    private static boolean pauseOnLink=false;

    /** This stores the music player that was most recently played. */
    private static MusicPlayer lastUsedPlayer=null;

    // Names of possible states of Android Media Sessions
    public static String[] _playbackStates={"None", "Stopped", "Paused", "Playing", "FF", "Rewind", "Buffering", "Error", "Connecting", "Skipping to Previous", "Skipping to Next", "Skipping to Queue Item", "Unknown", "Unknown", "Unknown", "Unknown", "Unknown", "Unknown", "Unknown", "Unknown"};

    /** Adds the given music player to the list of players currently linked, if
     *  it isn't linked already.  If it is linked with a different token, the
     *  link is updated to use the new token. */
    public static void linkMusicPlayer(final Context ctx, String packageName, final MediaSessionCompat.Token token) {
        // A token with no inner token can't be hashed or used to build a controller. Rejecting it
        // here means every later getToken().hashCode() call sees a non-null value.
        if ((token==null) || (token.getToken()==null))
        {
            Log.d("MusicPlayers", "Ignoring link request with null token.");
            return;
        }

        final MusicPlayer mp;

        if (musicPlayers.containsKey(packageName) && musicPlayers.get(packageName)!=null)
        {
            // A link is identified by the hash of its inner token. A different hash from the same
            // package means a new session, which replaces the old one inside the same MusicPlayer
            // object.
            mp = musicPlayers.get(packageName);

            // Nothing to do if the player is already linked with the same token.
            if ((mp == null) || (mp.token.getToken().hashCode() == token.getToken().hashCode()))
            {
                return;
            }

            try {
                // The new controller is built before the old one is touched. If construction
                // throws, or the check below rejects the session, the existing link stays fully
                // intact.
                MediaControllerCompat controller = new MediaControllerCompat(ctx, token);
                // For this one package only, a replacement session with a null playback state or
                // an action mask of 0 is refused, and the old session is kept.
                if (packageName.equals("com.amazon.mp3") && ((controller.getPlaybackState()==null) || (controller.getPlaybackState().getActions()==0)))
                {
                    // Don't replace the old session with one whose playback
                    // state is null or has no actions.
                    Log.d("MusicPlayers", "Not replacing link to "+packageName+" due to having null playback state or actions.");
                    return;
                }

                // The old callback is detached before the controller is swapped, so the old
                // session can no longer push events into the map entry that now belongs to the new
                // session.
                if(mp.callback != null) {
                    mp.controller.unregisterCallback(mp.callback);
                }
                mp.controller = controller;

            } catch (RemoteException e) {
                Log.w("MusicPlayers", "Got RemoteException trying to create a controller.", e);
                return;
            }

            // The token is replaced only after the controller succeeded. Its hash is what the new
            // MediaCallback captures and what onSessionDestroyed compares against.
            mp.token = token;
            mp.transport = mp.controller.getTransportControls();

            Log.i("MusicPlayers", "Updated link to music player " + mp.name+". New token hash: "+mp.token.getToken().hashCode()+". Actions: "+Long.toHexString((mp.controller.getPlaybackState()!=null ? mp.controller.getPlaybackState().getActions() : 0)));

            if (callbacks != null) {
                // isNew is false here: listeners get the same MusicPlayer object, now bound to a
                // new session.
                callbacks.onLinkEstablished(mp, false);
            }
        } else {
            // A null entry for the package should not happen.  Upload the log
            // so it can be examined.
            if (musicPlayers.containsKey(packageName) && musicPlayers.get(packageName)==null)
            {
                Log.e("MusicPlayers", "_musicPlayers contains a null entry for "+packageName+". Log uploaded.");
                Util.uploadLog(ctx, 120*1000);
            }

            // The put below overwrites any null entry found above.
            mp = new MusicPlayer();

            mp.packageName = packageName;
            PackageManager pkgManager = ctx.getPackageManager();
            try {
                ApplicationInfo info = pkgManager.getApplicationInfo(packageName, 0);
                mp.name = pkgManager.getApplicationLabel(info).toString();

                mp.packageName = packageName;
                mp.appIcon = pkgManager.getApplicationIcon(info);
                mp.launchIntent = pkgManager.getLaunchIntentForPackage(packageName);
                mp.token = token;

                // Don't hook up the player if creating the controller throws
                // an exception.
                try
                {
                    // On failure nothing has been put in the map yet, so the package stays
                    // unlinked and a later link request starts over.
                    mp.controller = new MediaControllerCompat(ctx, token);
                } catch(RemoteException e) {
                    Log.w("MusicPlayers", "Got RemoteException trying to create a controller.", e);
                    return;
                }
                mp.transport = mp.controller.getTransportControls();

                // The player is stored before the pause and icon steps, so the map already holds
                // it when onLinkEstablished runs.
                musicPlayers.put(mp.packageName, mp);
                Log.i("MusicPlayers", "Established new link to music player " + mp.name + ". Token hash: "+mp.token.getToken().hashCode()+". Actions: "+Long.toHexString((mp.controller.getPlaybackState()!=null ? mp.controller.getPlaybackState().getActions() : 0)));

                // If requested, pause the player once it is linked.  If the
                // playback state is null, issue a pause command to try to get
                // a valid playback state.
                lastUsedPlayer = mp;
                // pauseOnLink is cleared only when a real pause is sent while playing or
                // buffering. The null-state branch leaves it set, so the first playing or
                // buffering state reported later still triggers the pause in MediaCallback.
                if ((mp.controller.getPlaybackState() != null) && pauseOnLink && ((mp.controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) || (mp.controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_BUFFERING)))
                {
                    Log.v("MusicPlayers", "Automatically pausing playback after link establishment.");
                    mp.transport.pause();
                    pauseOnLink = false;
                } else if (mp.controller.getPlaybackState()==null && pauseOnLink) {
                    Log.v("MusicPlayers", "Issuing a pause command to try to get rid of null playback state.");
                    mp.transport.pause();
                }

                loadCachedNotifIcon(ctx, mp);

                if (callbacks != null) {
                    callbacks.onLinkEstablished(mp, true);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // Returning here also skips the callback registration at the end.
                Log.e("MusicPlayers", "Got NameNotFoundException for package " + packageName, e);
                return;
            }

        }

        // Register the event callbacks on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The hash is captured now, so onSessionDestroyed can tell whether a destroyed
                // session is still the current one. registerCallback without a handler delivers
                // events on the registering thread, so every MediaCallback method runs on the main
                // thread.
                mp.callback = new MediaCallback(mp.packageName, mp.token.getToken().hashCode());
                mp.controller.registerCallback(mp.callback);
            }
        });

    }

    // Gets the notification icon if our preferences have it cached.
    private static void loadCachedNotifIcon(Context ctx, MusicPlayer mp) throws PackageManager.NameNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // These keys must match the ones written by updateNotificationIcon and removed
        // below.
        if (prefs.contains("nofif_icon_" + mp.packageName)) {
            int resId = prefs.getInt("nofif_icon_" + mp.packageName, 0);
            Context otherContext = ctx.getApplicationContext().createPackageContext(mp.packageName, 0);
            try {
                // The cached value is a resource ID, so it only resolves against the other
                // package's resources, not this app's.
                mp.notifIcon = otherContext.getResources().getDrawable(resId);
            } catch(Resources.NotFoundException e) {
                Log.d("MusicPlayers", "Saved resource ID for notification icon is not found for "+mp.name);
                mp.notifIcon = null;
                // A stale ID is dropped so it isn't retried on every link. The next
                // notification stores a fresh one.
                prefs.edit().remove("nofif_icon_" + mp.packageName).apply();
            }
        }
    }

    /** Adds the given music player to the list of players currently linked, if
     *  it isn't linked already.  This version is used for players controlled
     *  through a RemoteController.  Any other linked players are removed. */
    public static void linkMusicPlayer4(Context ctx, String packageName, RemoteController controller)
    {
        // This path keeps at most one player. Any link from another package is dropped by the
        // clear below.
        if (musicPlayers.containsKey(packageName))
        {
            // Already linked.
            return;
        }

        // Remove any other old music players prior to adding a new one.
        musicPlayers.clear();

        MusicPlayer mp = new MusicPlayer();

        mp.packageName = packageName;
        PackageManager pkgManager = ctx.getPackageManager();
        try {
            ApplicationInfo info = pkgManager.getApplicationInfo(packageName, 0);
            mp.name = pkgManager.getApplicationLabel(info).toString();
            mp.packageName = packageName;
            mp.appIcon = pkgManager.getApplicationIcon(info);
            mp.launchIntent = pkgManager.getLaunchIntentForPackage(packageName);

            mp.remoteController = controller;
            // There is no token on this path, so hash 0 is passed. The callback is created but not
            // registered with any controller here.
            mp.callback = new MediaCallback(mp.packageName, 0);

            musicPlayers.put(mp.packageName, mp);
            Log.i("MusicPlayers", "Established new link to music player " + mp.name);

            lastUsedPlayer = mp;

            loadCachedNotifIcon(ctx, mp);

            if (callbacks != null) {
                callbacks.onLinkEstablished(mp, true);
            }


        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MusicPlayers", "Not NameNotFoundException for package "+packageName, e);
            return;
        }
    }

    /** This one is called whenever there is an incoming notification.  If the given package
     *  name is not one of our music players, then this gets ignored.
     *
     *  We look at the notification's extras field to figure out which small
     *  icon the notification uses, and store it for the music player. */
    public static void updateNotificationIcon(Context ctx, String packageName, Notification notif)
    {
        if (!musicPlayers.containsKey(packageName))
        {
            return;
        }
        int iconID;

        // "android.icon" is the key of Notification.EXTRA_SMALL_ICON. Before API 20 the legacy
        // icon field is used instead, if it is positive.
        if (notif.extras.containsKey("android.icon"))
        {
            iconID = notif.extras.getInt("android.icon");
        } else if (Build.VERSION.SDK_INT<20 && notif.icon > 0)
        {
            iconID = notif.icon;
        } else {
            Log.d("MusicPlayers", "No extra small icon for "+packageName);
            return;
        }

        Drawable drawable;
        MusicPlayer mp;
        try
        {
            Context otherContext = ctx.getApplicationContext().createPackageContext(packageName, 0);
            mp = musicPlayers.get(packageName);
            // The package can map to a null entry, as linkMusicPlayer allows for.
            if (mp == null) {return;}
            drawable = otherContext.getResources().getDrawable(iconID);

            // Ignore a small icon that is identical to the app's launcher icon.
            if (drawable instanceof BitmapDrawable && mp.appIcon instanceof BitmapDrawable)
            {
                BitmapDrawable icon1 = (BitmapDrawable)drawable;
                BitmapDrawable icon2 = (BitmapDrawable)mp.appIcon;
                if (icon1.getBitmap().sameAs(icon2.getBitmap()))
                {
                    Log.d("MusicPlayers", "Ignoring notification icon for "+mp.name+" because it's the same as the launcher icon.");
                    return;
                }
            }

            // instanceof is false for null, so a null drawable passes the launcher comparison and
            // is caught here.
            if (drawable==null)
            {
                Log.d("MusicPlayers","Got a null notification icon for "+mp.name+". Ignoring.");
            } else {
                mp.notifIcon = drawable;

                // Cache the notification icon in our shared preferences for
                // next time.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                // The ID is stored rather than the drawable, so linkMusicPlayer can reload it from
                // the player's package context the next time the player links.
                prefs.edit().putInt("nofif_icon_"+packageName, iconID).apply();
            }
        } catch(PackageManager.NameNotFoundException e) {
            Log.e("MusicPlayers", "Can't get notification icon.", e);
        }
    }

    /** Returns a MusicPlayer object given the name of the package that
     *  represents the player. */
    public static MusicPlayer getMusicPlayer(String packageName)
    {
        // Returns null both for an unknown package and for a package mapped to null.
        if (musicPlayers.containsKey(packageName))
        {
            return musicPlayers.get(packageName);
        } else {
            return null;
        }
    }

    /** Returns all linked music players, or null if none are connected. */
    public static ArrayList<MusicPlayer> getLinkedMusicPlayers()
    {
        ArrayList<MusicPlayer> list = new ArrayList<MusicPlayer>();

        for (String key : musicPlayers.keySet())
        {
            list.add(musicPlayers.get(key));
        }
        // Callers get null, not an empty list, when nothing is linked.
        if (list.size()==0)
        {
            return null;
        } else {
            return list;
        }
    }

    /** Returns the music player that was most recently linked or had a playback
     *  state or metadata change.  This will return null if we have never
     *  established a link to a music player, or if the last one used has since
     *  been unlinked. */
    public static MusicPlayer getLastUsedPlayer()
    {
        // A stale reference is cleared lazily once its package has left the map, whether through
        // onSessionDestroyed or the clear in linkMusicPlayer4.
        if (lastUsedPlayer!=null && musicPlayers.get(lastUsedPlayer.packageName)==null)
        {
            lastUsedPlayer = null;
            return null;
        } else {
            return lastUsedPlayer;
        }
    }

    /** This is called to set up the callbacks that get notified of events like
     *  link establishment and changes in the music's play state and metadata. */
    public static void setCallbacks(Callbacks cb)
    {
        callbacks = cb;
    }

    /** Sets the pauseOnLink flag. */
    static void setPauseOnLink(boolean flag)
    {
        pauseOnLink=flag;
    }

    /** This method pauses all music players that are playing, buffering, or in
     *  the "none" state. */
    static void pauseAllPlayers()
    {
        if ((musicPlayers==null) || (musicPlayers.size()==0))
        {
            return;
        }

        for (String pkg : musicPlayers.keySet())
        {
            MusicPlayer mp = musicPlayers.get(pkg);
            // STATE_NONE counts as active here, so a player that hasn't reported a real state yet
            // is paused too.
            if ((mp!=null) && (mp.getPlaybackState()!=null) &&
                    ((mp.getPlaybackState().getState()==PlaybackStateCompat.STATE_PLAYING) ||
                            (mp.getPlaybackState().getState()==PlaybackStateCompat.STATE_BUFFERING) ||
                            (mp.getPlaybackState().getState()==PlaybackStateCompat.STATE_NONE)
                    )
            ) {
                Log.v("MusicPlayers",  "Pausing playback for "+mp.name);
                mp.pause();
            }
        }
    }

    /** This interface receives events about linked music players. */
    public interface Callbacks {
        void onLinkEstablished(MusicPlayer player, boolean isNew);
        void onLinkDestroyed(MusicPlayer player);
        void onPlaybackStateChanged(MusicPlayer player, PlaybackStateCompat state);
        void onMetadataChanged(MusicPlayer player, MediaMetadataCompat metadata);
    }

    /** This is the callback handler we pass into MediaController to see when the play state
     *  of the music changes. */
    private static class MediaCallback extends MediaControllerCompat.Callback {
        /**
         * The player is looked up by package at event time, never held directly, so events after a
         * token swap still update the current MusicPlayer.
         */
        private String packageName;  // so we can identify the good MusicPlayer object
        /**
         * Hash of the session token this callback was registered for.
         */
        private int tokenHash;

        public MediaCallback(String pkgName, int hash)
        {
            packageName = pkgName;
            tokenHash = hash;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            MusicPlayer player = musicPlayers.get(packageName);
            // Repeated reports of the same state are dropped, so listeners and lastUsedPlayer
            // react only to real transitions.
            if (player!=null && state!=null && state.getState()!=player.lastPlaybackState)
            {
                // Indexed by the state constant itself, e.g. STATE_PLAYING = 3 gives "Playing" and
                // STATE_BUFFERING = 6 gives "Buffering".
                Log.v("MusicPlayers", "New playback state for "+tokenHash+"("+player.name+"): "+_playbackStates[state.getState()]);
                player.lastPlaybackState = state.getState();

                lastUsedPlayer = player;
                if (state.getState()==PlaybackStateCompat.STATE_PLAYING)
                {
                    // Remember the last time this player started playing.
                    _lastPlayTime.put(player.packageName, System.currentTimeMillis());
                }

                // When the automatic pause fires, listeners are not told about this state.
                // Clearing the flag limits it to one pause.
                if ((state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING) && pauseOnLink)
                {
                    Log.v("MusicPlayers", "Automatically pausing music playback.");
                    player.pause();
                    pauseOnLink = false;
                } else {
                    if (callbacks != null) {
                        callbacks.onPlaybackStateChanged(musicPlayers.get(packageName), state);
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Ignore null metadata.
            if (metadata == null) {
                Log.d("MusicPlayers","Received null metadata in onMetadataChanged. Ignoring.");
                return;
            }

            MusicPlayer player = musicPlayers.get(packageName);
            if (player!=null)
            {
                lastUsedPlayer = player;
                PlaybackStateCompat state = player.getPlaybackState();
                // Reading the title is guarded so a logging failure can't skip the pause or
                // listener step below.
                try {
                    if (state!=null)
                    {
                        Log.v("MusicPlayers", "Media metadata changed for "+tokenHash+" ("+player.name+"). New title: "+metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE)+"; State: "+_playbackStates[state.getState()]+")");
                    } else {
                        Log.v("MusicPlayers", "Media metadata changed for "+tokenHash+" ("+player.name+"). New title: "+metadata.getText(MediaMetadataCompat.METADATA_KEY_TITLE)+"; State: null)");
                    }
                } catch(Exception e) {
                    Log.d("MusicPlayers", "Got exception when reading metadata title.", e);
                }

                // Unlike onPlaybackStateChanged, STATE_NONE also triggers the automatic pause
                // here.
                if (state!=null && (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState() == PlaybackStateCompat.STATE_BUFFERING || state.getState()==PlaybackStateCompat.STATE_NONE) && pauseOnLink)
                {
                    Log.v("MusicPlayers", "Automatically pausing music playback.");
                    player.pause();
                    pauseOnLink = false;
                } else {
                    if (callbacks != null) {
                        callbacks.onMetadataChanged(musicPlayers.get(packageName), metadata);
                    }
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            if (musicPlayers.containsKey(packageName))
            {
                MusicPlayer player = musicPlayers.get(packageName);
                Log.i("MusicPlayers", "Session destroyed for music player "+player.name+"; Token hash: "+tokenHash);

                // Only the session matching the current token unlinks the player. A destruction
                // arriving from a session that has already been replaced is just logged.
                if (tokenHash  == player.token.getToken().hashCode())
                {
                    if(player.callback != null) {
                        player.controller.unregisterCallback(player.callback);
                    }
                    musicPlayers.remove(packageName);

                    if (callbacks != null) {
                        callbacks.onLinkDestroyed(player);
                    }
                } else {
                    Log.d("MusicPlayers", "Session destroyed for token "+tokenHash+", but the current token hash is "+player.token.getToken().hashCode());
                }
            } else {
                Log.d("MusicPlayers", "Session destroyed for token hash "+tokenHash+", even though there was no linked MusicPlayer.");
            }

        }
    }
}
