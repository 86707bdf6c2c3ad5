/*
 * Runs a voice-driven outgoing call. Spoken name candidates arrive in the launching intent and are
 * matched against the device contacts. The user then confirms by voice, or by tapping one of up to
 * three buttons, before the number is dialled with ACTION_CALL. Work starts when the speech
 * recognizer connects: searchContacts leads to announceNoMatch, announceMultipleMatches,
 * askPhoneType or askCallConfirmation, and the first two loop back through listenForName into
 * searchContacts. placeCall registers a call-state listener that manages the speakerphone when the
 * line goes off-hook and finishes the activity when it returns to idle. The fields contact,
 * callPlaced and the three button numbers carry state between these steps and the tap handlers.
 */
package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** This activity is responsible for initiating phone calls. */
public class OutgoingCallHandler extends UdmActivity {

    /**
     * Tag used by every Log call in this class, including those made from the inner call-state
     * listener.
     */
    private static final String TAG = "OutgoingCallHandler";

    /**
     * These view references are filled in onCreate and looked up again in onOrientationChanged, so
     * after a layout swap they point at the views of the layout now shown rather than the one
     * replaced.
     */
    protected ImageView _button0Icon;
    protected TextView _button0Label;
    protected ImageView _button1Icon;
    protected TextView _button1Label;
    protected ImageView _button2Icon;
    protected TextView _button2Label;
    protected TextView _cancelButtonLabel;
    /**
     * Top-bar image; the three updateContactPhoto overloads are the only writers in this class.
     */
    protected ImageView _photo;
    /**
     * Text inside the speech bubble; errorHandler either writes to it directly or passes it to the
     * superclass handler.
     */
    protected TextView _prompt;
    /**
     * Top-bar text holding the heard name, a "calling" line or an "in call with" line, depending
     * on the stage of the flow.
     */
    protected TextView _toFromInfo;

    /** List of names that users said. */
    private ArrayList<String> nameCandidates;

    /** Used to clean up recognized speech and to build spoken lists. */
    private SpeechParser speechParser;

    /** Information about the contact we're trying to call. */
    private ContactInfo contact;

    /** This watches the call state during a phone call. When the call ends, this
     * activity will be closed. */
    public class OutgoingCallPhoneStateListener extends PhoneStateListener {
        /**
         * Used only to fetch the audio and telephony services each time onCallStateChanged runs.
         */
        private Context context;
        /**
         * Set on OFFHOOK. The IDLE branch tears down only when this is true, so an IDLE report
         * arriving before any OFFHOOK does not close the activity. An example is the report that
         * comes as soon as the listener is registered, before the call is dialled.
         */
        private boolean callEstablished;

        /**
         * Constructor
         * @param ctx is the context used to get system services.
         */
        public OutgoingCallPhoneStateListener(Context ctx) {
            super();
            context = ctx;
            // A new listener always starts as not established, so every call placed through
            // placeCall needs its own OFFHOOK before an IDLE can end the screen.
            callEstablished = false;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            // Fetched on every callback rather than stored in a field, so the listener holds only
            // the context.
            AudioManager myAudioManager = (AudioManager) context.getSystemService(Activity.AUDIO_SERVICE);

            Log.v(TAG, "New Call State: " + state);
            // Only IDLE and OFFHOOK are handled; RINGING and any other state pass through the
            // switch without action.
            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    // Example: OFFHOOK followed by IDLE restores normal audio, unregisters and
                    // finishes. A lone IDLE with no earlier OFFHOOK does nothing at all.
                    if (callEstablished) {
                        Log.v(TAG, "Call finished.");
                        // Cleared before the teardown, so a repeated IDLE report cannot run the
                        // unregister and finish a second time.
                        callEstablished = false;

                        // Return the audio mode to normal
                        myAudioManager.setMode(AudioManager.MODE_NORMAL);

                        // Unregister the listener for call states
                        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(
                                phoneStateListener, PhoneStateListener.LISTEN_NONE);

                        // Close myself
                        finish();
                    }

                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:

                    Log.v(TAG, "Call established.");
                    // Setting this flag is what arms the IDLE teardown above; nothing else in the
                    // class sets it to true.
                    callEstablished = true;

                    // Under some conditions, we need to use the speakerphone.
                    try {
                        // Waits half a second before touching the audio mode, blocking whichever
                        // thread delivers this callback. An interrupt only shortens the wait and
                        // is otherwise ignored.
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                    }
                    // MODE_IN_CALL is the same mode that the polling task started in placeCall
                    // waits for before it changes the speakerphone.
                    myAudioManager.setMode(AudioManager.MODE_IN_CALL);
                    // The speakerphone stays off for Bluetooth SCO or A2DP output, and for a wired
                    // headset when use_speakerphone_when_wired is false. The preference defaults
                    // to true, so with no stored value a wired headset still gets the
                    // speakerphone.
                    if (myAudioManager.isBluetoothScoOn() ||
                            myAudioManager.isBluetoothA2dpOn() ||
                            (myAudioManager.isWiredHeadsetOn() &&
                                    !_prefs.getBoolean("use_speakerphone_when_wired", true))) {
                        Log.v(TAG, "Not turning on speakerphone since a bluetooth device or " +
                                "wired headset is in use.");
                    } else {
                        myAudioManager.setSpeakerphoneOn(true);
                    }

                    // Stop any speech recognition
                    _speechRec.cancelAll();

                    // Except on Android 8.x, bring the OutgoingCallHandler activity back to the front
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
                            android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1) {
                        // The version check skips API levels 26 and 27 only. On every other level
                        // the activity relaunches itself with REORDER_TO_FRONT, which brings the
                        // running instance forward instead of stacking another. The call_placed
                        // extra reaches onNewIntent, or onCreate if a new instance is made, and
                        // marks callPlaced.
                        Intent intent = new Intent(OutgoingCallHandler.this, OutgoingCallHandler.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra("call_placed", true);
                        startActivity(intent);
                    }

                    break;
            }

        }
    }

    /** This is an instance of the phone state listener defined above.*/
    private OutgoingCallPhoneStateListener phoneStateListener;

    /** This is true if a call has been placed. */
    private boolean callPlaced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the screen, the view references, the volume gestures and the button handlers, and
        // reads the launching intent. The contact search itself does not start here; it waits
        // until the speech recognizer reports it is connected.
        super.onCreate(savedInstanceState);

        // One layout is for portrait and one for landscape; each id looked up below and in
        // onOrientationChanged is expected to exist in both.
        setContentView(R.layout.outgoing_call_portrait, R.layout.outgoing_call_landscape);

        // Set the automatic resize of the following items
        setViewsToUpdate(
                new int[] { // text views
                        R.id.outgoing_call_top_bar_icon_text,
                        R.id.outgoing_call_top_bar_message,
                        R.id.outgoing_call_bubble_prompt,
                        R.id.outgoing_call_button_0_text,
                        R.id.outgoing_call_button_1_text,
                        R.id.outgoing_call_button_2_text,
                        R.id.outgoing_call_cancel_button_text,
                        R.id.message_bar_text
                },
                new int[] { // images
                        R.id.outgoing_call_top_bar_icon,
                        R.id.outgoing_call_top_bar_image,
                        R.id.outgoing_call_button_0_image,
                        R.id.outgoing_call_button_1_image,
                        R.id.outgoing_call_button_2_image,
                        R.id.message_image1,
                        R.id.message_image2
                },
                new int[] {  // row visibility
                        R.id.outgoing_call_prompt_wrapper,
                        R.id.outgoing_call_top_row,
                        R.id.outgoing_call_button_0,
                        R.id.outgoing_call_button_1,
                        R.id.outgoing_call_button_2,
                        R.id.outgoing_call_cancel_button,
                        R.id.message_wrapper
                },
                new int[] {  // tap circles
                    R.id.outgoing_call_root,
                    R.id.outgoing_call_cancel_button,
                    R.id.outgoing_call_button_0,
                    R.id.outgoing_call_button_1,
                    R.id.outgoing_call_button_2
                }
        );

        // Adjust the status bar color to match the theme color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The colour comes from a theme attribute, so it follows whichever theme is active;
            // setStatusBarColor needs API 21, hence the guard.
            getWindow().setStatusBarColor(Util.getColorFromAttr(this, R.attr.status_bar_phone_call_color));
        }

        // Find the views we update
        _photo = (ImageView) findViewById(R.id.outgoing_call_top_bar_image);
        // The same lookups are repeated in onOrientationChanged, so a new view field must be
        // looked up in both places.
        _toFromInfo = (TextView) findViewById(R.id.outgoing_call_top_bar_message);
        _button0Icon = (ImageView) findViewById(R.id.outgoing_call_button_0_image);
        _button0Label = (TextView) findViewById(R.id.outgoing_call_button_0_text);
        _button1Icon = (ImageView) findViewById(R.id.outgoing_call_button_1_image);
        _button1Label = (TextView) findViewById(R.id.outgoing_call_button_1_text);
        _button2Icon = (ImageView) findViewById(R.id.outgoing_call_button_2_image);
        _button2Label = (TextView) findViewById(R.id.outgoing_call_button_2_text);
        _cancelButtonLabel = (TextView) findViewById(R.id.outgoing_call_cancel_button_text);
        _prompt = (TextView) findViewById(R.id.outgoing_call_bubble_prompt);

        // Get the name(s) from the speech recognizer
        Intent myIntent = getIntent();
        // Without an intent, without extras, or with neither expected key there is nothing to do.
        // The activity closes and the return skips all gesture and button setup below.
        if (myIntent == null) {
            Log.e(TAG, "No Intent passed in.");
            finish();
            return;
        }
        Bundle extras = myIntent.getExtras();
        if (extras == null) {
            Log.e(TAG, "Extras is null.");
            finish();
            return;
        }
        // Either key is enough to continue: name_candidates starts a fresh search, and call_placed
        // marks a return to the screen while a call is running.
        if (!extras.containsKey("name_candidates") &&
                !extras.containsKey("call_placed")) {
            Log.e(TAG, "Missing extra keys.");
            finish();
            return;
        }

        // name_candidates takes priority when both keys are present, and in that case callPlaced
        // stays false.
        if (extras.containsKey("name_candidates")) {
            nameCandidates = extras.getStringArrayList("name_candidates");
            // Add the first name or last name as possible additional candidates
            String[] chunks = nameCandidates.get(0).split("\\s+");
            if (chunks.length == 2) {
                if (chunks[1].length() > 2) {
                    nameCandidates.add(chunks[1]);
                }
                if (chunks[0].length() > 2) {
                    nameCandidates.add(chunks[0]);
                }
            }
            for (String s: nameCandidates) {
                Log.i(TAG, "Spoken Name Candidate: " + s);
            }
        } else if (extras.containsKey("call_placed")) {
            Log.v(TAG, "Activity Restarted. Call has been placed and Activity has been brought " +
                    "to front.");
            // The activity was reopened during a call. nameCandidates stays unset here, and
            // onSpeechRecognizerConnected takes its hang-up branch instead of searching.
            callPlaced = true;
        }

        // Hide the action bar
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Create the SpeechParser
        speechParser = SpeechParser.getSpeechParser(this);

        // Initial button visibility
        buttonsVisibility = View.GONE;

        // Pause all music/audio
        MusicPlayers.pauseAllPlayers();

        // Define the Volume Up and Volume Down actions
        final Runnable volumeUpAction = new Runnable() {
            // Raises the voice-call stream one step only while it is below the stream maximum; at
            // the top it just shows the maximum toast. The flags argument of 0 requests no system
            // volume panel.
            public void run() {
                AudioManager myAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = myAudio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                int current = myAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                if (current < max) {
                    Log.i(TAG, "Volume Raised.");
                    myAudio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, 0);
                    Util.showLongToast(OutgoingCallHandler.this, R.string.volume_up);
                } else {
                    Log.i(TAG, "User attempted to set volume above max.");
                    Util.showLongToast(OutgoingCallHandler.this, R.string.volume_max);
                }
            }
        };
        // Mirror of the raise action: it lowers one step while the volume is above 0 and otherwise
        // reports the minimum.
        final Runnable volumeDownAction = new Runnable() {
            public void run() {
                AudioManager myAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int current = myAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                if (current > 0) {
                    Log.i(TAG, "Volume Lowered.");
                    myAudio.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, 0);
                    Util.showLongToast(OutgoingCallHandler.this, R.string.volume_down);
                } else {
                    Log.i(TAG, "User attempted to set volume below 0.");
                    Util.showLongToast(OutgoingCallHandler.this, R.string.volume_min);
                }
            }
        };

        // Swiping up and down on the root element changes the call volume
        SwipeAndTapDetector.attachListeners(
            this,
            findViewById(R.id.outgoing_call_root),
            false,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                // On the root view, taps, double taps and horizontal swipes do nothing; only
                // vertical swipes act, changing the call volume. This attachment passes false
                // where the button attachments below pass true.
                @Override
                public void onTap() { }

                @Override
                public void onDoubleTap() { }

                @Override
                public void onSwipeUp() {
                    volumeUpAction.run();
                }

                @Override
                public void onSwipeDown() {
                    volumeDownAction.run();
                }

                @Override
                public void onSwipeLeft() { }

                @Override
                public void onSwipeRight() { }
            }
        );

        // Configure the swipe and tap circles for button taps
        SwipeAndTapDetector.attachListeners(
            this,
            findViewById(R.id.outgoing_call_cancel_button),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                // The cancel button has two meanings. Once a call is placed, it ends the call
                // through PhoneUtils; before that, it silences speech output and recognition. Both
                // paths finish the activity.
                @Override
                public void onTap() {
                    // callPlaced is set by placeCall, onNewIntent or onCreate, which is what turns
                    // this button from Cancel into Hang up.
                    if (callPlaced) {
                        PhoneUtils.endCall(OutgoingCallHandler.this);
                    } else {
                        _tts.interrupt();
                        _speechRec.cancelAll();
                    }
                    finish();
                }

                @Override
                public void onDoubleTap() {
                    // A double tap behaves exactly like a single tap, here and on the three
                    // numbered buttons.
                    onTap();
                }

                @Override
                public void onSwipeLeft() { }

                @Override
                public void onSwipeRight() { }

                @Override
                public void onSwipeUp() {
                    volumeUpAction.run();
                }

                @Override
                public void onSwipeDown() {
                    volumeDownAction.run();
                }
            }
        );
        // Buttons 0 to 2 share one pattern. A tap is ignored unless that button's number passes
        // Util.isValid and a contact exists. Otherwise it stops speech, stores the number on the
        // contact and calls placeCall.
        SwipeAndTapDetector.attachListeners(
            this,
            findViewById(R.id.outgoing_call_button_0),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    // This guard covers taps on a button whose number was never assigned, for
                    // example before askPhoneType or askCallConfirmation has run.
                    if (!Util.isValid(button0Phone) || contact == null) {
                        return;
                    }
                    _tts.interrupt();
                    _speechRec.cancelAll();
                    // Overwrites contact.phone, so the tapped button's number is dialled even if a
                    // spoken choice was still pending.
                    contact.phone = button0Phone;
                    placeCall();
                }

                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeLeft() { }

                @Override
                public void onSwipeRight() { }

                @Override
                public void onSwipeUp() {
                    volumeUpAction.run();
                }

                @Override
                public void onSwipeDown() {
                    volumeDownAction.run();
                }
            }
        );
        // Same behaviour as button 0, but dialling button1Phone.
        SwipeAndTapDetector.attachListeners(
            this,
            findViewById(R.id.outgoing_call_button_1),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    if (!Util.isValid(button1Phone) || contact == null) {
                        return;
                    }
                    _tts.interrupt();
                    _speechRec.cancelAll();
                    contact.phone = button1Phone;
                    placeCall();
                }

                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeLeft() { }

                @Override
                public void onSwipeRight() { }

                @Override
                public void onSwipeUp() {
                    volumeUpAction.run();
                }

                @Override
                public void onSwipeDown() {
                    volumeDownAction.run();
                }
            }
        );
        // Button 2 serves two roles. In askPhoneType it holds a third phone type; in
        // askCallConfirmation it becomes the place-call button, with button2Phone set to
        // contact.phone.
        SwipeAndTapDetector.attachListeners(
            this,
            findViewById(R.id.outgoing_call_button_2),
            true,
            new SwipeAndTapDetector.TapAndSwipeListener() {
                @Override
                public void onTap() {
                    if (!Util.isValid(button2Phone) || contact == null) {
                        return;
                    }
                    _tts.interrupt();
                    _speechRec.cancelAll();
                    contact.phone = button2Phone;
                    placeCall();
                }

                @Override
                public void onDoubleTap() {
                    onTap();
                }

                @Override
                public void onSwipeLeft() { }

                @Override
                public void onSwipeRight() { }

                @Override
                public void onSwipeUp() {
                    volumeUpAction.run();
                }

                @Override
                public void onSwipeDown() {
                    volumeDownAction.run();
                }
            }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Called when the activity is brought to the front again. The extra "call_placed"
        // tells us that a call is in progress.
        callPlaced = false;
        // callPlaced is cleared first, so a new intent without the call_placed extra turns the
        // cancel button back into a plain cancel. The intent is not passed to setIntent, so
        // getIntent still returns the one that started the activity.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("call_placed")) {
            Log.v(TAG, "Call has been placed and Activity has been brought to front.");
            callPlaced = true;
        }
    }

    /** This runs when the speech recognizer is ready. */
    @Override
    protected void onSpeechRecognizerConnected() {
        // Allow the screen to rotate again.
        unlockScreenOrientation();

        // The search runs each time the recognizer connects while no call has been placed;
        // otherwise the screen is reduced to a hang-up control.
        if (!callPlaced) {
            // We're awaiting a name. Cancel listening for the trigger word.
            _speechRec.stopListeningForTrigger();
            searchContacts();
        } else {
            // A phone call has already been placed and this activity has been brought
            // back to the front. Display what is needed to allow the user to hang up.
            if (contact != null) {
                // A number-only contact with a usable display name shows just that name, because
                // the name is the heard number itself. Any other contact shows the name and the
                // number on two lines. Nothing is written when contact is null, as for a fresh
                // instance started with call_placed.
                if (contact.containsPhoneNumberOnly && Util.isValid(contact.displayName)) {
                    _toFromInfo.setText(getString(R.string.in_call_with) + " " + contact.displayName);
                } else {
                    _toFromInfo.setText(getString(R.string.in_call_with) + " " + contact.displayName +
                            "\n" + contact.phone);
                }
            }

            // Only the cancel button remains, relabelled Hang up. Button 2 is hidden on its own
            // line because setButtonsVisibility never touches it.
            findViewById(R.id.outgoing_call_cancel_button).setVisibility(View.VISIBLE);
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
            setButtonsVisibility(View.GONE);
            findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
            _cancelButtonLabel.setText(R.string.hang_up);
        }
    }

    @Override
    protected void onSpeechRecognizerError(String errMsg) {
        // Just update the screen since we're no longer ready to listen.

        findViewById(R.id.outgoing_call_cancel_button).setVisibility(View.VISIBLE);
        // In multi-window mode the prompt bubble is hidden, so the error is then only heard
        // through the speech output below.
        if (isInMultiWindowMode()) {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.VISIBLE);
        }
        setButtonsVisibility(View.GONE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
        _prompt.setText(errMsg);
        _cancelButtonLabel.setText(R.string.Cancel);

        // No completion callback is given, so nothing restarts listening after the message; Cancel
        // is left as the only control.
        _tts.speak(errMsg, null);
    }

    /** Handles a speech recognition error: only the Cancel button stays, and the error is
     * displayed. */
    protected void errorHandler(int errMsg, String errAppend) {
        // Here, we disable all the buttons except for Cancel, and make it obvious that speech
        // recognition is off.
        if (isInMultiWindowMode()) {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.VISIBLE);
        }
        // Buttons 0 and 1, and separately button 2, are hidden, leaving Cancel as the only button
        // while recognition is off.
        setButtonsVisibility(View.GONE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
        _cancelButtonLabel.setText(R.string.Cancel);

        // Display the error message
        if (Util.isValid(errAppend)) {
            // With extra text, that text is written to the prompt and the superclass gets no view.
            // Without it, the superclass receives the prompt view instead.
            _prompt.setText(errAppend);
            super.errorHandler(errMsg, errAppend, null);
        } else {
            super.errorHandler(errMsg, errAppend, _prompt);
        }
    }

    /** The current visibility of the buttons. We track this because of screen rotations,
     * as they don't themselves preserve button visibility. */
    private int buttonsVisibility;

    /**
     * Sets the visibility of the buttons, and tracks it internally.
     * @param visibility is View.Visible, View.Invisible, or View.Gone.
     */
    private void setButtonsVisibility(int visibility) {
        // The value is stored before it is applied, so onOrientationChanged can apply it again to
        // the views of the newly shown layout.
        buttonsVisibility = visibility;
        // Example: VISIBLE in landscape shows buttons 0 and 1 one by one, while in portrait it
        // sets only their shared top row. Button 2 is untouched in both cases, so every caller
        // sets it separately.
        if (_orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, the buttons are inline, which makes this simple
            findViewById(R.id.outgoing_call_button_0).setVisibility(visibility);
            findViewById(R.id.outgoing_call_button_1).setVisibility(visibility);
        } else {
            // In portrait, buttons 0 and 1 are nested under the "top row", so I don't need to
            // set them separately
            findViewById(R.id.outgoing_call_top_row).setVisibility(visibility);
        }
    }

    /** Searches the user's contacts for the spoken name candidates. */
    private void searchContacts() {
        // Look up the name in the user's contacts. If there's only one match, continue. If not,
        // present the user with options to try again.
        contact = null;
        // Candidates are tried in list order, with recognizer alternatives first and split name
        // parts last. The loop stops at the first candidate that yields a contact, so later
        // candidates are never queried once one matches.
        for (String name: nameCandidates) {
            if (contact != null) {
                // We have a match to work with
                break;
            }
            Log.v(TAG, "Searching for name: " + name);

            // Did the user enter a phone number instead? If so, look up the contact that way.
            if (!name.matches("^.*[a-zA-Z].*$")) {
                // With no letters in our text, it might be a phone number.
                String digitsOnly = name.replaceAll("\\D", "");
                // Only strings with no ASCII letter reach this point, and more than four digits
                // are needed. Example: "(12) 345-678" becomes "12345678" and is treated as a
                // number. "1 2 3" becomes "123", is logged as invalid and falls through to the
                // display-name query below with its original text.
                if (Util.isValid(digitsOnly) && digitsOnly.length() > 4) {
                    // Let's go with it as a phone number.
                    Log.v(TAG, name + " appears to be the phone number " + digitsOnly);

                    // Check for the existence of a matching contact
                    contact = new ContactFinder(this).findContactByPhoneNumber(digitsOnly);
                    // No stored contact has this number, so a contact is built with id 0, the
                    // heard text as its name and containsPhoneNumberOnly set, which selects the
                    // shorter on-screen label later. phone is set while phoneNumbers is null, so
                    // the flow goes to askCallConfirmation and never to askPhoneType.
                    if (contact == null) {
                        Log.v(TAG, name + " appears to be the phone number " + digitsOnly);
                        contact = new ContactInfo();
                        contact.id = 0;
                        contact.displayName = name;
                        contact.phone = digitsOnly;
                        contact.phoneNumbers = null;
                        contact.containsPhoneNumberOnly = true;
                        break;
                    } else {
                        Log.v(TAG, "Found contact " + contact.displayName + " from given phone " +
                                "number of " + digitsOnly);
                        break;
                    }
                } else {
                    Log.d(TAG, name + " is not a valid name or phone number.");
                }
            }

            // The candidate is wrapped in % wildcards and bound as an argument, so "Ann" matches
            // any display name containing it, such as "Annabel". The projection order gives column
            // 0 id, 1 lookup key, 2 display name, 3 photo URI.
            Cursor cursor = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI},
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?",
                    new String[]{"%" + name + "%"},
                    null
            );
            // The finally block closes the contacts cursor even when announceMultipleMatches
            // causes an early return from inside the loop.
            try {
                // Each row is a contact whose name matched. The first row with at least one phone
                // number becomes contact; a second such row for the same candidate means the name
                // is ambiguous.
                while (cursor != null && cursor.moveToNext()) {
                    // If there are no phone numbers associated with this contact, ignore them
                    // completely, even if the name matches.
                    HashMap<Integer, String>tentativePhoneNumbers = new HashMap<Integer, String>();
                    String[] projection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    };
                    // Reads phone rows from the Data table for this contact's id. The MIME type is
                    // a constant placed in the selection text, while the id is passed as a bound
                    // argument.
                    Cursor phoneCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            projection,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=? AND " +
                                    ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" +
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                            new String[]{cursor.getString(0)},
                            null);
                    while (phoneCursor != null && phoneCursor.moveToNext()) {
                        tentativePhoneNumbers.put(phoneCursor.getInt(0), phoneCursor.getString(1));
                        Log.v(TAG, "  - Phone Type: " + phoneCursor.getInt(0) + "; Number: " + phoneCursor.getString(1));
                    }
                    if (phoneCursor != null) {
                        phoneCursor.close();
                    }
                    // Contacts with no phone rows are skipped and never count toward an ambiguous
                    // match, so "Ann" with one phoneless namesake still resolves.
                    if (tentativePhoneNumbers.size() == 0) {
                        Log.v(TAG, "  - No phone numbers. Ignoring contact.");
                        continue;
                    }

                    // This is the second phone-bearing match for this candidate. The search stops,
                    // the remaining candidates are not tried, and the first contact found stays in
                    // the field until the next searchContacts resets it.
                    if (contact != null) {
                        // We've got multiple contacts from our search. Try again with a
                        // longer name.
                        announceMultipleMatches(name);
                        return;
                    } else {
                        contact = new ContactInfo();
                        contact.id = cursor.getLong(0);
                        contact.lookupKey = cursor.getString(1);
                        contact.displayName = cursor.getString(2);
                        contact.email = null;
                        // When the photo column fails Util.isValid, photoUri stays null and
                        // updateContactPhoto shows the generic icon.
                        if (Util.isValid(cursor.getString(3))) {
                            contact.photoUri = Uri.parse(cursor.getString(3));
                        } else {
                            contact.photoUri = null;
                        }
                        contact.phoneNumbers = tentativePhoneNumbers;
                        // One phone type means one number, which is used directly. With several
                        // types, phone stays null, and that null is what routes the flow below to
                        // askPhoneType.
                        if (contact.phoneNumbers.size() == 1) {
                            // Only one phone number, so use it.
                            Iterator<Integer> it = contact.phoneNumbers.keySet().iterator();
                            contact.phone = contact.phoneNumbers.get(it.next());
                        } else {
                            // The user will need to choose a phone number
                            contact.phone = null;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } // end of candidate loop

        // If we found a match, proceed. If not, we ask the user to try again.
        findViewById(R.id.outgoing_call_cancel_button).setVisibility(View.VISIBLE);
        // Three outcomes are checked in order: no contact, a contact that needs a number chosen,
        // or a single number ready for confirmation.
        if (contact == null) {
            announceNoMatch();
        } else if (contact.phone == null) {
            askPhoneType();
        } else {
            askCallConfirmation();
        }
    }

    /** Shows the contact's photo, or the generic contact icon if there is none. */
    protected void updateContactPhoto(ContactInfo contact) {
        // A contact with no photo URI, including the number-only contacts built in searchContacts,
        // gets the generic icon.
        if (contact.photoUri != null) {
            _photo.setImageURI(contact.photoUri);
        } else {
            _photo.setImageResource(R.drawable.generic_contact);
        }
    }

    /** Shows the generic contact icon. The text passed in is not used. */
    protected void updateContactPhoto(String questionMark) {
        // Used by the no-match and multiple-match screens, where no contact is known.
        _photo.setImageResource(R.drawable.generic_contact);
    }

    /** This is a convenience method to set the contact photo from a bitmap. */
    protected void updateContactPhoto(Bitmap bitmap) {
        _photo.setImageBitmap(bitmap);
    }

    /** This informs the user that no matches were found, and retries speech recognition. */
    private void announceNoMatch() {
        Log.i(TAG, "No name match found.");
        updateContactPhoto("?");
        // Index 0 is the top recognizer alternative, not one of the split name parts appended
        // after it.
        _toFromInfo.setText(nameCandidates.get(0));

        // The [contact] placeholder in the resource string is replaced with that same first
        // candidate.
        String promptText = getString(R.string.contact_with_phone_not_found).replace("[contact]", nameCandidates.get(0));
        if (isInMultiWindowMode()) {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.VISIBLE);
        }
        setButtonsVisibility(View.GONE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
        _prompt.setText(promptText);
        _cancelButtonLabel.setText(R.string.Cancel);
        // listenForName runs as the speech-completion callback, so listening only begins after the
        // prompt has been spoken.
        _tts.speak(promptText, new Runnable() {
            public void run() {
                listenForName();
            }
        });
    }

    /** This informs the user that multiple matches were found, and retries speech recognition. */
    private void announceMultipleMatches(String name) {
        Log.i(TAG, "Multiple name matches found.");
        updateContactPhoto("?");
        _toFromInfo.setText(nameCandidates.get(0));

        // The prompt names the candidate that produced the ambiguity, which may be a split part
        // such as a first name, while the top bar keeps the full first candidate.
        final String promptText = getString(R.string.multiple_contacts_found).replace("[contact]", name);
        if (isInMultiWindowMode()) {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.VISIBLE);
        }
        setButtonsVisibility(View.GONE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
        _prompt.setText(promptText);
        _cancelButtonLabel.setText(R.string.Cancel);
        findViewById(R.id.outgoing_call_cancel_button).setVisibility(View.VISIBLE);
        _tts.speak(promptText, new Runnable() {
            public void run() {
                listenForName();
            }
        });
    }

    /** This listens for the contact's name the user has spoken. */
    private void listenForName() {
        // A single recognition pass. Its result replaces nameCandidates and reruns searchContacts,
        // which can lead back here through the announce methods.
        _speechRec.listenForMessage(false,
                new SpeechRecognizerInterface.MessageListener() {
                    public void onMessageReceived(String text, ArrayList<String> alternatives, byte[] audioData) {
                        // When alternatives are supplied, they replace the whole list; otherwise
                        // only the single text is kept. Trailing punctuation is removed so it does
                        // not end up inside the LIKE pattern.
                        if (alternatives != null) {
                            // Remove punctuation that may be sent to us
                            nameCandidates.clear();
                            for(String s: alternatives) {
                                nameCandidates.add(speechParser.removeTrailingPunctuation(s));
                            }
                        } else {
                            // Only a single result was provided
                            nameCandidates.clear();
                            nameCandidates.add(speechParser.removeTrailingPunctuation(text));
                        }
                        // Add the first name or last name as possible additional candidates
                        String[] chunks = nameCandidates.get(0).split("\\s+");
                        if (chunks.length == 2) {
                            if (chunks[1].length() > 2) {
                                nameCandidates.add(chunks[1]);
                            }
                            if (chunks[0].length() > 2) {
                                nameCandidates.add(chunks[0]);
                            }
                        }
                        for (String s: nameCandidates) {
                            Log.v(TAG, "New Candidate: " + s);
                        }
                        // Restarts the full match cycle. searchContacts resets contact to null
                        // before it tries the new candidates.
                        searchContacts();
                    }

                    // The recognizer supplies the retry prompt; after it is spoken, listening
                    // starts again with a fresh listenForName call.
                    public void onTryAgain(String promptForTryingAgain) {
                        _tts.speak(promptForTryingAgain, new Runnable() {
                            public void run() {
                                listenForName();
                            }
                        });
                    }

                    public void onError(int errMsg, String szMsg) {
                        // Goes to the error screen, where recognition stops and only Cancel is
                        // left.
                        errorHandler(errMsg, szMsg);
                    }
                }
        );
    }

    /** This asks which type of phone number the user wants to call (cell, home, etc.) */
    private void askPhoneType() {
        // Offers the contact's phone types by voice and on up to three buttons, then dials the
        // chosen number; it is only reached when contact.phone is null and phoneNumbers holds more
        // than one type.
        Log.i(TAG, "Asking for phone number type.");

        // For matching a spoken menu option to the Integer phone type, and to the button that
        // gets pressed.
        final ArrayList<String> spokenMenuItems = new ArrayList<String>();
        // Kept parallel with spokenMenuItems: the same index gives the spoken word and its phone
        // type, which is how a recognized word is turned back into a number.
        final ArrayList<Integer> phoneTypes = new ArrayList<Integer>();

        // Eight types are offered: company main, home, main, mobile, other, work, work mobile and
        // custom. Every other type, named or not, adds nothing. Items follow the HashMap's key
        // order, and if every type is excluded both lists end up empty.
        for (int type: contact.phoneNumbers.keySet()) {
            switch(type) {
                case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                    // I think I'll omit this type.
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                    // This is another phone type I think I'll omit
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                    // Omit carphone type as well
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_company_main));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                    // Omit Fax Home as well
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                    // Omit Fax Work as well
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_home));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                    // Omit ISDN
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_main));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                    // Omit MMS
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_mobile));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_other));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                    // Omit Pager
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                    // Omit Radio
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                    // Omit Telex
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                    // Omit TTY/TDD
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_work));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_work_mobile));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                    // Omit Work Pager
                    break;
                case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                    spokenMenuItems.add(getString(R.string.spoken_phone_type_custom));
                    phoneTypes.add(ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                    break;
            }
        }

        // Now, we have all of the accepted phone types added to the lists
        updateContactPhoto(contact);
        // The top bar shows "calling" with the name only, because the number is not known until a
        // type is chosen.
        _toFromInfo.setText(getString(R.string.calling_) + " " + contact.displayName);

        // The prompt bubble is hidden and buttons 0 and 1 are shown; button 2 stays hidden unless
        // a third offered type is found below.
        findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        setButtonsVisibility(View.VISIBLE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
        _cancelButtonLabel.setText(R.string.cancel_in_quotes);

        // Set up the possible phone types, along with what each one looks like and what
        // button causes each one.
        int[] keys = { ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN,
                ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE,
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
                ContactsContract.CommonDataKinds.Phone.TYPE_OTHER
        };

        // keys, icons and labels are parallel arrays, so index i describes the same type in all
        // three. The order of keys sets the button order, so mobile always takes button 0 when it
        // is offered.
        int[] icons = { R.drawable.ic_phone_android_white_24px,
                R.drawable.ic_home_white_24dp,
                R.drawable.ic_work_white_24px,
                R.drawable.ic_phone_white_w_padding,
                R.drawable.ic_work_white_24px,
                R.drawable.ic_phone_android_white_24px,
                R.drawable.ic_phone_white_w_padding,
                R.drawable.ic_phone_white_w_padding
        };

        int[] labels = { R.string.phone_type_mobile,
                R.string.phone_type_home,
                R.string.phone_type_work,
                R.string.phone_type_main,
                R.string.phone_type_company_main,
                R.string.phone_type_work_mobile,
                R.string.phone_type_custom,
                R.string.phone_type_other
        };

        // Now, update the buttons
        int buttonNum = 0;
        // Example: home, work and mobile put mobile on button 0, home on button 1 and work on
        // button 2. A fourth offered type raises buttonNum to 3 and gets no button, but it is
        // still in the spoken list.
        for (int i=0; i<keys.length; i++) {
            if (!phoneTypes.contains(keys[i])) {
                continue;
            }
            switch (buttonNum) {
                case 0:
                    _button0Icon.setImageResource(icons[i]);
                    _button0Label.setText(labels[i]);
                    button0Phone = contact.phoneNumbers.get(keys[i]);
                    break;
                case 1:
                    _button1Icon.setImageResource(icons[i]);
                    _button1Label.setText(labels[i]);
                    button1Phone = contact.phoneNumbers.get(keys[i]);
                    break;
                case 2:
                    findViewById(R.id.outgoing_call_button_2).setVisibility(View.VISIBLE);
                    _button2Icon.setImageResource(icons[i]);
                    _button2Label.setText(labels[i]);
                    button2Phone = contact.phoneNumbers.get(keys[i]);
                    break;
            }
            buttonNum++;
        }

        // Now speak these options to the user
        String spokenText = getString(R.string.need_phone_number_type).replace("[contact]", contact.displayName).replace("[option_list]",
                speechParser.generateList(spokenMenuItems.toArray(new String[spokenMenuItems.size()]), 100));

        // Listening for a menu item with phone_num_types.txt starts only after the question is
        // spoken. The result is looked up with equals in spokenMenuItems, so it must match one of
        // those resource strings exactly.
        _tts.speak(spokenText, new Runnable() {
                public void run() {
                    _speechRec.listenForMenuItem("phone_num_types.txt", new SpeechRecognizerInterface.MenuListener() {
                        public void onError(int errMsg, String szMsg) {
                            errorHandler(errMsg, szMsg);
                        }

                        public void onMenuItemReceived(String spokenMenuItem) {
                            Log.i(TAG, "Spoken Menu Item: " + spokenMenuItem);

                            // Cancel is checked first, and the activity finishes only after the
                            // acknowledgement has been spoken.
                            if (spokenMenuItem.equals(getString(R.string.spoken_cancel))) {
                                Log.i(TAG, "User canceled message sending.");
                                _tts.speak(getString(R.string.ok_cancelled), new Runnable() {
                                    public void run() {
                                        finish();
                                    }
                                });
                                return;
                            }

                            // The same index is used in phoneTypes. A word not offered for this
                            // contact gives -1 and repeats the whole question, rebuilding both
                            // lists and the buttons.
                            int index = spokenMenuItems.indexOf(spokenMenuItem);
                            if (index == -1) {
                                _tts.speak(R.string.didnt_understand_that, new Runnable() {
                                    public void run() {
                                        askPhoneType();
                                    }
                                });
                            } else {
                                // Call the selected phone type
                                int type = phoneTypes.get(index);
                                // The spoken choice overwrites contact.phone just as a button tap
                                // does, and placeCall then dials it.
                                contact.phone = contact.phoneNumbers.get(type);
                                placeCall();
                            }
                        }
                    });
                }
            }
        );
    }

    /** Button 0 calls this phone number. This may be null if button 0 isn't enabled. */
    private String button0Phone;

    /** Button 1 calls this phone number. This may be null if button 1 isn't enabled. */
    private String button1Phone;

    /** Button 2 calls this phone number. This may be null if button 2 isn't enabled. */
    private String button2Phone;

    /** Asks the user to confirm before placing the call. */
    private void askCallConfirmation() {
        Log.i(TAG, "Asking for confirmation before calling.");
        // [contact] is replaced with the display name; for a number-only contact that is the heard
        // text, so the number itself is read back.
        String confirmationText = getString(R.string.call_confirmation).replace("[contact]", contact.displayName);
        updateContactPhoto(contact);
        // The label rule is the same as in the in-call branch of onSpeechRecognizerConnected, with
        // "calling" in place of "in call with".
        if (contact.containsPhoneNumberOnly && Util.isValid(contact.displayName)) {
            _toFromInfo.setText(getString(R.string.calling_) + " " + contact.displayName);
        } else {
            _toFromInfo.setText(getString(R.string.calling_) + " " + contact.displayName + "\n" + contact.phone);
        }
        if (isInMultiWindowMode()) {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.VISIBLE);
        }
        // Buttons 0 and 1 are hidden, and button 2 becomes the single place-call button;
        // button2Phone is set so that tapping it dials the same number as saying yes.
        setButtonsVisibility(View.GONE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.VISIBLE);
        _button2Icon.setImageResource(R.drawable.ic_phone_white_w_padding);
        _button2Label.setText(R.string.place_call);
        button2Phone = contact.phone;

        _prompt.setText(confirmationText);
        _cancelButtonLabel.setText(R.string.cancel_in_quotes);
        _tts.speak(confirmationText, new Runnable() {
            public void run() {
                // yes_no.txt selects the menu. Cancel and no both end the activity after an
                // acknowledgement, yes dials, and anything else speaks a not-understood message
                // and repeats this confirmation.
                _speechRec.listenForMenuItem("yes_no.txt", new SpeechRecognizerInterface.MenuListener() {
                    public void onError(int errMsg, String szMsg) {
                        errorHandler(errMsg, szMsg);
                    }

                    public void onMenuItemReceived(String spokenMenuItem) {
                        Log.i(TAG, "Spoken Menu Item: " + spokenMenuItem);
                        if (spokenMenuItem.equals(getString(R.string.spoken_cancel)) || spokenMenuItem.equals(getString(R.string.spoken_no))) {
                            _tts.speak(getString(R.string.ok_cancelled), new Runnable() {
                                public void run() {
                                    finish();
                                }
                            });
                        } else if (spokenMenuItem.equals(getString(R.string.spoken_yes))) {
                            placeCall();
                        } else {
                            _tts.speak(R.string.didnt_understand_that, new Runnable() {
                                public void run() {
                                    askCallConfirmation();
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /** This calls the phone number. We've already asked the user if that's what they want. */
    private void placeCall() {
        // The screen switches to the hang-up layout at once, but callPlaced is set only when the
        // runnable runs. A tap on that button before then takes the cancel path.
        findViewById(R.id.outgoing_call_prompt_wrapper).setVisibility(View.GONE);
        setButtonsVisibility(View.GONE);
        findViewById(R.id.outgoing_call_button_2).setVisibility(View.GONE);
        _cancelButtonLabel.setText(R.string.hang_up);

        Runnable placeCall = new Runnable() {
            public void run() {
                // Set up callbacks in case telephony state changes occur
                phoneStateListener = new OutgoingCallPhoneStateListener(OutgoingCallHandler.this);

                // The listener is registered before ACTION_CALL is started, so the OFFHOOK of this
                // call cannot arrive before it listens. Each call replaces the field, and the IDLE
                // handler unregisters whatever the field holds.
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
                callPlaced = true;
                // contact.phone is dialled as a tel: URI; ACTION_CALL dials without a dialer
                // confirmation and needs the CALL_PHONE permission.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact.phone)));

                // Periodically check whether we need to use the speakerphone.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... foo) {
                        AudioManager myAudioManager = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);

                        // Polls once a second for up to ten seconds. Each pass that sees
                        // MODE_IN_CALL records the milestone and turns the speakerphone on, so
                        // both can repeat until the loop ends. With Bluetooth, or a wired headset
                        // excluded by the preference, the task returns at the first in-call pass.
                        for (int i=0; i<10; i++) {
                            try {
                                Thread.sleep(1000); // we'll check periodically
                            } catch (InterruptedException e1) {
                            }
                            if (myAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
                                // A call is in progress.
                                Util.recordMilestone(OutgoingCallHandler.this, "Placed a Call", null, null, null, null);
                                if (myAudioManager.isBluetoothScoOn() ||
                                        myAudioManager.isBluetoothA2dpOn() ||
                                        (myAudioManager.isWiredHeadsetOn() &&
                                                !_prefs.getBoolean("use_speakerphone_when_wired", true))) {
                                    Log.v(TAG, "Not turning on speakerphone since a bluetooth device or " +
                                            "wired headset is in use.");
                                    return null;
                                }
                                myAudioManager.setSpeakerphoneOn(true);
                                Log.v(TAG, "Speakerphone turned on.");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void arg) {
                    }

                }.executeOnExecutor(Util.UDM_EXECUTOR, new Void[] {} );

            }
        };

        // This checks for API levels 26 and 27. On every other level, placeCall runs as the
        // completion callback of the touch-to-hang-up hint, so dialling waits until the hint has
        // been spoken.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            // On Android 8.x, place the call right away without speaking, and skip the button
            // bar once.
            SpeechRecognizerService._disableButtonBarOneTime = true;
            placeCall.run();
        } else {
            _tts.speak(R.string.touch_to_hang_up, placeCall);
        }
    }

    @Override
    public void onOrientationChanged() {
        // The superclass handles the layout change first. The references below must be refreshed
        // before setButtonsVisibility, because that method and later steps look views up in the
        // current layout.
        super.onOrientationChanged();

        // Redo the views that have changed
        _photo = (ImageView) findViewById(R.id.outgoing_call_top_bar_image);
        _toFromInfo = (TextView) findViewById(R.id.outgoing_call_top_bar_message);
        _button0Icon = (ImageView) findViewById(R.id.outgoing_call_button_0_image);
        _button0Label = (TextView) findViewById(R.id.outgoing_call_button_0_text);
        _button1Icon = (ImageView) findViewById(R.id.outgoing_call_button_1_image);
        _button1Label = (TextView) findViewById(R.id.outgoing_call_button_1_text);
        _button2Icon = (ImageView) findViewById(R.id.outgoing_call_button_2_image);
        _button2Label = (TextView) findViewById(R.id.outgoing_call_button_2_text);
        _cancelButtonLabel = (TextView) findViewById(R.id.outgoing_call_cancel_button_text);
        _prompt = (TextView) findViewById(R.id.outgoing_call_bubble_prompt);

        // Only buttons 0 and 1, or their top row, are restored from the stored value. Button 2 and
        // the prompt wrapper are not handled by this call.
        setButtonsVisibility(buttonsVisibility);
    }

    @Override
    public void onBackPressed() {
        // Back only stops speech; it does not leave this screen.
        if (_speechRec != null) {
            // The superclass is not called, so the default Back behaviour of finishing the
            // activity does not happen; Back only stops recognition and speech.
            _speechRec.cancelAll();
        }
        _tts.interrupt();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Activity is exiting.");
        super.onDestroy();
    }

}
