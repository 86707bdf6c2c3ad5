package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;

/**
 * This class governs Hangouts message replies. It asks the user to dictate a message
 * and sends it through the reply action of the contact's notification.
 */
public class HangoutsComposer extends MessageComposer {

    private Bitmap contactIcon;  // icon for the contact, if available
    private String contactName;  // Actual contact name
    private String requestedContactName;  // The name requested by the user
    private ArrayList<String[]> candidateContactNames;  // contact names requested by user
    private NotificationCompat.Action replyAction;
    private String resultKey;
    private boolean messageSent;  // has the message been sent?

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This makes sure the message is not sent twice.
        messageSent = false;

        // This processes intent extras
        Intent i = getIntent();
        if (i == null) {
            Log.e(TAG, "No intent passed in.");
            finish();
            return;
        }
        Bundle b = i.getExtras();
        if (b == null) {
            Log.e(TAG, "No extras passed in.");
            finish();
            return;
        }
        if ( b.containsKey("contact_name")) {
            requestedContactName = b.getString("contact_name");
            candidateContactNames = null;
        } else if ( b.containsKey("num_candidates")) {
            requestedContactName = null;
            candidateContactNames = new ArrayList<>();
            for ( int j=0; j<b.getInt("num_candidates"); j++ ) {
                candidateContactNames.add(b.getStringArray("contact_names_" + j));
            }
        } else {
            Log.e(TAG, "No contact names passed in.");
            finish();
            return;
        }

        // Show the Hangouts icon
        setUpperLeftIcon("com.google.android.talk");
    }

    /**
     * Find the contact name and start parsing.
     */
    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();

        HangoutsMessageList.ContactInfo c = null;

        if ( requestedContactName == null ) {
            // Try to find the first matching contact name
            for ( String[] these : candidateContactNames ) {
                if ( these.length == 1 ) {
                    c = HangoutsMessageList.findContact(these[0]);
                    if ( c != null ) {
                        break;
                    }
                } else {
                    c = HangoutsMessageList.findGroupContact(these);
                    if ( c != null ) {
                        break;
                    }
                }
            }

            if ( c == null ) {
                Log.i(TAG, "No matching contacts found. First contact: " +
                        candidateContactNames.get(0)[0]);
                readBackMessage();
                return;
            }
        } else {
            c = HangoutsMessageList.findContact(requestedContactName);
            if ( c == null ) {
                Log.i(TAG, "Contact name '" + requestedContactName + "' was not found.");
                readBackMessage();
                return;
            }
        }

        contactName = c.name;
        replyAction = c.replyAction;
        resultKey = c.resultKey;
        contactIcon = c.icon;
        String guiMsg = getString(R.string.to_) + " " + contactName;
        _toFromInfo.setText(guiMsg);
        if ( contactIcon != null ) {
            updateContactPhoto(contactIcon);
        } else {
            updateContactPhoto(contactName);  // Show the contact's initials
        }
        String firstMsg = getString(R.string.please_say_message).replace("[contact]", contactName);

        showMessage(firstMsg, true);

        // I pass in a Runnable that begins listening for the speech once the initial
        // message is read back to the user.
        _tts.speak(firstMsg, new Runnable() {
            @Override
            public void run() {
                listenForMessage();
            }
        });
    }

    /**
     * Tells the user that the requested contact could not be found, then finishes.
     */
    private void readBackMessage() {
        String p;
        if ( requestedContactName != null ) {
            p = requestedContactName;
        } else {
            p = SpeechParser.getSpeechParser(this).generateList(candidateContactNames.get(0));
        }
        _toFromInfo.setText(p);
        updateContactPhoto("?");

        String s = getString(R.string.missing_hangouts_contact).replace("[contact]", p);
        showMessage(s, true);

        _tts.speak(s, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Sends the message. A runnable is given to the TTS engine to send the notice that
     * we are sending the message. When this runnable is executed, it sends the message.
     */
    @Override
    protected void sendMessage() {
        if ( _prefs.getBoolean("include_signature", true) ) {
            _message += " " + _prefs.getString("signature_text", getString(R.string.default_signature));
        }

        Log.v(TAG, "Sending Hangouts message after speech.");
        _tts.speak(getString(R.string.sending_message), new Runnable() {
            @Override
            public void run() {
                if ( messageSent ) {
                    Log.d(TAG, "Message already sent. Not sending again.");
                    return; // prevents double sending of messages.
                }

                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                bundle.putCharSequence(resultKey, _message);
                RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), intent, bundle);
                try {
                    Log.v(TAG, "Sending Hangouts Message.");
                    replyAction.actionIntent.send(HangoutsComposer.this, 0, intent);
                    messageSent = true;
                    Util.recordMilestone(HangoutsComposer.this,"Sent Hangouts Message", null, null, null, null);
                    finish();

                } catch (PendingIntent.CanceledException e) {
                    Log.e(TAG, "Got CanceledException when sending Hangouts message.", e);
                    _tts.speak(getString(R.string.hangouts_not_allowing_reply), new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            }
        });
    }
}
