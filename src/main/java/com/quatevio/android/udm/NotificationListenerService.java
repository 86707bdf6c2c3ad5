/*
 * Reads incoming chat notifications from four messaging packages, pulls out the sender, optional
 * group, text, icon and a usable reply action with its RemoteInput result key, stores them in
 * per-app message lists, and, when the settings allow, queues a reader activity for each message.
 * onNotificationPosted sends each notification by package name to its handle...Notification
 * method; notifications from every other package are checked for a media session token and icon,
 * which go to MusicPlayers. Media sessions are also tracked directly: from API 21 through
 * MediaSessionManager once onListenerConnected runs, and below API 21 through a RemoteController
 * created in onCreate, whose callbacks this class implements. Reader intents wait in the
 * pendingIntents queue and are started in turn, each after the UserInteractionSemaphore is
 * acquired. A broadcast can empty that queue.
 */
package com.quatevio.android.udm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationListenerService extends
        android.service.notification.NotificationListenerService implements
        RemoteController.OnClientUpdateListener {
    /**
     * Default shared preferences, read by every message handler for the automatic reply,
     * read-aloud and setup-assistant settings, and written once by the Hangouts handler.
     */
    private SharedPreferences prefs;
    /**
     * FIFO queue of reader-activity intents. The message handlers add to its tail, the runnable in
     * processReplyQueue removes from its head, and the clear-queue broadcast empties it.
     */
    private LinkedList<Intent> pendingIntents;
    /**
     * Controls when the next queued reader activity may start. It is null until onCreate, so
     * processReplyQueue must not run before then.
     */
    private UserInteractionSemaphore semaphore = null;
    /**
     * Controller for the telecom media session, kept static so it can be reached without this
     * service instance; processMediaSessions is the only place in this class that assigns it.
     */
    public static MediaControllerCompat _phoneController;
    /**
     * Receiver for the clear-queue broadcast; registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver clearQueueReceiver;
    /**
     * Created only below API 21; on newer devices it stays null, and onDestroy relies on that to
     * skip unregistering it.
     */
    private RemoteController remoteController;
    /**
     * Kept so the same listener object can be removed when the service connects again and when it
     * is destroyed; registering a second one would process every session change twice.
     */
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener;
    /**
     * Key of the last Facebook notification that was accepted, either "title / text" or "group /
     * sender / text"; a new notification with an equal key is dropped as a duplicate.
     */
    private String lastFacebookText;
    /**
     * Same key format as lastFacebookText, but for Twitter a repeated key is only logged and the
     * notification is still processed; it stays null until the first Twitter notification.
     */
    private String lastTwitterText;

    /**
     * Sets up the queue, preferences, semaphore and clear-queue receiver, and, below API 21 only,
     * registers a RemoteController so playback changes arrive through the onClient... callbacks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Util.init(this);
        Log.v("NotificationListenerService", "Notification listener has been started.");
        pendingIntents = new LinkedList<Intent>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        semaphore = new UserInteractionSemaphore();
        // Every key built later contains " / ", so this empty start value can never match, and the
        // first Facebook notification is never treated as a duplicate.
        lastFacebookText = "";

        // Emptying the queue alone would leave a semaphore wait in progress. processReplyQueue
        // starts a new wait only when isCurrentlyWaiting is false, so stopping the wait here lets
        // the next message start a fresh one.
        clearQueueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.v("NotificationListenerService", "Received request to clear the message queue.");
                if (pendingIntents != null) pendingIntents.clear();
                if (semaphore != null && semaphore.isCurrentlyWaiting()) {
                    semaphore.stopWaiting();
                }
            }
        };
        IntentFilter clearQueueFilter = new IntentFilter(
                "com.quatevio.android.udm.clear_text_queue");
        registerReceiver(clearQueueReceiver, clearQueueFilter);

        // MediaSessionManager only exists from API 21, so older devices follow playback through
        // RemoteController instead; its updates reach onClientChange, onClientPlaybackStateUpdate
        // and onClientMetadataUpdate below.
        if (Build.VERSION.SDK_INT < 21) {
            remoteController = new RemoteController(this, this);
            // Sets the size of the artwork bitmaps the controller supplies; these arrive in
            // onClientMetadataUpdate under BITMAP_KEY_ARTWORK.
            remoteController.setArtworkConfiguration(300, 300);
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Registration is expected to fail while the user has not enabled this notification
            // listener, so that case is logged only at debug level; a failure with the listener
            // enabled is logged as an error.
            if (!am.registerRemoteController(remoteController)) {
                if (isNotificationListenerEnabled()) {
                    Log.e("NotificationListenerService", "Can't register remote controller.");
                } else {
                    Log.d("NotificationListenerService", "Can't register remote controller. Permission is not given.");
                }
            } else {
                Log.v("NotificationListenerService", "Successfully registered remote controller.");
            }
        }
    }

    /**
     * Returns true only if this app's package name appears in the set of packages with an enabled
     * notification listener; an empty set gives false.
     */
    private boolean isNotificationListenerEnabled() {
        Set<String> pkgNames = NotificationManagerCompat.getEnabledListenerPackages(this);
        for (String item : pkgNames) {
            if (item.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The early return below API 21 matters because the media session calls are API 21 only. The
     * work is posted to the main thread: active sessions are processed once, and then a listener
     * is registered for later changes.
     */
    @TargetApi(21)
    @Override
    public void onListenerConnected() {
        Log.v("NotificationListenerService", "onListenerConnected() called.");
        if (Build.VERSION.SDK_INT < 21) return;

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Run once to start, then watch for changes.
                getMediaSessions();
                try {
                    MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
                    // onListenerConnected can run again after a reconnect. Removing the old
                    // listener first keeps exactly one listener registered, so each change is
                    // processed once.
                    if (sessionsChangedListener != null) {
                        mediaSessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
                    }
                    mediaSessionManager
                            .addOnActiveSessionsChangedListener(sessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                                        @TargetApi(21)
                                        @Override
                                        public void onActiveSessionsChanged(
                                                List<android.media.session.MediaController> controllerList) {
                                            processMediaSessions(controllerList);
                                        }
                                    },
                                    new ComponentName(
                                            NotificationListenerService.this,
                                            NotificationListenerService.class));
                    Log.v("NotificationListenerService", "Monitoring of media sessions has been set up.");
                } catch (SecurityException e) {
                    Log.e("NotificationListenerService", "Got SecurityException in onListenerConnected().", e);
                }
            }
        });
    }

    /**
     * Sends each notification by exact package name to one of four message handlers; notifications
     * from any other package are treated as possible media-player notifications.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Util.init(this);
        // A notification without a package name cannot be routed, so it is ignored before any
        // permission check.
        if (sbn.getPackageName() == null) return;
        // Nothing is stored or linked while Util.allPermissionsEnabled reports false, so messages
        // posted before permissions are granted are lost, not queued.
        if (!Util.allPermissionsEnabled(this)) {
            Log.d("NotificationListenerService", "Can't process notification because permissions aren't granted.");
            return;
        }
        if (sbn.getPackageName().equals("com.facebook.orca")) {
            Log.v("NotificationListenerService", "Received Facebook notification:");
            logNotificationDetails(sbn);
            handleFacebookNotification(sbn);
        } else if (sbn.getPackageName().equals("com.google.android.talk")) {
            Log.v("NotificationListenerService", "Received Hangouts notification:");
            logNotificationDetails(sbn);
            handleHangoutsNotification(sbn);
        } else if (sbn.getPackageName().equals("com.whatsapp")) {
            Log.v("NotificationListenerService", "Received WhatsApp notification:");
            logNotificationDetails(sbn);
            handleWhatsAppNotification(sbn);
        } else if (sbn.getPackageName().equals("com.twitter.android")) {
            Log.v("NotificationListenerService", "Received Twitter notification:");
            logNotificationDetails(sbn);
            handleTwitterNotification(sbn);
        } else {
            // "android.mediaSession" is the platform extras key under which a media-style
            // notification carries its session token; that token is wrapped as a compat token to
            // link the player.
            if (sbn.getNotification().extras.containsKey("android.mediaSession")) {
                Log.v("NotificationListenerService", "Found media session in notification for "
                    + sbn.getPackageName());
                MusicPlayers.linkMusicPlayer(this, sbn.getPackageName(),
                        MediaSessionCompat.Token.fromToken(sbn.getNotification().extras.get("android.mediaSession")));
                // The notification icon is passed on in both branches, so players without a media
                // session still get their icon recorded.
                MusicPlayers.updateNotificationIcon(this, sbn.getPackageName(), sbn.getNotification());
            } else {
                // Check for icon data even if there is no MediaSessionCompat.
                MusicPlayers.updateNotificationIcon(this, sbn.getPackageName(), sbn.getNotification());
            }
        }
    }

    /**
     * Logs every field a maintainer may need when adapting the message handlers to a changed
     * notification layout: ids, flags, extras, content intent, top-level actions with their
     * RemoteInputs, and wearable actions. It only logs and changes nothing.
     */
    private void logNotificationDetails(StatusBarNotification sbn) {
        Log.v("NotificationListenerService", "  ID: " + sbn.getId());
        Log.v("NotificationListenerService", "  Package: " + sbn.getPackageName());
        // Group key and key are only read on API 21 and above, matching the guard on
        // cancelNotification(String) used elsewhere.
        if (Build.VERSION.SDK_INT >= 21) {
            Log.v("NotificationListenerService", "  Group Key: " + sbn.getGroupKey());
            Log.v("NotificationListenerService", "  Key: " + sbn.getKey());
        }
        Log.v("NotificationListenerService", "  Tag: " + sbn.getTag());
        Notification n = sbn.getNotification();
        if (Build.VERSION.SDK_INT > 21) {
            Log.v("NotificationListenerService", "  Category: " + n.category);
            Log.v("NotificationListenerService", "  Color: 0x" + Integer.toHexString(n.color));
        }
        Log.v("NotificationListenerService", "  Flags: 0x" + Integer.toHexString(n.flags));
        Log.v("NotificationListenerService", "  Has contentView? " + (n.contentView != null));
        Log.v("NotificationListenerService", "  Has bigContentView? " + (n.bigContentView != null));
        if (Build.VERSION.SDK_INT >= 21) {
            Log.v("NotificationListenerService", "  Has headsUpContentView? " + (n.headsUpContentView != null));
        }
        if (n.extras != null) {
            Log.v("NotificationListenerService", "  Extras: " + Log.bundleToString(n.extras, 4));
        }
        if (n.contentIntent != null) {
            Log.v("NotificationListenerService", "  Content PI: " + Log.pendingIntentToString(n.contentIntent, 4));
        }
        // The actions are first copied into a list and then logged; entries without an action
        // intent skip the title line but still have their RemoteInputs listed.
        if (NotificationCompat.getActionCount(n) > 0) {
            Log.v("NotificationListenerService", "  Notification Actions: ");
            ArrayList<NotificationCompat.Action> actionList = new ArrayList<NotificationCompat.Action>();
            for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
                actionList.add(NotificationCompat.getAction(n, i));
            }
            for (NotificationCompat.Action action : actionList) {
                if (action.actionIntent != null) {
                    Log.v("NotificationListenerService", "    - " + action.title
                            + Log.pendingIntentToString(action.actionIntent, 6));
                }
                if (Build.VERSION.SDK_INT > 19) {
                    RemoteInput[] inputs = action.getRemoteInputs();
                    if (inputs != null && inputs.length > 0) {
                        Log.v("NotificationListenerService", "      - Remote Inputs: ");
                        for (RemoteInput input : inputs) {
                            Log.v("NotificationListenerService", "          - Label: " + input.getLabel());
                            Log.v("NotificationListenerService", "            - Result Key: " + input.getResultKey());
                            Log.v("NotificationListenerService",
                                    "            - Extras: " + Log.bundleToString(input.getExtras(), 12));
                        }
                    }
                }
            }
        }

        // Wearable actions are kept apart from the top-level actions, and the message handlers
        // search them first, so they are logged in their own section.
        NotificationCompat.WearableExtender w = new NotificationCompat.WearableExtender(n);
        if (w.getActions() != null && w.getActions().size() > 0) {
            Log.v("NotificationListenerService", "  Wearable NotificationCompat.Action Info:");
            for (NotificationCompat.Action action : w.getActions()) {
                Log.v("NotificationListenerService", "    Action Title: " + action.title.toString());
                Log.v("NotificationListenerService", "      - actionIntent: "
                        + Log.pendingIntentToString(action.actionIntent, 8));
                Log.v("NotificationListenerService", "      - extras: " + Log.bundleToString(action.getExtras(), 8));
                RemoteInput[] inputs = action.getRemoteInputs();
                if (inputs != null && inputs.length > 0) {
                    Log.v("NotificationListenerService", "      - Remote Inputs: ");
                    for (RemoteInput input : inputs) {
                        Log.v("NotificationListenerService", "        - Label: " + input.getLabel());
                        Log.v("NotificationListenerService", "          - Result Key: " + input.getResultKey());
                        Log.v("NotificationListenerService",
                                "          - Extras: " + Log.bundleToString(input.getExtras(), 12));
                    }
                }
            }
        }
    }

    /**
     * Fetches the media sessions that are active right now, using this listener's ComponentName
     * for access, and passes them to processMediaSessions. If access is refused, it logs a warning
     * and returns without touching any player links.
     */
    @TargetApi(21)
    protected void getMediaSessions() {
        // Check sessions that are already active.
        MediaSessionManager mediaSessionManager = (MediaSessionManager) this
                .getSystemService(Context.MEDIA_SESSION_SERVICE);
        List<android.media.session.MediaController> controllerList;
        try {
            controllerList = mediaSessionManager.getActiveSessions(
                    new ComponentName(this, NotificationListenerService.class));
        } catch (SecurityException e) {
            Log.w("NotificationListenerService", "Got SecurityException in getMediaSessions().", e);
            return;
        }
        processMediaSessions(controllerList);
    }

    /**
     * Reduces the session list to at most one controller per package, then links each chosen
     * controller's token to its MusicPlayer. The telecom session is handled apart: it only sets
     * _phoneController and is never linked as a music player.
     */
    @TargetApi(21)
    protected void processMediaSessions(List<android.media.session.MediaController> controllerList) {
        // The telecom session is kept for phone control. For all other packages,
        // one controller per package is chosen.
        HashMap<String, android.media.session.MediaController> mcHash
                = new HashMap<String, android.media.session.MediaController>();
        for (android.media.session.MediaController controller : controllerList) {
            // If several telecom controllers appear, each one overwrites _phoneController, so the
            // last in list order wins.
            if (controller.getPackageName().equals("com.android.server.telecom")) {
                MediaSessionCompat.Token compatToken
                        = MediaSessionCompat.Token.fromToken(controller.getSessionToken());
                try {
                    // When creating the compat controller throws RemoteException, _phoneController
                    // keeps whatever value it had before.
                    _phoneController = new MediaControllerCompat(this, compatToken);
                    Log.v("NotificationListenerService", "processMediaSessions: Session active for phone control.");
                } catch (RemoteException e) {
                    Log.e("NotificationListenerService",
                            "processMediaSessions: Got RemoteException when getting MediaControllerCompat for phone control.", e);
                }
            } else {
                MediaSessionCompat.Token compatToken = MediaSessionCompat.Token
                        .fromToken(controller.getSessionToken());
                // Logging only. The compat token's hash code serves as a short session id, the
                // same value chooseActiveController compares against the stored player's token.
                if (controller.getPlaybackState() != null) {
                    Log.v("NotificationListenerService",
                            "processMediaSessions: Session active for package: "
                                    + controller.getPackageName() + " (Actions: "
                                    + Long.toHexString(controller.getPlaybackState().getActions())
                                    + "); Token: " + compatToken.hashCode());
                } else {
                    Log.v("NotificationListenerService",
                            "processMediaSessions: Session active for package: "
                                    + controller.getPackageName()
                                    + " (Playback state is null); Token: " + compatToken.hashCode());
                }
                // Duplicates for one package are reduced pairwise, with the newer list entry as
                // mc1 and the stored winner as mc2. For sessions A, B and C of one package, the
                // result is choose(C, choose(B, A)).
                if (mcHash.containsKey(controller.getPackageName())) {
                    android.media.session.MediaController mc = chooseActiveController(controller,
                            mcHash.get(controller.getPackageName()));
                    Log.v("NotificationListenerService",
                            "Another MediaController was found. Choosing the one with token "
                                    + MediaSessionCompat.Token.fromToken(mc.getSessionToken()).hashCode());
                    mcHash.put(controller.getPackageName(), mc);
                } else {
                    mcHash.put(controller.getPackageName(), controller);
                }
            }
        }

        // Now go through the HashMap, creating the linkage with each MusicPlayer.
        for (String playerPkgName : mcHash.keySet()) {
            android.media.session.MediaController controller = mcHash.get(playerPkgName);
            MusicPlayers.linkMusicPlayer(this, playerPkgName, MediaSessionCompat.Token
                    .fromToken(controller.getSessionToken()));
        }
    }

    /**
     * Picks which of two sessions from one package to keep. The rules are checked in order: a
     * session with a playback state beats one without; an active state (playing, seeking,
     * skipping, connecting, buffering) wins, with mc1 checked first; then a session with nonzero
     * actions beats one with zero; then the session whose token hash equals the stored
     * MusicPlayer's token hash; otherwise mc1. Example: mc1 paused with actions 0 and mc2 paused
     * with actions 0x4, so mc2 is returned.
     */
    @TargetApi(21)
    private android.media.session.MediaController chooseActiveController(
            android.media.session.MediaController mc1,
            android.media.session.MediaController mc2) {
        // Both hashes are computed up front because two later branches compare them with the token
        // of the player already linked for this package.
        int token1Hash = MediaSessionCompat.Token.fromToken(mc1.getSessionToken()).hashCode();
        int token2Hash = MediaSessionCompat.Token.fromToken(mc2.getSessionToken()).hashCode();

        // Exactly one null playback state: the session that reports a state is preferred.
        if (mc1.getPlaybackState() == null && mc2.getPlaybackState() != null) {
            return mc2;
        } else if (mc2.getPlaybackState() == null && mc1.getPlaybackState() != null) {
            return mc1;
        } else if (mc1.getPlaybackState() == null && mc2.getPlaybackState() == null) {
            MusicPlayer player = MusicPlayers.getMusicPlayer(mc1.getPackageName());
            if (player != null) {
                if (token1Hash == player.token.hashCode()) {
                    return mc1;
                } else if (token2Hash == player.token.hashCode()) {
                    return mc2;
                } else {
                    return mc1; // Neither hash code matches the existing one.
                }
            } else {
                return mc1;
            }
        } else if (mc1.getPlaybackState().getState() == PlaybackState.STATE_PLAYING
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_FAST_FORWARDING
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_SKIPPING_TO_PREVIOUS
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_SKIPPING_TO_NEXT
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_REWINDING
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_CONNECTING
                || mc1.getPlaybackState().getState() == PlaybackState.STATE_BUFFERING) {
            return mc1;
        } else if (mc2.getPlaybackState().getState() == PlaybackState.STATE_PLAYING
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_FAST_FORWARDING
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_SKIPPING_TO_PREVIOUS
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_SKIPPING_TO_NEXT
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_REWINDING
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_CONNECTING
                || mc2.getPlaybackState().getState() == PlaybackState.STATE_BUFFERING) {
            return mc2;
        } else {
            // Neither are playing, so choose either the one with non-zero actions
            // or the one from the existing player.
            if (mc1.getPlaybackState().getActions() == 0) {
                if (mc2.getPlaybackState().getActions() > 0) {
                    return mc2;
                }
            } else if (mc2.getPlaybackState().getActions() == 0) {
                if (mc1.getPlaybackState().getActions() > 0) {
                    return mc1;
                }
            }

            // Same tie-break as in the both-null case: prefer the already-linked session, else
            // mc1.
            MusicPlayer player = MusicPlayers.getMusicPlayer(mc1.getPackageName());
            if (player != null) {
                if (token1Hash == player.token.hashCode()) {
                    return mc1;
                } else if (token2Hash == player.token.hashCode()) {
                    return mc2;
                } else {
                    return mc1;
                }
            } else {
                return mc1;
            }
        }
    }

    /**
     * Removed notifications are ignored; stored messages and queued reader intents stay as they
     * are.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification arg0) {
        // We don't need this.
    }

    // **************************************************************
    // Below are the methods for handling notifications from Hangouts.
    // **************************************************************
    private void handleHangoutsNotification(StatusBarNotification sbn) {
        // Hangouts handler: skips SMS conversations, reads title, text and an optional bold
        // sender, finds a reply action and its RemoteInput key, stores the message and then
        // replies or announces as the settings allow. matches() must cover the whole tag, so a tag
        // like "x:sms:42" is skipped while "sms:" without digits is not.
        if (sbn.getTag() != null && sbn.getTag().matches(".*sms:\\d+.*")) {
            // Ignore SMS messages sent via Hangouts.
            Log.v("NotificationListenerService", "Ignoring Hangouts message because it appears to be a SMS/MMS");
            return;
        }
        Notification n = sbn.getNotification();

        // Extract the sender's info
        Bundle extras = n.extras;
        if (extras == null) {
            Log.w("NotificationListenerService", "Hangouts Notification has no extras.");
            return;
        }
        // The title is the conversation name; it later becomes the group when a bold sender is
        // found in the text, and otherwise becomes the sender.
        String groupName = extras.getString(Notification.EXTRA_TITLE);
        if (!Util.isValid(groupName)) {
            groupName = extras.getString(Notification.EXTRA_TITLE_BIG);
        }
        if (!Util.isValid(groupName)) {
            Log.w("NotificationListenerService",
                    "Hangouts notification has no title (which should contain the sender).");
            return;
        }
        // The text is tried in this order: big text as a String, big text as any object, text as a
        // String, text as any object, and finally the text lines joined by newlines. The first
        // value that passes Util.isValid is kept.
        String text = extras.getString(Notification.EXTRA_BIG_TEXT);
        String htmlText = null;
        // Bundle.getString gives null when the stored value is a CharSequence that is not a
        // String, so the value is read again through toString. When it is a SpannableString, its
        // HTML is also kept so bold spans can reveal a sender.
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_BIG_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_BIG_TEXT).toString();
            if (extras.get(Notification.EXTRA_BIG_TEXT) instanceof SpannableString) {
                htmlText = Html.toHtml((SpannableString) extras.get(Notification.EXTRA_BIG_TEXT));
                Log.v("NotificationListenerService", "Text is SpannableString: " + htmlText);
            }
        }
        if (!Util.isValid(text)) {
            text = extras.getString(Notification.EXTRA_TEXT);
        }
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_TEXT).toString();
            if (extras.get(Notification.EXTRA_TEXT) instanceof SpannableString) {
                htmlText = Html.toHtml((SpannableString) extras.get(Notification.EXTRA_TEXT));
                Log.v("NotificationListenerService", "Text is SpannableString: " + htmlText);
            }
        }
        // Each text line becomes one line of the message, for example two lines "hi" and "bye"
        // become "hi\nbye".
        if (!Util.isValid(text) && extras.containsKey(Notification.EXTRA_TEXT_LINES)) {
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                text = TextUtils.join("\n", lines);
            }
        }

        if (!Util.isValid(text)) {
            Log.d("NotificationListenerService", "Hangouts notification has no text.");
            return;
        }

        String senderName = null;
        // Group chats mark the sender in bold. Example: the HTML "<b>Ann</b> see you" gives
        // senderName "Ann", and removing the first "Ann" from the plain text and trimming leaves
        // "see you". The non-greedy group takes only the first bold run.
        if (Util.isValid(htmlText)) {
            // Check for a different sender name, shown in bold within the text.
            Matcher m = Pattern.compile("<b>(.*?)</b>", Pattern.CASE_INSENSITIVE).matcher(htmlText);
            if (m.find()) {
                senderName = Html.fromHtml(m.group(1)).toString();
                // Pattern.quote makes the name literal, so a sender such as "A.B" or "(Ann)"
                // cannot act as a regular expression.
                text = text.replaceFirst(Pattern.quote(senderName), "").trim();
                Log.v("NotificationListenerService", "Message Group Name: " + groupName);
                Log.v("NotificationListenerService", "New Sender: " + senderName);
                Log.v("NotificationListenerService", "New Text: " + text);
            }
        }
        // Without a bold sender, the message is from the title, and groupName is cleared to null.
        if (senderName == null) {
            // No separate sender, so the title is the sender and there is no group.
            senderName = groupName;
            groupName = null;
        }

        // The large-big icon is preferred over the plain large icon; a missing icon does not stop
        // processing.
        Bitmap icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON_BIG);
        if (icon == null)
            icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON);
        if (icon == null) {
            // We won't reject a message solely because it did not have an icon.
            Log.d("NotificationListenerService", "Hangouts notification is missing icon. Processing anyway.");
        }

        // This flag is written before any reply-action check, so it is set even for notifications
        // that are rejected further down.
        prefs.edit().putBoolean("was_hangouts_message_received", true)
                .apply();
        List<NotificationCompat.Action> waList;
        NotificationCompat.WearableExtender wearExt = new NotificationCompat.WearableExtender(n);
        waList = wearExt.getActions();
        // Wearable actions are preferred; only when none exist are the top-level actions used, and
        // a notification with neither is dropped without a log beyond the line above.
        if (waList == null || waList.size() == 0) {
            Log.d("NotificationListenerService", "No Android wear actions in Hangouts notification.");
            if (NotificationCompat.getActionCount(n) == 0) {
                return;
            } else {
                // See if there is a top-level action to reply.
                Log.v("NotificationListenerService", "Trying top-level notification actions.");
                waList = new ArrayList<NotificationCompat.Action>();
                for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
                    waList.add(NotificationCompat.getAction(n, i));
                }
            }
        }
        String logMessage = "\nSender Name: " + senderName;
        logMessage += "\nText: " + text;

        NotificationCompat.Action matchingAction = null;
        // First pass, by action title. An action titled as an SMS or MMS reply ends handling only
        // if it comes before a "reply" action, because the loop breaks at the first "reply".
        for (NotificationCompat.Action action : waList) {
            logMessage += "\nWear Action Title: " + action.title;
            if (action.title.toString().toLowerCase().equals("reply via sms")
                    || action.title.toString().toLowerCase().equals("reply via mms")) {
                Log.v("NotificationListenerService", "Hangouts notification is a SMS/MMS message. Ignoring.");
                return;
            }
            if (action.title.toString().toLowerCase().equals("reply")) {
                matchingAction = action;
                break;
            }
        }
        if (matchingAction == null) {
            // Check for other actions with a suitable RemoteInput.
            for (NotificationCompat.Action action : waList) {
                RemoteInput[] riArray = action.getRemoteInputs();
                if (riArray != null && riArray.length > 0) {
                    for (RemoteInput ri : riArray) {
                        logMessage += "\nRI Label: " + ri.getLabel()
                                + "; RI Result Key: " + ri.getResultKey();
                        if (ri.getLabel().toString().toLowerCase().equals("reply")
                                || ri.getLabel().toString().toLowerCase().equals("send message")
                                || ri.getResultKey().equals("android.intent.extra.TEXT")) {
                            matchingAction = action;
                            break;
                        }
                    }
                    if (matchingAction != null) break;
                }
            }
        }
        if (matchingAction == null) {
            // Check for an action whose intent is a SENDTO intent.
            for (NotificationCompat.Action action : waList) {
                if (action.getActionIntent()!= null) {
                    Intent intent = Util.getIntentFromPendingIntent(action.getActionIntent());
                    if (intent.getData() != null) {
                        logMessage += "\nAction Data: " + intent.getData().toString();
                    }
                    if (intent.getAction() != null
                            && intent.getAction().equals("android.intent.action.SENDTO")) {
                        matchingAction = action;
                        break;
                    }
                }
            }
        }
        if (matchingAction == null) {
            // Summary notifications whose title reads like "3 new messages" (compared in lower
            // case) have no reply action and are dropped without a log line.
            if (senderName.toLowerCase().matches("\\d+ new messages")) {
                // Summary notifications are ignored silently.
                return;
            } else {
                Log.d("NotificationListenerService",
                        "Could not find a 'reply' wear action in Hangouts notification." + logMessage);
                return; // Can't reply without a NotificationCompat.Action
            }
        }
        Intent actionIntent = Util.getIntentFromPendingIntent(matchingAction.getActionIntent());
        // A conversation id containing ":sms" marks an SMS thread even when the notification tag
        // did not, so the message is skipped here.
        if (actionIntent.hasExtra("conversation_id")
                && actionIntent.getStringExtra("conversation_id").contains(":sms")) {
            Log.v("NotificationListenerService", "Hangouts notification appears to be for SMS/MMS. Conversation ID: "
                    + actionIntent.getStringExtra("conversation_id"));
            return;
        }
        if (matchingAction.getRemoteInputs() == null || matchingAction.getRemoteInputs().length == 0) {
            Log.w("NotificationListenerService", "Hangouts notification reply action has no remote inputs.");
            return;
        }
        String rKey = null;
        // No break, so when several RemoteInputs qualify the last one wins. An action with exactly
        // one RemoteInput always uses it, whatever its label or key.
        for (RemoteInput remoteInput : matchingAction.getRemoteInputs()) {
            if (remoteInput.getLabel().toString().toLowerCase().equals("reply")
                    || remoteInput.getLabel().toString().toLowerCase().equals("send message")
                    || remoteInput.getResultKey().equals("android.intent.action.SENDTO")
                    || remoteInput.getResultKey().equals("android.intent.extra.TEXT")
                    || matchingAction.getRemoteInputs().length == 1) {
                rKey = remoteInput.getResultKey();
            }
        }
        if (rKey == null) {
            Log.w("NotificationListenerService", "Could not find a suitable RemoteInput in the Hangouts notification.");
            return;
        }
        // The milestone is recorded only once a reply key exists, so it counts only messages that
        // can be answered.
        Util.recordMilestone(this, "Received Hangouts Message", null, null, null, null);

        // The small icon id comes from the extras; only below API 20 does the notification's icon
        // field serve as a fallback. A result of 0 means none was found, and then nothing is
        // stored.
        int iconID = 0;
        if (n.extras.containsKey(Notification.EXTRA_SMALL_ICON)) {
            iconID = n.extras.getInt(Notification.EXTRA_SMALL_ICON);
        } else if (Build.VERSION.SDK_INT < 20 && n.icon > 0) {
            iconID = n.icon;
        } else {
            Log.d("NotificationListenerService", "No extra small icon.");
        }
        if (iconID != 0) {
            Util._notificationIconIDs.put("com.google.android.talk", iconID);
        }

        // The message is stored before the recognizer, add-on and setup checks below, so it is
        // kept even when it is never announced; the returned number tells the reader activity
        // which message to show.
        int messageNumber = HangoutsMessageList.storeIncomingMessage(senderName, groupName, text, icon, matchingAction, rKey);

        // These three gates stop only the reply and announcement steps; storage above has already
        // happened.
        if (!Util.isSpeechRecognizerRunning(this)) return;

        if (!AddOns.isAvailable(this, "com.quatevio.android.udm.addons.hangouts")) {
            Log.i("NotificationListenerService", "Not handling Hangouts message because add-on is not purchased.");
            return;
        }

        if (!prefs.getBoolean("has_setup_assistant_been_run", false)) {
            Log.i("NotificationListenerService", "Not handling message because setup assistant has not been run.");
            return;
        }

        // The automatic reply goes out through the chosen action and result key; a cancelled
        // PendingIntent is only logged, and announcement continues.
        if (prefs.getBoolean("send_automatic_reply", false)
                && prefs.getString("automatic_reply", "").length() > 0) {
            try {
                Util.sendMessageViaNotificationParams(this, matchingAction,
                        rKey, prefs.getString("automatic_reply", ""));
            } catch (PendingIntent.CanceledException e) {
                Log.d("NotificationListenerService", "Unable to send automatic reply.", e);
            }
        }

        // A read_automatically value above 0 (default 2) turns announcing on. When it is on but
        // the user asked for quiet while the app is in the background, only an unread broadcast is
        // sent. When it is on otherwise, the reader is queued and the notification cancelled. When
        // it is 0 or less, only the broadcast is sent.
        if (prefs.getInt("read_automatically", 2) > 0
                && prefs.getBoolean("ignore_when_in_background", false)
                && !UdmActivity.isVisible()) {
            Log.i("NotificationListenerService", "Not announcing incoming message.  "
                    + "The app is in the background and the user does not want "
                    + "to be disturbed.");
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "hangouts");
            sendBroadcast(i);
        } else if (prefs.getInt("read_automatically", 2) > 0) {
            Intent i = new Intent(this, HangoutsReader.class);
            i.putExtra("message_num", messageNumber);
            // The three flags are distinct single bits, so adding them gives the same value as
            // combining them with a bitwise or.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Queue up the reader activity.
            pendingIntents.add(i);

            // Cancelling by package, tag and id is used below API 21, and cancelling by key from
            // API 21 on.
            if (Build.VERSION.SDK_INT < 21) {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            } else {
                cancelNotification(sbn.getKey());
            }

            // The reader starts only when the semaphore is acquired, so it may run after readers
            // queued earlier.
            processReplyQueue();
        } else {
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "hangouts");
            sendBroadcast(i);
        }
    }

    // **************************************************************
    // Below are the methods for handling notifications from Facebook.
    // **************************************************************

    private void handleFacebookNotification(StatusBarNotification sbn) {
        // Facebook handler: like the Hangouts one, but it collects every usable reply target
        // (wearable, top-level and car-extender) into paired lists, drops a notification whose
        // text key repeats the last one, and splits "Sender: text" for group chats. A tag must be
        // exactly "SMS:" plus digits, such as "SMS:123", to be skipped.
        if (sbn.getTag() != null && sbn.getTag().matches("SMS:\\d+")) {
            // Ignore fallback SMS messages.
            Log.v("NotificationListenerService", "Ignoring Facebook message because it appears to be a SMS/MMS");
            return;
        }
        Notification n = sbn.getNotification();
        Bundle extras = n.extras;
        if (extras == null) {
            Log.w("NotificationListenerService", "Facebook Notification has no extras.");
            return;
        }
        // Title and text are found in the same order as in the Hangouts handler, but no HTML is
        // kept, because the sender is found by the "name: text" pattern instead.
        String groupName = extras.getString(Notification.EXTRA_TITLE);
        if (!Util.isValid(groupName)) {
            groupName = extras.getString(Notification.EXTRA_TITLE_BIG);
        }
        if (!Util.isValid(groupName)) {
            Log.d("NotificationListenerService", "Facebook notification has no title (which should contain the sender).");
            return;
        }
        String text = extras.getString(Notification.EXTRA_BIG_TEXT);
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_BIG_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_BIG_TEXT).toString();
        }
        if (!Util.isValid(text)) {
            text = extras.getString(Notification.EXTRA_TEXT);
        }
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_TEXT).toString();
        }
        if (!Util.isValid(text) && extras.containsKey(Notification.EXTRA_TEXT_LINES)) {
            CharSequence[] seq = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (seq != null) {
                Log.v("NotificationListenerService", "Number of text lines: " + seq.length);
                for (CharSequence cs : seq) {
                    Log.v("NotificationListenerService", "  - " + cs.toString());
                }
            } else {
                Log.d("NotificationListenerService", "Array in EXTRA_TEXT_LINES is null!");
            }

            if (seq != null) {
                text = TextUtils.join("\n", seq);
            }
        }
        if (!Util.isValid(text)) {
            Log.w("NotificationListenerService", "Facebook notification has no text.");
            return;
        }

        // Dedupe key; it is rebuilt with the sender in the middle when a group sender is split off
        // below.
        String fbNotifText = groupName + " / " + text;

        // First, check for another sender name and strip it out. You get this when
        // there is a group chat.
        String senderName;
        // Example: the text "Ann Lee: hi all" gives sender "Ann Lee" and text "hi all". Names with
        // punctuation do not match [\w ]+. Text with a line break never matches, since ^ and $
        // anchor the whole input and . stops at a newline.
        Matcher m = Pattern.compile("^([\\w ]+): (.+)$", Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
            senderName = m.group(1);
            text = m.group(2);
            Log.v("NotificationListenerService", "Message Group Name: " + groupName);
            Log.v("NotificationListenerService", "New Sender: " + senderName);
            Log.v("NotificationListenerService", "New Text: " + text);
            fbNotifText = groupName + " / " + senderName + " / " + text;
        } else {
            senderName = groupName;
            groupName = null;
        }

        // Only the single most recent key is remembered, so a repeat is dropped only if no other
        // Facebook message was accepted in between.
        if (fbNotifText.equals(lastFacebookText)) {
            Log.d("NotificationListenerService", "Facebook posted a duplicate notification, which will be ignored.");
            return;
        }

        // The key is updated before the reply-action search, so a repeat of this notification is
        // dropped even if this one turns out to have no reply target.
        lastFacebookText = fbNotifText;

        Bitmap icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON_BIG);
        if (icon == null)
            icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON);
        if (icon == null) {
            Log.v("NotificationListenerService", "Facebook notification is missing icon. Processing anyway.");
        }

        String logMessage = "\nSender Name: " + senderName;
        logMessage += "\nText: " + text;

        // This local list hides the pendingIntents field for the rest of the method; index i of
        // pendingIntents always pairs with index i of remoteInputs.
        ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
        ArrayList<RemoteInput> remoteInputs = new ArrayList<RemoteInput>();
        List<NotificationCompat.Action> waList;
        boolean foundAndroidWearAction = false;

        // Collect every usable reply action, starting with the wear actions.
        NotificationCompat.WearableExtender wearExt = new NotificationCompat.WearableExtender(n);
        waList = wearExt.getActions();
        if (waList == null || waList.size() == 0) {
            Log.v("NotificationListenerService", "No Android wear actions in Facebook notification.");
        } else {
            for (NotificationCompat.Action action : waList) {
                logMessage += "\nWear Action Title: " + action.title;
                // An action that passes isReplyAction but has no matching RemoteInput is skipped
                // rather than added without a key.
                if (isReplyAction(action)) {
                    RemoteInput ri = findReplyRemoteInput(action);
                    if (ri == null) continue;
                    Log.v("NotificationListenerService", "Found wear action with result key: "
                        + ri.getResultKey());
                    pendingIntents.add(action.getActionIntent());
                    remoteInputs.add(ri);
                }
            }
            // Set whenever wearable actions exist, even if none was usable; it only raises the log
            // level when nothing is found.
            foundAndroidWearAction = true;
        }

        // Now check for top-level reply actions.
        if (NotificationCompat.getActionCount(n) == 0) {
            Log.v("NotificationListenerService", "No top-level actions in Facebook notification.");
        } else {
            // Top-level actions are added after the wearable ones, so a wearable target, when
            // present, sits at index 0.
            for (int i=0; i < NotificationCompat.getActionCount(n); i++) {
                NotificationCompat.Action action = NotificationCompat.getAction(n, i);
                logMessage += "\nTop Action Title: " + action.title;
                if (isReplyAction(action)) {
                    RemoteInput ri = findReplyRemoteInput(action);
                    if (ri == null) continue;
                    Log.v("NotificationListenerService", "Found top action with result key: "
                            + ri.getResultKey());
                    pendingIntents.add(action.getActionIntent());
                    remoteInputs.add(ri);
                }
            }
        }

        // Finally, check for an action in the Car Extender.
        NotificationCompat.CarExtender car = new NotificationCompat.CarExtender(n);
        // The car extender's unread conversation gives a third kind of target; it is used only
        // when it has both a RemoteInput and a reply PendingIntent.
        NotificationCompat.CarExtender.UnreadConversation uc = car.getUnreadConversation();
        boolean foundCarAction = false;
        if (uc == null || uc.getRemoteInput() == null || uc.getReplyPendingIntent() == null) {
            Log.v("NotificationListenerService", "No car extender actions in notification.");
        } else {
            Log.v("NotificationListenerService", "Found car action with result key: "
                    + uc.getRemoteInput().getResultKey());
            pendingIntents.add(uc.getReplyPendingIntent());
            remoteInputs.add(uc.getRemoteInput());
            foundCarAction = true;
        }

        // A notification that offers wearable or car actions but none usable is logged as a
        // warning; one with neither is logged only at debug level.
        if (pendingIntents.size() == 0) {
            if (foundAndroidWearAction || foundCarAction) {
                Log.w("NotificationListenerService", "Could not find a 'reply' wear action in Facebook notification. " + logMessage);
            } else {
                // Notifications without any wear or car actions are only logged at the debug level.
                Log.d("NotificationListenerService", "Could not find a 'reply' wear action in Facebook notification. " + logMessage);
            }
            return;
        }

        Util.recordMilestone(this, "Received Facebook Message", null, null, null, null);

        int iconID = 0;
        if (n.extras.containsKey(Notification.EXTRA_SMALL_ICON)) {
            iconID = n.extras.getInt(Notification.EXTRA_SMALL_ICON);
        } else if (Build.VERSION.SDK_INT < 20 && n.icon > 0) {
            iconID = n.icon;
        } else {
            Log.d("NotificationListenerService", "No extra small icon.");
        }
        if (iconID != 0) {
            Util._notificationIconIDs.put("com.facebook.orca", iconID);
        }

        // The whole list of targets is stored with the message, so later replies can use any of
        // them.
        int messageNumber = FacebookMessageList.storeIncomingMessage(senderName, groupName, text, icon, pendingIntents, remoteInputs);

        if (!Util.isSpeechRecognizerRunning(this)) return;

        if (!AddOns.isAvailable(this, "com.quatevio.android.udm.addons.facebook")) {
            Log.i("NotificationListenerService", "Not handling Facebook message because add-on is not purchased.");
            return;
        }

        if (!prefs.getBoolean("has_setup_assistant_been_run", false)) {
            Log.i("NotificationListenerService", "Not handling message because setup assistant has not been run.");
            return;
        }

        if (prefs.getBoolean("send_automatic_reply", false)
                && prefs.getString("automatic_reply", "").length() > 0) {
            try {
                // The automatic reply always uses the first pair, which comes from the wearable
                // actions when any were found, then the top-level ones, then the car extender.
                Util.sendMessageViaNotificationParams(this, pendingIntents.get(0),
                        remoteInputs.get(0), prefs.getString("automatic_reply", ""));
            } catch (PendingIntent.CanceledException e) {
                Log.d("NotificationListenerService", "Unable to send automatic reply.", e);
            }
        }

        if (prefs.getInt("read_automatically", 2) > 0
                && prefs.getBoolean("ignore_when_in_background", false)
                && !UdmActivity.isVisible()) {
            Log.i("NotificationListenerService", "Not announcing incoming message.  "
                    + "The app is in the background and the user does not want "
                    + "to be disturbed.");
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "facebook");
            sendBroadcast(i);
        } else if (prefs.getInt("read_automatically", 2) > 0) {
            // The reader intent must go into the pendingIntents field, not the local list of reply
            // PendingIntents declared above, which is why that line uses this.
            Intent i = new Intent(this, FacebookReader.class);
            i.putExtra("message_num", messageNumber);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Queue up the reader activity.
            this.pendingIntents.add(i);

            if (Build.VERSION.SDK_INT < 21) {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            } else {
                cancelNotification(sbn.getKey());
            }

            processReplyQueue();
        } else {
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "facebook");
            sendBroadcast(i);
        }
    }

    /**
     * This method tells us if a NotificationCompat.Action is one that we can use
     * to reply to the notification.
     */
    private boolean isReplyAction(NotificationCompat.Action action) {
        // An action titled "reply" counts only if it has a RemoteInput. When it has several, the
        // choice among them is left to findReplyRemoteInput. Any other action counts if one of its
        // RemoteInputs is labelled "reply" or has result key "voice_reply" or "direct_reply".
        if (action.title.toString().toLowerCase().equals("reply")) {
            if (action.getRemoteInputs() == null || action.getRemoteInputs().length == 0) {
                // A reply action without a RemoteInput can't be used.
                return false;
            } else if (action.getRemoteInputs().length == 1) {
                return true;
            } else if (action.getRemoteInputs().length > 1) {
                // The RemoteInputs are tested later on.
                Log.w("NotificationListenerService", "Facebook notification has an action "
                        + "labelled 'reply' with multiple remote inputs.");
                return true;
            }
        }
        // Check the RemoteInputs for a reply label or a known result key.
        RemoteInput[] riArray = action.getRemoteInputs();
        // Also reached for a "reply"-titled action; since every branch above returns, it only runs
        // for other titles.
        if (riArray != null && riArray.length > 0) {
            for (RemoteInput ri : riArray) {
                if (ri.getLabel().toString().toLowerCase().equals("reply")
                        || ri.getResultKey().equals("voice_reply")
                        || ri.getResultKey().equals("direct_reply")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the RemoteInput to answer through. A single input is returned unchecked; otherwise
     * the first one labelled "reply" or keyed "voice_reply" or "direct_reply" is returned, and
     * null if none is. The array must be non-null, which holds when isReplyAction returned true,
     * as both callers ensure.
     */
    private RemoteInput findReplyRemoteInput(NotificationCompat.Action action) {
        RemoteInput[] riArray = action.getRemoteInputs();
        if (riArray.length == 1) {
            return riArray[0];
        } else {
            for (RemoteInput ri : riArray) {
                if (ri.getLabel().toString().toLowerCase().equals("reply")
                        || ri.getResultKey().equals("voice_reply")
                        || ri.getResultKey().equals("direct_reply")) {
                    return ri;
                }
            }
        }
        Log.e("NotificationListenerService", "No remote inputs in Facebook NotificationCompat.Action.");
        return null;
    }

    // **************************************************************
    // Below are the methods for handling notifications from WhatsApp.
    // **************************************************************
    private void handleWhatsAppNotification(StatusBarNotification sbn) {
        // WhatsApp handler: reads title and text, splits a "Sender: text" prefix, finds a reply
        // action and RemoteInput key, stores the message, and then replies or announces as the
        // settings allow. Unlike the Hangouts handler there is no tag filter, and reply titles
        // starting with "reply to" are also accepted.
        Notification n = sbn.getNotification();

        // Extract the sender's info
        Bundle extras = n.extras;
        if (extras == null) {
            Log.w("NotificationListenerService", "WhatsApp Notification has no extras.");
            return;
        }
        String groupName = extras.getString(Notification.EXTRA_TITLE);
        if (!Util.isValid(groupName)) {
            groupName = extras.getString(Notification.EXTRA_TITLE_BIG);
        }
        if (!Util.isValid(groupName)) {
            Log.d("NotificationListenerService", "WhatsApp notification has no title (which should contain the sender).");
            return;
        }
        String text = extras.getString(Notification.EXTRA_BIG_TEXT);
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_BIG_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_BIG_TEXT).toString();
        }
        if (!Util.isValid(text)) {
            text = extras.getString(Notification.EXTRA_TEXT);
        }
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_TEXT).toString();
        }
        if (!Util.isValid(text) && extras.containsKey(Notification.EXTRA_TEXT_LINES)) {
            CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (lines != null) {
                text = TextUtils.join("\n", lines);
            }
        }
        if (!Util.isValid(text)) {
            Log.d("NotificationListenerService", "WhatsApp notification has no text. Title: " + groupName);
            return;
        }

        // The sender's name may precede the message text.
        String senderName;
        // [^:]+ stops at the first colon, so "Ann: see you: 5pm" gives sender "Ann" and text "see
        // you: 5pm". Unlike the Facebook pattern, the sender part may contain punctuation.
        Matcher m = Pattern.compile("^([^:]+): (.+)$", Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
            senderName = m.group(1);
            text = m.group(2);
            Log.v("NotificationListenerService", "Message Group Name: " + groupName);
            Log.v("NotificationListenerService", "New Sender: " + senderName);
            Log.v("NotificationListenerService", "New Text: " + text);
        } else {
            senderName = groupName;
            groupName = null;
        }

        Bitmap icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON_BIG);
        if (icon == null)
            icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON);
        if (icon == null) {
            // We won't reject a message solely because it did not have an icon.
            Log.v("NotificationListenerService", "WhatsApp notification is missing icon. Processing anyway.");
        }

        // Wearable actions are preferred; without them the top-level actions are used, and a
        // notification with neither is dropped.
        List<NotificationCompat.Action> waList;
        NotificationCompat.WearableExtender wearExt = new NotificationCompat.WearableExtender(n);
        waList = wearExt.getActions();
        if (waList == null || waList.size() == 0) {
            Log.v("NotificationListenerService", "No Android wear actions in WhatsApp notification.");
            if (NotificationCompat.getActionCount(n) == 0) {
                return;
            } else {
                // See if there is a top-level action to reply.
                Log.v("NotificationListenerService", "Trying top-level notification actions.");
                waList = new ArrayList<NotificationCompat.Action>();
                for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
                    waList.add(NotificationCompat.getAction(n, i));
                }
            }
        }

        String logMessage = "\nSender Name: " + senderName;
        logMessage += "\nText: " + text;

        NotificationCompat.Action matchingAction = null;
        // First pass by title: "reply" or anything starting with "reply to", compared in lower
        // case.
        for (NotificationCompat.Action action : waList) {
            logMessage += "\nWear Action Title: " + action.title;
            if (action.title.toString().toLowerCase().equals("reply")
                    || action.title.toString().toLowerCase().startsWith("reply to")) {
                matchingAction = action;
                break;
            }
        }
        // Second pass: RemoteInputs labelled "reply" or "reply to…", or with the result keys
        // "android_wear_voice_input" or "direct_reply_input".
        if (matchingAction == null) {
            for (NotificationCompat.Action action : waList) {
                RemoteInput[] riArray = action.getRemoteInputs();
                if (riArray != null && riArray.length > 0) {
                    for (RemoteInput ri : riArray) {
                        logMessage += "\nRI Label: " + ri.getLabel()
                                + "; RI Result Key: " + ri.getResultKey();
                        if (ri.getLabel().toString().toLowerCase().equals("reply")
                                || ri.getLabel().toString().toLowerCase().startsWith("reply to")
                                || ri.getResultKey().equals("android_wear_voice_input")
                                || ri.getResultKey().equals("direct_reply_input")) {
                            matchingAction = action;
                            break;
                        }
                    }
                    if (matchingAction != null) break;
                }
            }
        }
        // Third pass: any action whose wrapped intent data contains "whatsapp" in its string form.
        if (matchingAction == null) {
            // Check for an action whose intent data refers to WhatsApp.
            for (NotificationCompat.Action action : waList) {
                if (action.getActionIntent()!= null) {
                    Intent intent = Util.getIntentFromPendingIntent(action.getActionIntent());
                    if (intent.getData() != null) {
                        logMessage += "\nAction Data: " + intent.getData().toString();
                    }
                    if (intent.getData() != null
                            && intent.getData().toString().contains("whatsapp")) {
                        matchingAction = action;
                        break;
                    }
                }

            }
        }
        if (matchingAction == null) {
            // Missed-call notifications have no reply action, so titles containing any of these
            // phrases are dropped without a warning; senderName here is still the title, since no
            // "name: text" split happened.
            if (senderName.toLowerCase().contains("missed call")
                    || senderName.toLowerCase().contains("missed voice call")
                    || senderName.toLowerCase().contains("missed voice calls")
                    || senderName.toLowerCase().contains("missed video call")
                    || senderName.toLowerCase().contains("llamada de voz perdida")
                    || senderName.toLowerCase().contains("chamada de voz perdida")
                    || senderName.toLowerCase().contains("llamadas perdidas")
                    || senderName.contains("????")) {
                // Missed call notifications are ignored silently.
                return;
            } else {
                Log.w("NotificationListenerService",
                        "Could not find a 'reply' wear action in WhatsApp notification." + logMessage);
                return; // Can't reply without a NotificationCompat.Action
            }
        }

        if (matchingAction.getRemoteInputs() == null || matchingAction.getRemoteInputs().length == 0) {
            Log.w("NotificationListenerService", "WhatsApp notification reply action has no remote inputs.");
            return;
        }
        String rKey = null;
        // No break, so the last qualifying RemoteInput wins; an action with a single RemoteInput
        // always uses it.
        for (RemoteInput remoteInput : matchingAction.getRemoteInputs()) {
            if (remoteInput.getLabel().toString().toLowerCase().equals("reply")
                    || remoteInput.getLabel().toString().toLowerCase().startsWith("reply to")
                    || remoteInput.getResultKey().equals("android_wear_voice_input")
                    || remoteInput.getResultKey().equals("direct_reply_input")
                    || matchingAction.getRemoteInputs().length == 1) {
                rKey = remoteInput.getResultKey();
            }
        }
        if (rKey == null) {
            Log.w("NotificationListenerService", "Could not find a suitable RemoteInput in the WhatsApp notification.");
            return;
        }
        Util.recordMilestone(this, "Received WhatsApp Message", null, null, null, null);

        int iconID = 0;
        if (n.extras.containsKey(Notification.EXTRA_SMALL_ICON)) {
            iconID = n.extras.getInt(Notification.EXTRA_SMALL_ICON);
        } else if (Build.VERSION.SDK_INT < 20 && n.icon > 0) {
            iconID = n.icon;
        } else {
            Log.d("NotificationListenerService", "No extra small icon.");
        }
        if (iconID != 0) {
            Util._notificationIconIDs.put("com.whatsapp", iconID);
        }

        // Stored before the gates below, so the message is kept even if it is never announced.
        int messageNumber = WhatsAppMessageList.storeIncomingMessage(senderName, groupName, text, icon, matchingAction, rKey);

        if (!Util.isSpeechRecognizerRunning(this)) return;

        if (!AddOns.isAvailable(this, "com.quatevio.android.udm.addons.whatsapp")) {
            Log.i("NotificationListenerService", "Not handling WhatsApp message because add-on is not purchased.");
            return;
        }

        if (!prefs.getBoolean("has_setup_assistant_been_run", false)) {
            Log.i("NotificationListenerService", "Not handling message because setup assistant has not been run.");
            return;
        }

        if (prefs.getBoolean("send_automatic_reply", false)
                && prefs.getString("automatic_reply", "").length() > 0) {
            try {
                Util.sendMessageViaNotificationParams(this, matchingAction,
                        rKey, prefs.getString("automatic_reply", ""));
            } catch (PendingIntent.CanceledException e) {
                Log.d("NotificationListenerService", "Unable to send automatic reply.", e);
            }
        }

        if (prefs.getInt("read_automatically", 2) > 0
                && prefs.getBoolean("ignore_when_in_background", false)
                && !UdmActivity.isVisible()) {
            Log.i("NotificationListenerService", "Not announcing incoming message.  "
                    + "The app is in the background and the user does not want "
                    + "to be disturbed.");
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "whatsapp");
            sendBroadcast(i);
        } else if (prefs.getInt("read_automatically", 2) > 0) {
            Intent i = new Intent(this, WhatsAppReader.class);
            i.putExtra("message_num", messageNumber);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Queue up the reader activity.
            pendingIntents.add(i);

            if (Build.VERSION.SDK_INT < 21) {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            } else {
                cancelNotification(sbn.getKey());
            }

            processReplyQueue();
        } else {
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "whatsapp");
            sendBroadcast(i);
        }
    }

    // ****************************************************************
    // Below are the methods for handling notifications for Twitter
    // DM's.
    // ****************************************************************
    private void handleTwitterNotification(StatusBarNotification sbn) {
        // Twitter handler for direct messages: reads title and text, splits a group sender, and
        // picks an icon with an extra fallback from API 23. It rejects anything with a "retweet"
        // action and finds the reply key. A repeated notification still refreshes the stored
        // message, but a message that does not raise the stored count is not announced again.
        Notification n = sbn.getNotification();
        Bundle extras = n.extras;
        if (extras == null) {
            Log.w("NotificationListenerService", "Twitter Notification has no extras.");
            return;
        }
        String groupName = extras.getString(Notification.EXTRA_TITLE);
        if (!Util.isValid(groupName)) {
            groupName = extras.getString(Notification.EXTRA_TITLE_BIG);
        }
        if (!Util.isValid(groupName)) {
            Log.d("NotificationListenerService", "Twitter notification has no title (which should contain the sender).");
            return;
        }
        String text = extras.getString(Notification.EXTRA_BIG_TEXT);
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_BIG_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_BIG_TEXT).toString();
        }
        if (!Util.isValid(text)) {
            text = extras.getString(Notification.EXTRA_TEXT);
        }
        if (!Util.isValid(text) && (extras.get(Notification.EXTRA_TEXT) != null)) {
            text = extras.get(Notification.EXTRA_TEXT).toString();
        }
        if (!Util.isValid(text) && extras.containsKey(Notification.EXTRA_TEXT_LINES)) {
            CharSequence[] seq = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (seq != null) {
                Log.v("NotificationListenerService", "Number of text lines: " + seq.length);
                for (CharSequence cs : seq) {
                    Log.v("NotificationListenerService", "  - " + cs.toString());
                }
            } else {
                Log.d("NotificationListenerService", "Array in EXTRA_TEXT_LINES is null!");
            }

            if (seq != null) {
                text = TextUtils.join("\n", seq);
            }
        }
        if (!Util.isValid(text)) {
            Log.w("NotificationListenerService", "Twitter notification has no text.");
            return;
        }

        // Dedupe key in the same format as the Facebook one.
        String twitterNotifText = groupName + " / " + text;

        // Check for another sender name and strip it out. You get this when
        // there is a group chat.
        String senderName;
        // Same pattern and multi-line rule as the Facebook handler: "Ann: hello" gives sender
        // "Ann", text "hello".
        Matcher m = Pattern.compile("^([\\w ]+): (.+)$", Pattern.CASE_INSENSITIVE).matcher(text);
        if (m.find()) {
            senderName = m.group(1);
            text = m.group(2);
            Log.v("NotificationListenerService", "Message Group Name: " + groupName);
            Log.v("NotificationListenerService", "New Sender: " + senderName);
            Log.v("NotificationListenerService", "New Text: " + text);
            twitterNotifText = groupName + " / " + senderName + " / " + text;
        } else {
            senderName = groupName;
            groupName = null;
        }

        // A repeat is only logged: processing goes on so the stored reply action can be replaced,
        // and the message-count check further down decides whether to announce it.
        if (twitterNotifText.equals(lastTwitterText)) {
            Log.d("NotificationListenerService", "Twitter posted a duplicate notification. Will update NotificationCompat.Action object.");
            // The notification is still processed, so that the stored action can be updated.
        }

        lastTwitterText = twitterNotifText;

        Bitmap icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON_BIG);
        if (icon == null)
            icon = (Bitmap) extras.get(Notification.EXTRA_LARGE_ICON);
        // From API 23 the large icon may be an Icon instead of a Bitmap in the extras. Only a
        // BitmapDrawable can be used, and without an Icon the notification's largeIcon field is
        // tried.
        if (icon == null && Build.VERSION.SDK_INT >= 23) {
            Icon icon23 = n.getLargeIcon();
            if (icon23 != null) {
                Drawable drawable = icon23.loadDrawable(this);
                if (drawable instanceof BitmapDrawable) {
                    icon = ((BitmapDrawable) drawable).getBitmap();
                } else {
                    Log.d("NotificationListenerService", "Large icon exists but is not a Bitmap.");
                }
            } else {
                icon = n.largeIcon;
                if (icon == null) {
                    Log.d("NotificationListenerService", "n.largeIcon is null.");
                }
            }
        }
        if (icon == null) {
            Log.d("NotificationListenerService", "Twitter notification is missing icon. Processing anyway.");
        }

        // Wearable actions are preferred; without them the top-level actions are used, and a
        // notification with neither is dropped.
        List<NotificationCompat.Action> waList;
        NotificationCompat.WearableExtender wearExt = new NotificationCompat.WearableExtender(n);
        waList = wearExt.getActions();
        if (waList == null || waList.size() == 0) {
            Log.v("NotificationListenerService", "No Android wear actions in Twitter notification.");
            if (NotificationCompat.getActionCount(n) == 0) {
                return;
            } else {
                // See if there is a top-level action to reply.
                Log.v("NotificationListenerService", "Trying top-level notification actions.");
                waList = new ArrayList<NotificationCompat.Action>();
                for (int i = 0; i < NotificationCompat.getActionCount(n); i++) {
                    waList.add(NotificationCompat.getAction(n, i));
                }
            }
        }

        String logMessage = "\nSender Name: " + senderName;
        logMessage += "\nText: " + text;

        NotificationCompat.Action matchingAction = null;
        // No break: the loop scans every action, so a "retweet" action anywhere rejects the
        // notification even after a "reply" was found, and the last "reply" action is the one
        // kept.
        for (NotificationCompat.Action action : waList) {
            logMessage += "\nWear Action Title: " + action.title;
            if (action.title.toString().toLowerCase().equals("reply")) {
                matchingAction = action;
            }
            if (action.title.toString().toLowerCase().equals("retweet")) {
                // This is a public tweet, not a direct message.
                Log.d("NotificationListenerService", "A 'retweet' wear action was found, meaning that this cannot be a direct message.");
                return;
            }
        }
        // Second pass: RemoteInputs labelled "reply" or with result key "extra_notification_reply"
        // or "dm_text".
        if (matchingAction == null) {
            for (NotificationCompat.Action action : waList) {
                RemoteInput[] riArray = action.getRemoteInputs();
                if (riArray != null && riArray.length > 0) {
                    for (RemoteInput ri : riArray) {
                        logMessage += "\nRI Label: " + ri.getLabel()
                                + "; RI Result Key: " + ri.getResultKey();
                        if (ri.getLabel().toString().toLowerCase().equals("reply")
                                || ri.getResultKey().equals("extra_notification_reply")
                                || ri.getResultKey().equals("dm_text")) {
                            matchingAction = action;
                            break;
                        }
                    }
                    if (matchingAction != null) break;
                }
            }
        }
        // Third pass: an action whose wrapped intent names the direct-message reply service
        // component exactly.
        if (matchingAction == null) {
            // Check for an action whose intent targets the direct message reply service.
            for (NotificationCompat.Action action : waList) {
                if (action.getActionIntent()!= null) {
                    Intent intent = Util.getIntentFromPendingIntent(action.getActionIntent());
                    if (intent.getComponent() != null
                            && intent.getComponent().flattenToString().equals(
                            "com.twitter.android/com.twitter.app.dm.DMNotifReplyIntentService"
                    )) {
                        matchingAction = action;
                        break;
                    }
                }
            }
        }
        if (matchingAction == null) {
            Log.d("NotificationListenerService", "Could not find a 'reply' wear action in Twitter notification." + logMessage);
            return; // Can't reply without a NotificationCompat.Action
        }

        if (matchingAction.getRemoteInputs() == null || matchingAction.getRemoteInputs().length == 0) {
            Log.w("NotificationListenerService", "Twitter notification reply action has no remote inputs." + logMessage);
            return;
        }
        // No break, so the last qualifying RemoteInput wins; a single RemoteInput is always used.
        String rKey = null;
        for (RemoteInput remoteInput : matchingAction.getRemoteInputs()) {
            if (remoteInput.getLabel().toString().toLowerCase().equals("reply")
                    || remoteInput.getResultKey().equals("extra_notification_reply")
                    || remoteInput.getResultKey().equals("dm_text")
                    || matchingAction.getRemoteInputs().length == 1) {
                rKey = remoteInput.getResultKey();
            }
        }
        if (rKey == null) {
            Log.w("NotificationListenerService", "Could not find a suitable RemoteInput in the facebook notification.");
            return;
        }
        Util.recordMilestone(this, "Received Twitter Direct Message", null, null, null, null);

        // Ignore duplicate messages. If the message was a duplicate, the message
        // count will not have changed.
        int priorCount = TwitterMessageList.getMessageCount();
        // The count is read before storing. If storing leaves it unchanged, the list treated the
        // message as one it already had, and the method stops before any announcement.
        int messageNumber = TwitterMessageList.storeIncomingMessage(senderName, groupName, text, icon, matchingAction, rKey);
        if (TwitterMessageList.getMessageCount() == priorCount) {
            Log.d("NotificationListenerService", "Will not read message in duplicate Twitter notification.");
            return;
        }

        if (!Util.isSpeechRecognizerRunning(this)) return;

        if (!AddOns.isAvailable(this, "com.quatevio.android.udm.addons.twitter")) {
            Log.i("NotificationListenerService", "Not handling Twitter message because add-on is not purchased.");
            return;
        }

        if (!prefs.getBoolean("has_setup_assistant_been_run", false)) {
            Log.i("NotificationListenerService", "Not handling message because setup assistant has not been run.");
            return;
        }

        if (prefs.getBoolean("send_automatic_reply", false)
                && prefs.getString("automatic_reply", "").length() > 0) {
            try {
                Util.sendMessageViaNotificationParams(this, matchingAction,
                        rKey, prefs.getString("automatic_reply", ""));
            } catch (PendingIntent.CanceledException e) {
                Log.d("NotificationListenerService", "Unable to send automatic reply.", e);
            }
        }

        if (prefs.getInt("read_automatically", 2) > 0
                && prefs.getBoolean("ignore_when_in_background", false)
                && !UdmActivity.isVisible()) {
            Log.i("NotificationListenerService", "Not announcing incoming message.  "
                    + "The app is in the background and the user does not want "
                    + "to be disturbed.");
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "twitter");
            sendBroadcast(i);
        } else if (prefs.getInt("read_automatically", 2) > 0) {
            Intent i = new Intent(this, TwitterDirectMsgReader.class);
            i.putExtra("message_num", messageNumber);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    + Intent.FLAG_ACTIVITY_SINGLE_TOP
                    + Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Queue up the reader activity.
            pendingIntents.add(i);

            if (Build.VERSION.SDK_INT < 21) {
                cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
            } else {
                cancelNotification(sbn.getKey());
            }

            processReplyQueue();
        } else {
            Intent i = new Intent("com.quatevio.android.udm.new_unread_message");
            i.putExtra("app", "twitter");
            sendBroadcast(i);
        }
    }

    /**
     * Starts a semaphore wait unless one is already running. When the semaphore is obtained, the
     * runnable removes the oldest queued reader intent, broadcasts an interruption notice, starts
     * the activity after 500 ms, and calls this method again for the next intent. An empty queue
     * makes remove() throw NoSuchElementException, and the semaphore is released.
     */
    private void processReplyQueue() {
        if (!semaphore.isCurrentlyWaiting()) {
            Log.v("NotificationListenerService", "Starting to wait for semaphore.");
            semaphore.acquire(new Runnable() {
                public void run() {
                    try {
                        // remove() takes from the head, so readers start in the order their
                        // messages arrived.
                        final Intent i = pendingIntents.remove();
                        Intent j = new Intent("com.quatevio.android.udm.action_interruption_pending");
                        sendBroadcast(j);
                        Log.v("NotificationListenerService", "Got semaphore. Launching reader activity after short delay.");
                        // The delay gives the action_interruption_pending broadcast time
                        // to stop any speech from the prior message.
                        new Handler().postDelayed(new Runnable() { public void run() {
                            startActivity(i);
                        }}, 500);
                        // Wait for the semaphore again for the next message.
                        processReplyQueue();
                    } catch (NoSuchElementException e) {
                        // We have removed the last Intent, and we can release
                        // the semaphore and do nothing.
                        Log.v("NotificationListenerService", "No more messages left to process.");
                        // Released only when the queue is empty; while intents remain, each one
                        // waits on the semaphore again through the recursive call above.
                        semaphore.release();
                    }
                }
            });
        } else {
            // A wait is already running, and it will reach the newly added intent through the
            // recursive calls, so no second wait is started.
            Log.v("NotificationListenerService", "Already waiting on semaphore.");
        }
    }

    /**
     * Called by RemoteController when the playback client changes. On a new client (clearing
     * false), the client's package name is read through the hidden
     * getRemoteControlClientPackageName method and linked with MusicPlayers.linkMusicPlayer4. Any
     * of the three reflection failures logs an error and leaves the player unlinked.
     */
    @Override
    public void onClientChange(boolean clearing) {
        Log.v("NotificationListenerService", "onClientChange: " + clearing);
        if (!clearing) {
            // The client's package name is only available through reflection.
            try {
                Method clientName = RemoteController.class.getDeclaredMethod("getRemoteControlClientPackageName");
                // invoke is called on the field, so this path needs the controller created in
                // onCreate below API 21.
                String name = (String) clientName.invoke(remoteController);
                Log.v("NotificationListenerService", "Client Package Name: " + name);
                MusicPlayers.linkMusicPlayer4(this, name, remoteController);
            } catch (NoSuchMethodException e) {
                Log.e("NotificationListenerService", "Can't get package name from RemoteController.");
            } catch (IllegalAccessException e) {
                Log.e("NotificationListenerService", "Can't get package name from RemoteController.");
            } catch (InvocationTargetException e) {
                Log.e("NotificationListenerService", "Can't get package name from RemoteController.");
            }
        }
    }

    /**
     * Turns a RemoteControlClient play state into a PlaybackStateCompat and hands it to the last
     * used player. Example: PLAYSTATE_PLAYING gives STATE_PLAYING at speed 1. A state not listed
     * leaves newState 0, which is STATE_NONE, and speed 0. Position is always passed as 0.
     */
    @Override
    public void onClientPlaybackStateUpdate(int state) {
        Log.v("NotificationListenerService", "New client playback state: " + state);
        int newState = 0;
        float speed = 0f;
        switch (state) {
            case RemoteControlClient.PLAYSTATE_ERROR:
                newState = PlaybackStateCompat.STATE_ERROR;
                break;
            case RemoteControlClient.PLAYSTATE_FAST_FORWARDING:
                newState = PlaybackStateCompat.STATE_FAST_FORWARDING;
                speed = 2;
                break;
            case RemoteControlClient.PLAYSTATE_PAUSED:
                newState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case RemoteControlClient.PLAYSTATE_PLAYING:
                newState = PlaybackStateCompat.STATE_PLAYING;
                speed = 1;
                break;
            case RemoteControlClient.PLAYSTATE_REWINDING:
                newState = PlaybackStateCompat.STATE_REWINDING;
                speed = -2;
                break;
            case RemoteControlClient.PLAYSTATE_SKIPPING_BACKWARDS:
                newState = PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS;
                speed = -1;
                break;
            case RemoteControlClient.PLAYSTATE_SKIPPING_FORWARDS:
                newState = PlaybackStateCompat.STATE_SKIPPING_TO_NEXT;
                speed = 2;
                break;
            case RemoteControlClient.PLAYSTATE_BUFFERING:
                newState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case RemoteControlClient.PLAYSTATE_STOPPED:
                newState = PlaybackStateCompat.STATE_STOPPED;
        }
        PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
            .setState(newState, 0, speed)
            .build();
        // The update goes to the last used player, not to one matched by package, because
        // RemoteController reports only the current client.
        MusicPlayer player = MusicPlayers.getLastUsedPlayer();
        if (player != null) {
            // The state is stored on the player before its callback runs, so the callback sees the
            // same state that is stored.
            player.currentPlaybackState = playbackState;
            player.callback.onPlaybackStateChanged(playbackState);
        } else {
            Log.d("NotificationListenerService", "MusicPlayer is null in onClientPlaybackStateUpdate");
        }
    }

    /**
     * The timing and position values are only logged. The speed passed on comes from the fixed
     * table in the one-argument overload, not from this call.
     */
    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs,
                                            long currentPosMs, float speed) {
        Log.v("NotificationListenerService", "New client playback state: " + state + " / "
                + stateChangeTimeMs + " / " + currentPosMs + " / " + speed);
        onClientPlaybackStateUpdate(state);
    }

    /**
     * Transport control flags are only logged, and no player is told of them.
     */
    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        Log.v("NotificationListenerService", "New client transport control flags: 0x"
                + Integer.toHexString(transportControlFlags));
    }

    /**
     * Copies album, title, artist and artwork into MediaMetadataCompat; a key whose value fails
     * Util.isValid is left out, with "" as the read default. For the artist, the first valid value
     * among artist, album artist, author and writer is used; for example, an empty artist with
     * album artist "X" gives artist "X".
     */
    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        Log.v("NotificationListenerService", "New client metadata received.");
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if (Util.isValid(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, ""))) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM,
                    metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM, ""));
        }
        if (Util.isValid(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, ""))) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                    metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE, ""));
        }
        if (Util.isValid(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ""))) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ""));
        } else if (Util.isValid(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, ""))) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, ""));
        } else if (Util.isValid(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, ""))) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, ""));
        } else if (Util.isValid(metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_WRITER, ""))) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                    metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_WRITER, ""));
        }
        if (metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null) != null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                    metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null));
        }
        // Unlike playback state, the metadata is not stored on the player; only its callback
        // receives it.
        MusicPlayer player = MusicPlayers.getLastUsedPlayer();
        if (player != null) {
            player.callback.onMetadataChanged(builder.build());
        } else {
            Log.w("NotificationListenerService", "MusicPlayer is null in onClientPlaybackStateUpdate");
        }
    }

    /**
     * Undoes what onCreate and onListenerConnected registered; the null checks skip the parts
     * never set up, such as the RemoteController from API 21 on or a listener that was never
     * registered.
     */
    @Override
    public void onDestroy() {
        Log.v("NotificationListenerService", "Service is being destroyed.");
        if (clearQueueReceiver != null) {
            unregisterReceiver(clearQueueReceiver);
        }
        if (remoteController != null) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).unregisterRemoteController(remoteController);
        }
        if (Build.VERSION.SDK_INT >= 21 && sessionsChangedListener != null) {
            ((MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE))
                    .removeOnActiveSessionsChangedListener(sessionsChangedListener);
        }
        super.onDestroy();
    }
}
