package com.quatevio.android.udm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/*
   An abstract base class for composing messages by voice.
 */
public abstract class MessageComposer extends UdmActivity {

    protected TextView _toFromInfo;     // Displays information about the
                                        // message recipient.
    protected TextView _incomingMsgBubble;   // Holds the appropriate bubble.
    protected TextView _outgoingMsgBubble;
    protected ImageView _photo; // Contact photo

    protected String _message;  // Final/current text message that we show user
    protected ByteArrayOutputStream _rawAudio;  // Holds raw audio we get from
                                                // user,
                // for cases where we need to send a voice-only message.
    protected boolean _wantRawAudio;    // Do we need raw audio?
                                        // this must be set by child classes.
    private String previousMessage;      // Used when adding text.
    private ByteArrayOutputStream previousRawAudio;
    private boolean finished; // Used to determine if we're finishing normally
                              // or whether screen has been locked.
    protected String TAG;

    private int didntHearCount;     // Number of times nothing was heard while
    // listening for a menu item.
    private boolean appendingText;      // Whether we are adding text to a
                                        // previously entered message.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = Log.className(this);

        // Set our layout
        setContentView(R.layout.text_message_portrait,
                R.layout.text_message_landscape);

        setViewsToUpdate(
            new int[] {R.id.text_message_top_bar_icon_text,
                R.id.text_message_top_bar_message,
                R.id.text_message_reply_or_send_text,
                R.id.text_message_bubble_prompt,
                R.id.text_message_bubble_message,
                R.id.message_bar_text},

            // Dynamic icons.
            new int[] {R.id.text_message_top_bar_icon,
                R.id.text_message_top_bar_image,
                R.id.text_message_reply_or_send_image,
                R.id.message_image1,
                R.id.message_image2},

            // Background fills
            new int[] {R.id.text_message_bubble_container,
                R.id.text_message_reply_or_send_button, R.id.message_wrapper},

            // Windows
            new int[] {R.id.text_message_root, R.id.text_message_home_button,
                R.id.text_message_reply_or_send_button}
        );

        // If we are on Lollipop or above, change the status bar's color.
        if (Build.VERSION.SDK_INT >= 21) {
            // setStatusBarColor exists only from API 21, hence the version check.
            getWindow().setStatusBarColor(
                    Util.getColorFromAttr(this, R.attr.status_bar_text_msg_color));
        }

        // Be certain that layout-dependent things are set in onOrientationChanged()
        // as well as here.
        _photo = (ImageView) findViewById(R.id.text_message_top_bar_image);
        _toFromInfo = (TextView) findViewById(R.id.text_message_top_bar_message);
        _outgoingMsgBubble = (TextView) findViewById(R.id.text_message_bubble_message);
        _incomingMsgBubble = (TextView) findViewById(R.id.text_message_bubble_prompt);

        // Initialize stuff
        finished = false;
        // This is the only place the menu's didn't-hear counter is reset.
        didntHearCount = 0;
        _rawAudio = null;
        appendingText = false;

        // Hide the action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Pause any music/audio that might be going on
        MusicPlayers.pauseAllPlayers();

        // Hide the reply button
        findViewById(R.id.text_message_reply_or_send_button).setVisibility(View.GONE);

        /* Helper functions that will allow the user to swipe on the
         * screen to change the volume.
         */
        final Runnable raiseVolume = new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The volume is raised only below the stream maximum; at the maximum a toast
                // reports it instead.
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < max) {
                    Log.i(TAG, "Volume Raised.");
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_RAISE, 0);
                    Util.showLongToast(MessageComposer.this, R.string.volume_up);
                } else {
                    Log.i(TAG, "User attempted to set volume above max.");
                    Util
                            .showLongToast(MessageComposer.this, R.string.volume_max);
                }
            }
        };

        final Runnable lowerVolume = new Runnable() {
            @Override
            public void run() {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                // The volume is lowered only above 0; at 0 a toast reports it instead.
                if (am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
                    Log.i(TAG, "Volume Lowered.");
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            AudioManager.ADJUST_LOWER, 0);
                    Util.showLongToast(MessageComposer.this, R.string.volume_down);
                } else {
                    Log.i(TAG, "User attempted to set volume below 0.");
                    Util
                            .showLongToast(MessageComposer.this, R.string.volume_min);
                }
            }
        };

        // The whole background lets the user change the volume by swiping.
        SwipeAndTapDetector.attachListeners(this,
                findViewById(R.id.text_message_root), false,
                new SwipeAndTapDetector.TapAndSwipeListener() {
                    // Taps on the background are deliberately ignored; only swipes act there.
                    public void onTap() {

                    }
                    public void onDoubleTap() {
                        // We don't care about this here.
                    }
                    public void onSwipeDown() {
                        lowerVolume.run();
                    }
                    public void onSwipeUp() {
                        raiseVolume.run();
                    }
                    public void onSwipeLeft() {
                        // We don't care about this here.
                    }
                    public void onSwipeRight() {
                        // We don't care about this here.
                    }
                }
        );

        // On a tap, the activity should exit.
        SwipeAndTapDetector.attachListeners(this,
                findViewById(R.id.text_message_home_button), true,
                new SwipeAndTapDetector.TapAndSwipeListener() {
                    // Leaving through finish() sets the finished flag, so onPause treats this as a
                    // normal exit.
                    public void onTap() {
                        finish();
                    }
                    public void onDoubleTap() {
                        onTap();
                    }
                    public void onSwipeDown() {
                        lowerVolume.run();
                    }
                    public void onSwipeUp() {
                        raiseVolume.run();
                    }
                    public void onSwipeLeft() {
                        // We don't care about this here.
                    }
                    public void onSwipeRight() {
                        // We don't care about this here.
                    }
                }
        );

        // On a tap in this window, we interrupt and then send the message
        SwipeAndTapDetector.attachListeners(this,
                findViewById(R.id.text_message_reply_or_send_button), true,
                new SwipeAndTapDetector.TapAndSwipeListener() {
                    public void onTap() {
                        // Pending speech and recognition are stopped first, so a menu or dictation
                        // callback cannot fire after sending has started.
                        _tts.interrupt();
                        _speechRec.cancelAll();
                        sendMessage();
                    }
                    public void onDoubleTap() {
                        onTap();
                    }
                    public void onSwipeDown() {
                        lowerVolume.run();
                    }
                    public void onSwipeUp() {
                        raiseVolume.run();
                    }
                    public void onSwipeLeft() {
                        // We don't care about this here.
                    }
                    public void onSwipeRight() {
                        // We don't care about this here.
                    }
                }
        );

    }

    /*
       Called when the speech recognizer connects. Stops listening for the
       trigger and unlocks the screen orientation.
     */
    @CallSuper
    protected void onSpeechRecognizerConnected() {
        // Marked @CallSuper because overrides must still stop trigger listening and unlock the
        // orientation.
        _speechRec.stopListeningForTrigger();
        unlockScreenOrientation();
    }

    @Override
    protected void onSpeechRecognizerError(String message) {
        _incomingMsgBubble.setVisibility(View.VISIBLE);
        _incomingMsgBubble.setText(message);
        _outgoingMsgBubble.setVisibility(View.GONE);
        _tts.speak(message, null);
    }

    /*
       Displays an error in a fresh incoming message bubble.
    */
    protected void errorHandler(int errorCode, String errorMsg) {

        // Setup the incoming message bubble
        ViewGroup parent = (ViewGroup) findViewById(R.id.text_message_bubble_container);
        // The container is emptied and a fresh incoming bubble inflated. _incomingMsgBubble is
        // repointed because the previous view has just been removed.
        parent.removeAllViews();
        getLayoutInflater().inflate(R.layout.text_bubble_incoming, parent);
        AutoResizeTextView msg = (AutoResizeTextView) parent.findViewById(R
                .id.text_message_bubble_prompt);
        msg.setVisibility(View.VISIBLE);
        _incomingMsgBubble = msg;

        errorHandler(errorCode, errorMsg, _incomingMsgBubble);
    }

    /*
       Set the upper left icon for the app sending the message.
     */
    protected void setUpperLeftIcon(String fromPackage) {

        PackageManager pm = getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(fromPackage,0);

            // Get the app's icon.
            ImageView iconFrame = (ImageView)
                    findViewById(R.id.text_message_top_bar_icon);

            // Packages listed in Util._notificationIconIDs use that resource id. It is resolved
            // through the sending package's own context, because the id belongs to that package's
            // resources.
            if (Util._notificationIconIDs.containsKey(fromPackage)) {
                Context ctx = getApplicationContext().createPackageContext(
                        fromPackage, 0);
                Drawable icon = ctx.getResources().getDrawable(
                        Util._notificationIconIDs.get(fromPackage));
                if (icon != null) {
                    iconFrame.setImageDrawable(icon);
                }
            } else {
                iconFrame.setImageDrawable(pm.getApplicationIcon(ai));
            }

            // Get the app's name
            String appName = pm.getApplicationLabel(ai).toString();
            TextView name = (TextView)
                    findViewById(R.id.text_message_top_bar_icon_text);
            name.setText(appName);
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }

    }

    /*
       Called to update the top bar with a contact's photo.
     */
    protected void updateContactPhoto(ContactInfo contact) {

        // Handle the top bar photo.
        if (contact.photoUri != null) {
            _photo.setImageURI(contact.photoUri);
        } else {
            _photo.setImageResource(R.drawable.generic_contact);
        }
    }

    protected void updateContactPhoto(Bitmap photo) {
        _photo.setImageBitmap(photo);
    }

    protected void updateContactPhoto(String phone) {

        // The phone number is not used; this always shows the generic contact image.
        _photo.setImageResource(R.drawable.generic_contact);
    }

    protected void showMessage(String msg, boolean incoming) {

        // If the user has multiple windows open, show no messages at all.
        if (isInMultiWindowMode()) {
            findViewById(R.id.text_message_bubble_container).setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.text_message_bubble_container).setVisibility(View.VISIBLE);
        // For an invalid message both bubbles are hidden, but the container stays visible.
        if (!Util.isValid(msg)) {
            _outgoingMsgBubble.setVisibility(View.GONE);
            _incomingMsgBubble.setVisibility(View.GONE);
            return;
        }

        // Setup the message bubble
        ViewGroup parent = (ViewGroup) findViewById(R.id.text_message_bubble_container);
        // Only one bubble is shown at a time. After this, the field for the other bubble still
        // refers to a view that is no longer in the container.
        parent.removeAllViews();
        if (incoming) {
            getLayoutInflater().inflate(R.layout.text_bubble_incoming, parent);
            AutoResizeTextView msg_obj = (AutoResizeTextView) parent
                    .findViewById(R.id.text_message_bubble_prompt);
            msg_obj.setVisibility(View.VISIBLE);
            msg_obj.setText(msg);
            _incomingMsgBubble = msg_obj;
        } else {
            getLayoutInflater().inflate(R.layout.text_bubble_outgoing, parent);
            AutoResizeTextView msg_obj = (AutoResizeTextView) parent
                    .findViewById(R.id.text_message_bubble_message);
            msg_obj.setVisibility(View.VISIBLE);
            msg_obj.setText(msg);
            _outgoingMsgBubble = msg_obj;
        }

    }

    /*
       Listen for message dictation from the user.
     */
    protected void listenForMessage() {
        // The buffer is created only when a subclass wants audio and none exists yet. While
        // appending, the existing buffer is kept so new audio follows the earlier audio.
        if ((_wantRawAudio) && (_rawAudio == null)) {
            _rawAudio = new ByteArrayOutputStream();
        }

        // Set up initial or additional message
        if (! appendingText) {
            _message = "";
            previousMessage = "";
        }
        else {
            // Snapshot of the text before the new dictation is added. A "retry" while appending
            // restores this instead of wiping the whole message.
            previousMessage = _message;
            if (_wantRawAudio) {
                // The bytes are copied into a separate stream because _rawAudio keeps taking new
                // writes. Keeping a reference would let the snapshot grow along with it.
                previousRawAudio = new ByteArrayOutputStream();
                try {
                    previousRawAudio.write(_rawAudio.toByteArray());
                } catch (IOException e) {
                    Log.e(TAG, "Got IOException when copying byte array.",e);
                }
            }
        }

        _speechRec.listenForMessage(_wantRawAudio,new SpeechRecognizerInterface.MessageListener() {
            public void onMessageReceived(String message, ArrayList<String> alts,byte[] rawAudio) {
                Log.i(TAG,"Text Received for Message: "+message);

                // _rawAudio is non-null here whenever _wantRawAudio is set, because
                // listenForMessage created it before starting recognition.
                if ((rawAudio != null) && (_wantRawAudio)) {
                    Log.i(TAG,"Bytes of raw audio: "+rawAudio.length);
                    try {
                        _rawAudio.write(rawAudio);
                    } catch (IOException e) {
                        Log.e(TAG,"Got IOException while writing to raw audio "+
                                "buffer. "+e.getMessage()+"\n"+
                                Log.exceptionToString(e));
                    }
                }

                if (! appendingText) {
                    _message = convertSpokenToWritten(message);
                } else {
                    // Appended dictation is joined with one space, e.g. "call me" then "later"
                    // gives "call me later".
                    _message += (" "+convertSpokenToWritten(message));
                }
                showMessage(_message,false);

                readBackMessage();
            }
            public void onTryAgain(String retry_prompt) {
                _tts.speak(retry_prompt,new Runnable(){
                    public void run(){
                        listenForMessage();
                    }
                });
            }
            public void onError(int errorCode, String err) {
                // While appending, error codes 3 and 2 keep the text already composed, read it
                // back and return to the menu. Any other code, or either code on a fresh message,
                // goes to errorHandler.
                if ((errorCode == 3) &&
                        (appendingText)) {
                    _tts.speak(getString(R.string.no_text_added), new Runnable() {
                        public void run() {
                            _tts.readMessage(convertWrittenToSpoken(_message), new Runnable() {
                                public void run() {
                                    _tts.speak(getString(R.string.message_menu), new Runnable() {
                                        public void run() {
                                            listenForMenu();
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else if ((errorCode == 2) &&
                        (appendingText)) {
                    _tts.speak(getString(R.string.didnt_hear_anything)+" "+
                        getString(R.string.what_I_have_so_far),new Runnable(){
                        public void run(){
                            _tts.readMessage(convertWrittenToSpoken(_message),new Runnable(){
                                public void run() {
                                    _tts.speak(getString(R.string.message_menu),new Runnable(){
                                        public void run(){
                                            listenForMenu();
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    errorHandler(errorCode,err);
                }
            }
        });
    }

    /*
       Reads to the user the message that we heard from them.
     */
    private void readBackMessage() {
        // The send button, hidden in onCreate, appears once there is a message to read back.
        findViewById(R.id.text_message_reply_or_send_button).setVisibility(View.VISIBLE);
        _tts.speak(getString(R.string.read_back),new Runnable() {
            public void run() {
                _tts.readMessage(convertWrittenToSpoken(_message),new Runnable(){
                    public void run(){
                        _tts.speak(getString(R.string.message_menu),new Runnable(){
                            public void run() {
                                listenForMenu();
                            }
                        });
                    }
                });
            }
        });
    }

    /*
       Listen for a menu item to be spoken.
       Valid options are to send, re-do, add text, and cancel.
     */
    private void listenForMenu() {
        _speechRec.listenForMenuItem("msg_composer.txt",new SpeechRecognizerInterface.MenuListener(){
            public void onError(int errorCode, String err) {
                // Only code 2 is retried, with up to 3 re-prompts. The 4th occurrence goes to
                // errorHandler. The count is reset only in onCreate, so it builds up across every
                // menu prompt in this activity.
                if (errorCode == 2) {
                    didntHearCount++;
                    if (didntHearCount < 4) {
                        _tts.speak(getString(R.string.didnt_hear_anything)+" "+
                            getString(R.string.message_menu),new Runnable() {
                            public void run() {
                                listenForMenu();
                            }
                        });
                    } else {
                        errorHandler(errorCode,err);
                    }
                } else {
                    errorHandler(errorCode,err);
                }
            }
            public void onMenuItemReceived(String item) {
                Log.i(TAG,"Spoken Menu Item: "+item);
                if (item.equals(getString(R.string.spoken_cancel))) {
                    Log.i(TAG, "User canceled message sending.");
                    _tts.speak(getString(R.string.ok_cancelled), new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                }
                else if (item.equals(getString(R.string.spoken_send))) {
                    // The extra confirmation step is used only when the "extra_send_confirmation"
                    // preference is on. It defaults to off.
                    if (_prefs.getBoolean("extra_send_confirmation",false)) {
                        confirmSending();
                    } else {
                        sendMessage();
                    }
                }
                else if (item.equals(getString(R.string.spoken_retry))) {

                    // The way we handle retries basically depends on whether or not
                    // we are appending text or creating a fresh new message.

                    int prompt_id = appendingText
                            ? R.string.say_additional_text_again
                            : R.string.ok_say_again;
                    _tts.speak(getString(prompt_id),new Runnable() {
                        public void run() {

                            // Nullify the raw audio, since we don't want to maintain
                            // previously spoken audio.
                            _rawAudio = null;
                            if (appendingText) {
                                _message = previousMessage;
                                showMessage(_message, false);
                                if (_wantRawAudio) {
                                    // This hands over the snapshot object itself. The next
                                    // listenForMessage copies it again before writing, so the
                                    // snapshot restored here is not reused for later writes.
                                    _rawAudio = previousRawAudio;
                                }
                            } else {
                                _message = "";
                            }
                            listenForMessage();
                        }
                    });
                }
                else if (item.equals(getString(R.string.spoken_add_text))) {
                    _tts.speak(getString(R.string.what_text_to_add), new Runnable() {
                        public void run() {
                            // Once set, appendingText stays true for the rest of this activity,
                            // because only onCreate resets it. Every later retry therefore
                            // restores previousMessage instead of clearing.
                            appendingText = true;
                            listenForMessage();
                        }
                    });
                }
                else {
                    _tts.speak(getString(R.string.didnt_understand_that)+" "+
                        getString(R.string.message_menu),new Runnable() {
                        public void run() {
                            listenForMenu();
                        }
                    });
                }
            }
        });
    }

    /*
       Listen for an OK or cancel response to confirm sending the message.
     */
    private void confirmSending() {
        _tts.speak(getString(R.string.send_confirmation),new Runnable(){
            public void run(){
                // This uses the same menu grammar as listenForMenu, but only cancel and send are
                // acted on; anything else asks again. Errors go straight to errorHandler without
                // the didn't-hear retries.
                _speechRec.listenForMenuItem("msg_composer.txt",new SpeechRecognizerInterface.MenuListener(){
                    public void onError(int errorCode, String err) {
                        errorHandler(errorCode,err);
                    }
                    public void onMenuItemReceived(String item) {
                        Log.i(TAG,"Confirm Sending: Spoken Menu Item: "+item);
                        if (item.equals(getString(R.string.spoken_cancel))) {
                            // Cancelling here keeps the message and returns to the main menu,
                            // unlike the menu's cancel, which finishes the activity.
                            _tts.speak(getString(R.string.sending_cancelled),new Runnable() {
                                public void run() {
                                    _tts.speak(getString(R.string.message_menu),new Runnable(){
                                        public void run() {
                                            listenForMenu();
                                        }
                                    });
                                }
                            });
                        } else if (item.equals(getString(R.string.spoken_send))) {
                            sendMessage();
                        } else {
                            _tts.speak(getString(R.string.didnt_understand_that),new Runnable() {
                                public void run() {
                                    confirmSending();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /*
       Called when the orientation changes. Looks up the layout-dependent
       views again and redisplays the current message.
     */
    public void onOrientationChanged() {
        super.onOrientationChanged();

        // Handle photos and message
        _photo = (ImageView) findViewById(R.id.text_message_top_bar_image);
        _toFromInfo = (TextView) findViewById(R.id.text_message_top_bar_message);
        _outgoingMsgBubble = (TextView) findViewById(R.id.text_message_bubble_message);
        _incomingMsgBubble = (TextView) findViewById(R.id.text_message_bubble_prompt);

        // Redisplay the message from the handler.
        (new Handler()).post(new Runnable() {
            public void run() {
                showMessage(_message,false);
            }
        });
    }

    /*
       Called when the activity is paused.
     */
    public void onPause() {
        // Speech and playback are stopped before the superclass pause, so no recognizer or TTS
        // callback runs against a paused screen. Only _speechRec is null-checked here; _tts is
        // used without a check.
        if (_speechRec != null) {
            _speechRec.cancelAll();
        }
        _tts.interrupt();
        hideBasicProgressDialog();      // Just in case
        super.onPause();

        // If this activity isn't done yet (and we're not finishing), stop it,
        // unless the screen is locked.
        if ((! finished) && (! isFinishing())) {
            // A pause that is not a normal exit ends the composer, except when the screen is
            // locked. That case keeps the activity alive so dictation can resume after unlocking.
            if (! Util.isScreenLocked(this)) {
                finish();
            }
        }
    }

    // Called when this activity is exiting.
    public void finish() {
        // This flag is set before super.finish() so that onPause, which follows, sees a normal
        // exit and does not call finish() a second time.
        finished = true;
        super.finish();
    }

    public void onDestroy() {
        Log.v(TAG,"Activity is exiting.");
        super.onDestroy();
    }

    /*
       Converts spoken phrases into something that makes sense in written
       form. Subclasses may override this; by default the input is returned.
     */
    protected String convertSpokenToWritten(String input){
        return input;
    }

    /*
       Called to convert a written message into something that is sayable
       to the user. Subclasses may override this; by default the input is returned.
     */
    protected String convertWrittenToSpoken(String input) {
        return input;
    }

    /*
       Called when it is time to send a message.
     */
    protected abstract void sendMessage();
}
