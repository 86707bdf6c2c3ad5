package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * This class governs Hangouts message reading. It announces the message and then either
 * reads it right away or asks the user whether to read it.
 */
public class HangoutsReader extends MessageReceiver {
    private String linkedContactName;
    private Bitmap contactIcon;

    private String senderName;  // actual name of the sender or group
    private String receiverName;  // actual name of the receiver or group

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
        if ( ! b.containsKey("message_num")) {
            Log.e(TAG, "No message number passed in.");
            finish();
            return;
        }
        HangoutsMessageList.MessageInfo m = HangoutsMessageList.getMessage(b.getInt("message_num"));
        if ( m == null ) {
            Log.e(TAG, "No message with number " + b.getInt("message_num"));
            finish();
            return;
        }
        senderName = m.senderName;
        if ( Util.isValid(m.receiverName) ) {
            receiverName = m.receiverName;
        } else {
            receiverName = null;
        }
        _text = m.text;
        linkedContactName = m.linkedContactName;
        HangoutsMessageList.ContactInfo c = HangoutsMessageList.findContact(linkedContactName);
        if ( c == null ) {
            Log.e(TAG, "No contact found with name: " + linkedContactName);
            finish();
            return;
        }
        contactIcon = m.icon;

        // Show the Hangouts icon
        setUpperLeftIcon("com.google.android.talk");
    }

    /**
     * Shows the message details and then offers the read options.
     */
    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();

        if ( Util.isValid(_text) && _readImmediately ) {
            showMessage(_text, true);
        } else {
            showMessage("", true);
        }
        String p = getString(R.string.from_) + " " + senderName;
        if ( Util.isValid(receiverName)) {
            p += "\n" + getString(R.string.to_) + " " + receiverName;
        }
        _toFromInfo.setText(p);
        if ( contactIcon != null ) {
            updateContactPhoto(contactIcon);
        } else {
            updateContactPhoto(senderName);
        }

        offerReadOptions();
    }

    /**
     * Offers options for reading the message, whether it be right away or asking permission.
     */
    private void offerReadOptions() {
        // Take the user out of listening mode
        UserInteractionSemaphore semaphore = new UserInteractionSemaphore();
        semaphore.tryAcquire();

        Util.recordMilestone(this, "Received and Read Hangouts Message", null, null, null, null);

        String s;
        if ( Util.isValid(receiverName)) {
            s = getString(R.string.new_hangouts_message_from_to).replace("[sender]", senderName).replace("[receiver]", receiverName);
        } else {
            s = getString(R.string.new_hangouts_message_from).replace("[sender]", senderName);
        }

        showMessage(s, true);
        _tts.speak(s, new Runnable() {
            @Override
            public void run() {
                if ( _readImmediately ) {
                    readMessage();
                } else {
                    askPermissionToRead();
                }
            }
        });
    }

    /**
     * Opens the reply screen for this message's contact.
     */
    @Override
    protected void handleReplyCommand() {
        // Send the linked contact name rather than a list of candidate names.
        Intent i = new Intent(this, HangoutsComposer.class);
        i.putExtra("contact_name", linkedContactName);
        startActivity(i);
        finish();
    }
}
