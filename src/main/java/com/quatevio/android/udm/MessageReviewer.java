/*
 * Shows one message at a time in a bubble, reads it aloud or plays its audio, then speaks a menu
 * of options and listens for a spoken choice; concrete subclasses supply the message list through
 * the abstract navigation methods and handleReplyCommand. A subclass normally calls showMessage
 * and then readMessage, which stores the player and starts playback or speech; completion of
 * either leads to promptForNextAction, which speaks a prompt chosen from hasPrevious and hasNext
 * and handles the spoken answer by re-reading, re-prompting, navigating, replying or finishing.
 * Swipes and taps on the root view and the four buttons drive the same volume and navigation
 * runnables built in onCreate. The two bubble fields are replaced whenever a bubble is inflated,
 * and currentPlayer is stopped before any navigation, reply or pause. In multi-window mode only
 * one of the bubble container and the button bar is visible at a time.
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

/** This class is the base class for activities that present messages so a user can
 *  review them.
 */
public abstract class MessageReviewer extends UdmActivity {

    /**
     * Set in onCreate from Log.className(this), so log lines carry the concrete subclass's name
     * rather than this base class.
     */
    protected String TAG;
    /**
     * Counts spoken-menu errors with code 2 across every prompt of this activity; only onCreate
     * sets it back to zero, and once it reaches 4 the error goes to errorHandler instead of
     * another retry.
     */
    private int silenceRetryCount;
    /**
     * Cached in onCreate and looked up again in onOrientationChanged, because the layout is
     * swapped when the orientation changes.
     */
    protected ImageView _photo;
    /**
     * The two bubble fields are reassigned to freshly inflated views by showMessage and
     * errorHandler, so after the first bubble is shown they refer to views inside the bubble
     * container, not to the ones found in onCreate.
     */
    protected TextView _toFromInfo, _outgoingMsgBubble, _incomingMsgBubble;
    /**
     * Player of the audio message currently being reviewed, or null for a text message; set by
     * readMessage and stopped by navigation, reply and onPause only while it is playing.
     */
    private MediaPlayer currentPlayer;

    /**
     * Builds the screen, pauses other music, and wires gestures on the root view and the four
     * buttons to four shared runnables for volume up, volume down, next and previous.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        TAG = Log.className( this );

        setContentView( R.layout.message_reviewer_portrait, R.layout.message_reviewer_landscape );
        setViewsToUpdate(
                new int[] {
                        R.id.message_reviewer_top_bar_icon_text,
                        R.id.message_reviewer_top_bar_message,
                        R.id.text_message_bubble_prompt,
                        R.id.text_message_bubble_message,
                        R.id.message_bar_text
                },
                new int[] {
                        R.id.message_reviewer_top_bar_icon,
                        R.id.message_reviewer_top_bar_image,
                        R.id.message_image1,
                        R.id.message_image2
                },
                new int[] {
                        R.id.message_reviewer_bubble_container,
                        R.id.message_reviewer_button_container,
                        R.id.message_wrapper
                },
                new int[] {
                        R.id.message_reviewer_root,
                        R.id.message_reviewer_cancel_button,
                        R.id.message_reviewer_reply_button,
                        R.id.message_reviewer_next_button,
                        R.id.message_reviewer_previous_button
                }
        );

        // Window.setStatusBarColor exists only from API 21, so older devices keep their default
        // status bar color.
        if ( Build.VERSION.SDK_INT >= 21 ) {
            // Set the color of the status bar.
            getWindow().setStatusBarColor(Util.getColorFromAttr(this, R.attr.status_bar_text_msg_color ) );
        }

        // These lookups must run after setContentView; onOrientationChanged repeats them for the
        // new layout.
        _photo = (ImageView)findViewById( R.id.message_reviewer_top_bar_image );
        _toFromInfo = (TextView)findViewById( R.id.message_reviewer_top_bar_message );
        _outgoingMsgBubble = (TextView)findViewById( R.id.text_message_bubble_message );
        _incomingMsgBubble = (TextView)findViewById( R.id.text_message_bubble_prompt );

        // Hide the action bar, if it exists
        if ( getActionBar() != null ) {
            getActionBar().hide();
        }

        // In multi-window mode the bubble starts hidden so the button bar has the space;
        // showMessage, readMessage and promptForNextAction later switch between the two.
        if ( isInMultiWindowMode() ) {
            // We need to hide the message bubble since all buttons are now on the bottom.
            findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.GONE );
        }

        // Make sure the music players are paused.
        silenceRetryCount = 0;
        // Cleared so that navigation or onPause never stops a player left over from an earlier
        // message.
        currentPlayer = null;
        MusicPlayers.pauseAllPlayers();

        // Raises the music stream by one step, with flags 0 so no system volume panel appears, and
        // confirms with the app's own toast; for example, with current 7 and max 15 it steps up,
        // while with current 15 and max 15 it only shows the max toast.
        final Runnable increaseVolume = new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
                int max = am.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
                int cur = am.getStreamVolume( AudioManager.STREAM_MUSIC );
                if ( cur < max ) {
                    Log.i( TAG, "Volume Raised." );
                    am.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE,
                            0
                    );
                    Util.showLongToast( MessageReviewer.this, R.string.volume_up );
                } else {
                    Log.i( TAG, "User attempted to set volume above max." );
                    Util.showLongToast( MessageReviewer.this, R.string.volume_max );
                }
            }
        };

        // Mirror of increaseVolume: lowers the music stream one step while it is above 0; at 0 it
        // leaves the volume alone and shows the min toast.
        final Runnable decreaseVolume = new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
                int cur = am.getStreamVolume( AudioManager.STREAM_MUSIC );
                if ( cur > 0 ) {
                    Log.i( TAG, "Volume Lowered." );
                    am.adjustStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER,
                            0
                    );
                    Util.showLongToast( MessageReviewer.this, R.string.volume_down );
                } else {
                    Log.i( TAG, "User attempted to set volume below 0." );
                    Util.showLongToast( MessageReviewer.this, R.string.volume_min );
                }
            }
        };

        // Does nothing when hasNextMessage is false; otherwise stops speech, listening and audio
        // first, so nothing from the current message keeps running once the subclass moves on.
        final Runnable nextMessage = new Runnable() {
            @Override
            public void run() {
                if ( hasNextMessage() ) {
                    // Stop any speech, listening, or playback that is in progress.
                    _tts.interrupt();
                    _speechRec.cancelAll();
                    if ( currentPlayer != null && currentPlayer.isPlaying() ) {
                        currentPlayer.stop();
                    }

                    // readMessage may have hidden the button bar to show the bubble, so the button
                    // bar is restored before the next message loads.
                    if ( isInMultiWindowMode() ) {
                        // Message bubble may have been turned on. We need to turn it off.
                        findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.GONE );
                        findViewById( R.id.message_reviewer_button_container ).setVisibility( View.VISIBLE);
                    }
                    gotoNextMessage();
                }
            }
        };

        // Same steps as nextMessage, gated on hasPreviousMessage and ending in
        // gotoPreviousMessage.
        final Runnable previousMessage = new Runnable() {
            @Override
            public void run() {
                if ( hasPreviousMessage() ) {
                    _tts.interrupt();
                    _speechRec.cancelAll();
                    if ( currentPlayer != null && currentPlayer.isPlaying() ) {
                        currentPlayer.stop();
                    }

                    if ( isInMultiWindowMode() ) {
                        // Message bubble may have been turned on. We need to turn it off.
                        findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.GONE );
                        findViewById( R.id.message_reviewer_button_container ).setVisibility( View.VISIBLE);
                    }
                    gotoPreviousMessage();
                }
            }
        };

        // Swipe mapping used on every view below: up raises and down lowers the volume, right goes
        // to the next message and left to the previous one; on the root view taps do nothing.
        SwipeAndTapDetector.attachListeners(
                this,
                findViewById( R.id.message_reviewer_root ),
                false,
                new SwipeAndTapDetector.GestureListener() {

                    @Override
                    public void onSwipeUp() {
                        increaseVolume.run();
                    }

                    @Override
                    public void onSwipeRight() {
                        nextMessage.run();
                    }

                    @Override
                    public void onSwipeDown() {
                        decreaseVolume.run();
                    }

                    @Override
                    public void onSwipeLeft() {
                        previousMessage.run();
                    }

                    @Override
                    public void onTap() {
                        // No need to do anything
                    }

                    @Override
                    public void onDoubleTap() {
                        // No need to do anything
                    }
                }
        );

        // Gestures on the Cancel Button

        SwipeAndTapDetector.attachListeners(
                this,
                findViewById(R.id.message_reviewer_cancel_button),
                true,
                new SwipeAndTapDetector.GestureListener() {
                    // finish leads to onPause, which stops speech, listening and playback, so the
                    // cancel tap needs no cleanup of its own.
                    @Override
                    public void onTap() {
                        finish();
                    }

                    @Override
                    public void onDoubleTap() {
                        // On each button a double tap does exactly what a single tap does.
                        onTap();
                    }

                    @Override
                    public void onSwipeUp() {
                        increaseVolume.run();
                    }

                    @Override
                    public void onSwipeRight() {
                        nextMessage.run();
                    }

                    @Override
                    public void onSwipeDown() {
                        decreaseVolume.run();
                    }

                    @Override
                    public void onSwipeLeft() {
                        previousMessage.run();
                    }
                }
        );

        // Gestures on the Reply Button

        SwipeAndTapDetector.attachListeners(
                this,
                findViewById(R.id.message_reviewer_reply_button),
                true,
                new SwipeAndTapDetector.GestureListener() {
                    // Stops speech, listening and audio before handing over to the subclass, so
                    // the reply starts from silence.
                    @Override
                    public void onTap() {
                        _tts.interrupt();
                        _speechRec.cancelAll();
                        if ( currentPlayer != null && currentPlayer.isPlaying() ) {
                            currentPlayer.stop();
                        }
                        handleReplyCommand();
                    }

                    @Override
                    public void onDoubleTap() {
                        onTap();
                    }

                    @Override
                    public void onSwipeUp() {
                        increaseVolume.run();
                    }

                    @Override
                    public void onSwipeRight() {
                        nextMessage.run();
                    }

                    @Override
                    public void onSwipeDown() {
                        decreaseVolume.run();
                    }

                    @Override
                    public void onSwipeLeft() {
                        previousMessage.run();
                    }
                }
        );

        // Gestures on the next button

        SwipeAndTapDetector.attachListeners(
                this,
                findViewById( R.id.message_reviewer_next_button ),
                true,
                new SwipeAndTapDetector.GestureListener() {
                    // Goes through nextMessage, so on the last message a tap does nothing, whereas
                    // the spoken "next" command announces that this is the last message.
                    @Override
                    public void onTap() {
                        nextMessage.run();
                    }

                    @Override
                    public void onDoubleTap() {
                        onTap();
                    }

                    @Override
                    public void onSwipeUp() {
                        increaseVolume.run();
                    }

                    @Override
                    public void onSwipeRight() {
                        nextMessage.run();
                    }

                    @Override
                    public void onSwipeDown() {
                        decreaseVolume.run();
                    }

                    @Override
                    public void onSwipeLeft() {
                        previousMessage.run();
                    }
                }
        );

        // Gestures on the previous button

        SwipeAndTapDetector.attachListeners(
                this,
                findViewById( R.id.message_reviewer_previous_button ),
                true,
                new SwipeAndTapDetector.GestureListener() {
                    @Override
                    public void onTap() {
                        // Goes through previousMessage, so on the first message a tap does
                        // nothing.
                        previousMessage.run();
                    }

                    @Override
                    public void onDoubleTap() {
                        onTap();
                    }

                    @Override
                    public void onSwipeUp() {
                        increaseVolume.run();
                    }

                    @Override
                    public void onSwipeRight() {
                        nextMessage.run();
                    }

                    @Override
                    public void onSwipeDown() {
                        decreaseVolume.run();
                    }

                    @Override
                    public void onSwipeLeft() {
                        previousMessage.run();
                    }
                }
        );

    }

    /**
     * Called once the recognizer is ready; subclasses that override it must call this version so
     * trigger listening stays off and the orientation unlocks.
     */
    @Override
    @CallSuper
    protected void onSpeechRecognizerConnected() {
        // Stop listening for the trigger while messages are reviewed.
        _speechRec.stopListeningForTrigger();

        unlockScreenOrientation();
    }

    /**
     * Shows the error in the incoming bubble, hides the outgoing one and speaks it with no
     * completion callback, so no menu prompt follows.
     */
    @Override
    protected void onSpeechRecognizerError( String error ) {
        _incomingMsgBubble.setVisibility( View.VISIBLE );
        _incomingMsgBubble.setText( error );
        _outgoingMsgBubble.setVisibility( View.GONE );
        _tts.speak( error, null );
    }

    /**
     * Clears the bubble container, inflates a fresh incoming bubble, points _incomingMsgBubble at
     * it and hands that view to the three-argument errorHandler.
     */
    protected void errorHandler( int errCode, String errMessage ) {

        // Show the error in a fresh incoming message bubble.
        ViewGroup vg = (ViewGroup)findViewById( R.id.message_reviewer_bubble_container );
        vg.removeAllViews();
        getLayoutInflater().inflate( R.layout.text_bubble_incoming, vg );
        AutoResizeTextView prompt = (AutoResizeTextView)vg.findViewById( R.id.text_message_bubble_prompt );
        prompt.setVisibility( View.VISIBLE );
        _incomingMsgBubble = prompt;
        errorHandler( errCode, errMessage, _incomingMsgBubble );
    }

    /** This method sets the icon of the app requesting the notification, in the upper
     *  left corner.
     * @param appName  Package name of the app.
     */
    protected void setUpperLeftIcon( String appName ) {

        // Loads the app's info, then its icon: an entry in Util._notificationIconIDs selects a
        // drawable from that package's own resources, otherwise the default application icon is
        // used; the label always comes from getApplicationLabel. If getApplicationInfo or
        // createPackageContext throws NameNotFoundException, the steps after it are skipped and
        // the views keep what they showed.
        final PackageManager pm = getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo( appName, 0 );
            ImageView image = (ImageView)findViewById( R.id.message_reviewer_top_bar_icon );
            Drawable icon = null;

            // In some cases, we have to get a different icon for a package.
            // We pull from a static Map that tells us if there is an alternate icon to use.
            if ( Util._notificationIconIDs.containsKey( appName ) ) {

                // The alternate icon ID is a resource of the other package, so it has to be
                // resolved through that package's Context, not this app's resources.
                Context otherContext = getApplicationContext().createPackageContext(
                        appName,
                        0
                );
                icon = otherContext.getResources().getDrawable(
                        Util._notificationIconIDs.get( appName )
                );
                // If the alternate drawable is null, the image view keeps whatever it showed
                // before.
                if ( icon != null ) {
                    image.setImageDrawable( icon );
                }
            } else {
                image.setImageDrawable( pm.getApplicationIcon( ai ) );
            }

            // Runs for both icon branches, so the label is set whether or not an alternate icon
            // was found.
            String appLabel = pm.getApplicationLabel( ai ).toString();
            TextView tv = (TextView)findViewById( R.id.message_reviewer_top_bar_icon_text );
            tv.setText( appLabel );
        } catch (PackageManager.NameNotFoundException e) {
            // Should not occur
        }
    }

    /** This method sets the photo in the upper right corner.
     * @param info    ContactInfo structure to use.
     */
    protected void updateContactPhoto( ContactInfo info ) {
        // A contact with no photo URI gets the generic contact image.
        if ( info.photoUri != null ) {
            _photo.setImageURI( info.photoUri );
        } else {
            _photo.setImageResource( R.drawable.generic_contact );
        }
    }

    /** This method sets the photo in the upper right corner to a bitmap.
     * @param bitmap   Bitmap Image to configure.
     */
    protected void updateContactPhoto( Bitmap bitmap ) {
        _photo.setImageBitmap( bitmap );
    }

    /** This method sets the photo in the upper right corner to the default image.
     *
     * @param prompt Not used.
     */
    protected void updateContactPhoto( String prompt ) {
        _photo.setImageResource( R.drawable.generic_contact );
    }

    /** This method shows the message bubble with the given message.
     * @param message   The message to show.
     * @param incoming  True if this is an incoming message, false if it is outgoing.
     */
    protected void showMessage( String message, boolean incoming ) {
        // Makes the bubble container visible as the mode allows, then rebuilds it with a single
        // incoming or outgoing bubble holding the text.
        Log.v( TAG, "Show Message: '" + message + "'" );

        // In multi-window mode the bubble is shown only when the button bar is hidden; readMessage
        // hides the button bar before calling here, so in that path the bubble does appear.
        if ( isInMultiWindowMode() ) {
            // Only one of the button bar and the message bubble is shown at a time.
            if ( findViewById( R.id.message_reviewer_button_container ).getVisibility() == View.VISIBLE ) {
                findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.GONE );
            } else {
                findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.VISIBLE );
            }
        } else {
            findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.VISIBLE );
        }

        // For text that Util.isValid rejects, both bubbles are hidden and the container keeps its
        // old child views, so nothing is inflated.
        if ( ! Util.isValid( message ) ) {
            _outgoingMsgBubble.setVisibility( View.GONE );
            _incomingMsgBubble.setVisibility( View.GONE );
            return;
        }

        // The container holds one bubble at a time: old views are removed and a new bubble is
        // inflated on every call.
        ViewGroup vg = (ViewGroup)findViewById( R.id.message_reviewer_bubble_container );
        vg.removeAllViews();
        if ( incoming ) {
            // The other bubble's text is cleared because readMessage checks text length, incoming
            // first, to decide which bubble to show again.
            if ( _outgoingMsgBubble != null ) _outgoingMsgBubble.setText( "" );
            getLayoutInflater().inflate( R.layout.text_bubble_incoming, vg );
            AutoResizeTextView prompt = (AutoResizeTextView)vg.findViewById( R.id.text_message_bubble_prompt );
            prompt.setVisibility( View.VISIBLE );
            prompt.setText( message );
            // The field now refers to the newly inflated view, which onOrientationChanged and
            // readMessage read later.
            _incomingMsgBubble = prompt;
        } else {
            if ( _incomingMsgBubble != null ) _incomingMsgBubble.setText( "" );
            getLayoutInflater().inflate( R.layout.text_bubble_outgoing, vg );
            AutoResizeTextView msg = (AutoResizeTextView)vg.findViewById( R.id.text_message_bubble_message );
            msg.setVisibility( View.VISIBLE );
            msg.setText( message );
            // Same as the incoming branch: later visibility and text checks use this new view.
            _outgoingMsgBubble = msg;
        }
    }

    /** This method reads the given string.
     * @param message      Message string to read, or ignored if we're playing a MediaPlayer.
     * @param player       MediaPlayer for audio messages, or null for text messages.
     * @param hasPrevious  True if there is a previous message. Otherwise, the
     *                     "previous" option is left out.
     * @param hasNext      True if there is a next message. Otherwise, the
     *                     "next" option is left out.
     */
    protected void readMessage(
            final String message,
            final MediaPlayer player,
            final boolean hasPrevious,
            final boolean hasNext
    ) {
        // Starts audio or speech for one message, and each path ends in promptForNextAction with
        // the same arguments, so the menu always follows the message.
        Log.i( TAG, "Reading or playing message." );
        // Stored so nextMessage, previousMessage, reply and onPause can stop it while it plays.
        currentPlayer = player;

        // In multi-window mode the bubble is shown again using the text already in the bubble
        // fields rather than the message argument; the incoming bubble wins when it has text, and
        // the button bar is hidden first so showMessage makes the bubble visible.
        if ( isInMultiWindowMode() ) {
            // Shows the message as a bubble
            if ( Util.isValid( message ) ) {
                if ( _incomingMsgBubble != null &&
                        _incomingMsgBubble.getText() != null &&
                        _incomingMsgBubble.getText().length() > 0) {

                    findViewById( R.id.message_reviewer_button_container ).setVisibility( View.GONE );
                    showMessage( _incomingMsgBubble.getText().toString(), true );
                } else if ( _outgoingMsgBubble != null &&
                        _outgoingMsgBubble.getText() != null &&
                        _outgoingMsgBubble.getText().length() > 0) {

                    findViewById( R.id.message_reviewer_button_container ).setVisibility( View.GONE );
                    showMessage( _outgoingMsgBubble.getText().toString(), false );
                }
            }
        }

        // The completion listener is set before start() so the menu prompt follows the end of
        // playback; for audio messages the message text is not spoken.
        if ( player != null ) {
            // Play an audio message
            player.setOnCompletionListener(
                    new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            promptForNextAction(
                                    message,
                                    player,
                                    hasPrevious,
                                    hasNext
                            );
                        }
                    }
            );

            // Playback runs asynchronously; the listener above fires when it ends.
            player.start();
        } else if ( ! Util.isValid( message ) ) {
            // For a text message that Util.isValid rejects, a fixed "no text" notice is read
            // instead, and the menu still follows.
            _tts.readMessage(
                    getString( R.string.message_has_no_text ),
                    new Runnable() {
                        @Override
                        public void run() {
                            promptForNextAction(
                                    message,
                                    player,
                                    hasPrevious,
                                    hasNext
                            );
                        }
                    }
            );
        } else {
            // Reads the text and, when reading ends, prompts for the next action.
            _tts.readMessage(
                    message,
                    new Runnable() {
                        @Override
                        public void run() {
                            promptForNextAction(
                                    message,
                                    player,
                                    hasPrevious,
                                    hasNext
                            );
                        }
                    }
            );
        }
    }

    /** This method prompts the user for their next action and processes
     *  the response.
     * @param message      The text message to read, or ignored if we're playing a MediaPlayer.
     * @param player       MediaPlayer for audio messages, or null for text messages.
     * @param hasPrevious  True if there is a previous message. Otherwise, the
     *                     "previous" option is left out.
     * @param hasNext      True if there is a next message. Otherwise, the
     *                     "next" option is left out.
     */
    private void promptForNextAction(
            final String message,
            final MediaPlayer player,
            final boolean hasPrevious,
            final boolean hasNext
    ){
        // Hides the bubble and shows the button bar so the choices can also be made by tapping
        // while the menu is spoken.
        if ( isInMultiWindowMode() ) {
            // In multi-window mode, we show the button bar instead of the message bubble.
            findViewById( R.id.message_reviewer_bubble_container ).setVisibility( View.GONE);
            findViewById( R.id.message_reviewer_button_container ).setVisibility( View.VISIBLE );
        }

        // Chooses the spoken menu from the two flags: neither gives options_after_reading, only a
        // previous gives options_after_reading2, only a next gives options_after_reading3, both
        // give options_after_reading4; for example, hasPrevious true and hasNext false yields
        // options_after_reading2.
        int promptNum;
        if ( ! hasPrevious && ! hasNext ) {
            promptNum = R.string.options_after_reading;
        } else if ( ! hasNext ) {
            promptNum = R.string.options_after_reading2;
        } else if ( ! hasPrevious ) {
            promptNum = R.string.options_after_reading3;
        } else {
            promptNum = R.string.options_after_reading4;
        }

        // Listening starts only in the completion callback of the spoken prompt, so the recognizer
        // does not hear the prompt itself.
        _tts.speak(
                getString( promptNum ),
                new Runnable() {
                    @Override
                    public void run() {
                        // Listen for the user's choice.
                        _speechRec.listenForMenuItem(
                                "msg_reviewer.txt",
                                new SpeechRecognizerInterface.MenuListener() {
                                    @Override
                                    public void onError(int code, final String message2) {
                                        // Code 2: nothing was heard. Retry a few times.
                                        if ( code == 2 ) {
                                            // Each code-2 error adds one: the first three say
                                            // didnt_hear_anything and speak the same menu again,
                                            // and the fourth reaches errorHandler.
                                            silenceRetryCount++;
                                            if ( silenceRetryCount >= 4 ) {
                                                errorHandler( code, message2 );
                                            } else {
                                                _tts.speak(
                                                        getString(R.string.didnt_hear_anything),
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                promptForNextAction(
                                                                        message,
                                                                        player,
                                                                        hasPrevious,
                                                                        hasNext
                                                                );
                                                            }
                                                        }
                                                );
                                            }
                                        } else {
                                            // Every other error code goes straight to errorHandler
                                            // with no retry.
                                            errorHandler( code, message2 );
                                        }
                                    }

                                    @Override
                                    public void onMenuItemReceived(String command) {
                                        Log.i(TAG, "Spoken Menu Item: " + command);
                                        // Commands are compared with equals against localized
                                        // strings, so only an exact match selects an action;
                                        // anything else falls through to the last branch.
                                        if (command.equals(getString(R.string.spoken_read_again)) ||
                                                command.equals(getString(R.string.spoken_play_again))) {
                                            // Starts the same message again with the same flags,
                                            // so once it finishes the same menu follows.
                                            readMessage(
                                                    message,
                                                    player,
                                                    hasPrevious,
                                                    hasNext
                                            );
                                        } else if (command.equals(getString(R.string.spoken_cancel))) {
                                            // Speaks the confirmation first and finishes only when
                                            // that speech ends.
                                            _tts.speak(
                                                    R.string.cancelled,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            finish();
                                                        }
                                                    }
                                            );
                                        } else if (command.equals(getString(R.string.spoken_reply))) {
                                            handleReplyCommand();
                                        } else if (command.equals(getString(R.string.spoken_next_msg)) ||
                                                command.equals(getString(R.string.spoken_next))) {
                                            // Uses the hasNext captured when the message was read,
                                            // not hasNextMessage(); on the last message it says so
                                            // and speaks the menu again.
                                            if (!hasNext) {
                                                _tts.speak(
                                                        R.string.on_last_message,
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                promptForNextAction(
                                                                        message,
                                                                        player,
                                                                        hasPrevious,
                                                                        hasNext
                                                                );
                                                            }
                                                        }
                                                );
                                            } else {
                                                // Speech and listening have already ended by the
                                                // time a command arrives, so the subclass is asked
                                                // to move on directly.
                                                gotoNextMessage();
                                            }
                                        } else if (command.equals(getString(R.string.spoken_prev_msg)) ||
                                                command.equals(getString(R.string.spoken_previous))) {
                                            // Mirrors the next branch with the captured
                                            // hasPrevious; on the first message it says so and
                                            // re-prompts.
                                            if (!hasPrevious) {
                                                _tts.speak(
                                                        R.string.on_first_message,
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                promptForNextAction(
                                                                        message,
                                                                        player,
                                                                        hasPrevious,
                                                                        hasNext
                                                                );
                                                            }
                                                        }
                                                );
                                            } else {
                                                gotoPreviousMessage();
                                            }
                                        } else {
                                            // An unrecognized command re-prompts without touching
                                            // silenceRetryCount, so it can repeat any number of
                                            // times.
                                            _tts.speak(
                                                    getString(R.string.didnt_understand_that),
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            promptForNextAction(
                                                                    message,
                                                                    player,
                                                                    hasPrevious,
                                                                    hasNext
                                                            );
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                }
                        );
                    }
                }
        );
    }

    /** This method goes to the next message in the subclass's list.
     */
    protected abstract void gotoNextMessage();

    /** This method goes to the previous message in the subclass's list.
     */
    protected abstract void gotoPreviousMessage();

    /** This method returns true if there is a next message to show.
     */
    protected abstract boolean hasNextMessage();

    /** This method returns true if there is a previous message to show.
     */
    protected abstract boolean hasPreviousMessage();

    /** This method handles the "Reply" command.
     *
     */
    protected abstract void handleReplyCommand();

    /**
     * Runs after the layout has been swapped for the new orientation: refreshes the cached views,
     * then rebuilds whichever bubble is visible, checking the incoming one first.
     */
    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();

        // Reload these since the layout changes with the orientation
        _photo = (ImageView)findViewById( R.id.message_reviewer_top_bar_image );
        _toFromInfo = (TextView)findViewById( R.id.message_reviewer_top_bar_message );
        _outgoingMsgBubble = (TextView)findViewById( R.id.text_message_bubble_message );
        _incomingMsgBubble = (TextView)findViewById( R.id.text_message_bubble_prompt );

        // Show the visible message bubble again in the new layout.
        Handler h = new Handler();
        // Posting to the Handler runs showMessage after this callback returns, so it works on the
        // finished new layout.
        h.post( new Runnable() {
            @Override
            public void run() {
                if (_incomingMsgBubble != null && _incomingMsgBubble.getVisibility() == View.VISIBLE) {
                    showMessage( _incomingMsgBubble.getText().toString(), true );
                } else if (_outgoingMsgBubble != null && _outgoingMsgBubble.getVisibility() == View.VISIBLE) {
                    showMessage( _outgoingMsgBubble.getText().toString(), false );
                }
            }
        });
    }

    /**
     * Stops speech, listening and audio and hides the progress dialog before the base class
     * pauses.
     */
    @Override
    public void onPause() {

        _speechRec.cancelAll();
        _tts.interrupt();
        if ( currentPlayer != null && currentPlayer.isPlaying() ) {
            currentPlayer.stop();
        }
        hideBasicProgressDialog();
        super.onPause();

        // Leaving the reviewer any other way ends it, so resuming does not return to a message
        // mid-review; with the screen locked the activity stays alive.
        if ( ! isFinishing() && ! Util.isScreenLocked( this ) ) {
            // Close the activity unless it is already finishing or the screen is locked.
            finish();
        }
    }

    @Override
    public void onDestroy() { 
        // Logs the exit before the base class tears the activity down.
        Log.v( TAG, "Activity is exiting." );
        super.onDestroy();
    }

}
