/*
 * Reads one received Twitter direct message aloud. onCreate takes the message_num extra, fetches
 * that message from TwitterMessageList and copies its sender, receiver, text, linked contact and
 * icon, closing the activity when any required piece is missing. Once the speech recognizer
 * connects, it shows the body, header and photo, then speaks an announcement. After the
 * announcement it either reads the message or asks permission to read it. A reply command hands
 * the linked contact name to TwitterDirectMsgReplyComposer2 and closes this reader.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * This class reads a Twitter message to the user.
 */
public class TwitterDirectMsgReader extends MessageReceiver {

    private String senderName;
    /**
     * Null when the message has no valid receiver name; a non-null value switches both the header
     * and the spoken announcement to their from/to forms.
     */
    private String receiverName;
    /**
     * Name of the contact in TwitterMessageList that this message belongs to; it is checked in
     * onCreate and passed on when replying.
     */
    private String linkedContactName;
    /**
     * Picture taken from the message; when it is null, the contact photo is looked up by sender
     * name instead.
     */
    private Bitmap icon;

    /**
     * This method is called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) {
            Log.e(TAG, "No intent passed in.");
            finish();
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "No extras passed in.");
            finish();
            return;
        }
        // The key is required because getInt returns 0 for a missing key, which would silently
        // select message 0.
        if (!extras.containsKey("message_num")) {
            Log.e(TAG, "No message number passed in.");
            finish();
            return;
        }

        int messageNum = extras.getInt("message_num");
        TwitterMessageList.MessageInfo message = TwitterMessageList.getMessage(messageNum);
        if (message == null) {
            Log.e(TAG, "No message with number " + messageNum);
            finish();
            return;
        }

        senderName = message.senderName;
        if (Util.isValid(message.receiverName)) {
            receiverName = message.receiverName;
        } else {
            receiverName = null;
        }
        _text = message.text;
        this.linkedContactName = message.linkedContactName;
        // A message whose linked contact can't be found ends the activity here, so the reply
        // composer started later always gets a name that resolved when the message was opened.
        if (TwitterMessageList.findContact(this.linkedContactName) == null) {
            Log.e(TAG, "No contact found with name: " + this.linkedContactName);
            finish();
            return;
        }
        this.icon = message.icon;

        // Need to set-up the layout:
        ((ImageView)findViewById(R.id.text_message_top_bar_icon)).setImageResource(R.drawable.twitter_logo);
        ((TextView)findViewById(R.id.text_message_top_bar_icon_text)).setText(R.string.twitter);
    }

    /**
     * This method is called when connected to the speech recognizer.
     */
    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();

        // Show the message text:
        if (Util.isValid(_text) && _readImmediately) {
            showMessage(_text, true);
        } else {
            showMessage("", true);
        }

        // Show who the message is from/to.
        String fromText = getString(R.string.from_) + " " + senderName;
        if (Util.isValid(receiverName)) {
            fromText += "\n" + getString(R.string.to_group) + " " + receiverName;
        }
        _toFromInfo.setText(fromText);

        // Show the photo:
        if (icon != null) {
            updateContactPhoto(icon);
        } else {
            updateContactPhoto(senderName);
        }
        offerReadOptions();
    }

    /**
     * This method reads the message to the user (if requested) and offers other options.
     */
    private void offerReadOptions() {
        new UserInteractionSemaphore().tryAcquire();
        Util.recordMilestone(this, "Received and Read Twitter Direct Message", null, null, null, null);
        String toRead;
        // Example: sender "Ann" and receiver "Team" fill [sender] and [receiver] in the from/to
        // string; with no receiver, only [sender] is filled in the shorter string.
        if (Util.isValid(receiverName)) {
            toRead = getString(R.string.new_twitter_message_from_to).replace("[sender]", senderName).replace("[receiver]", receiverName);
        } else {
            toRead = getString(R.string.new_twitter_message_from).replace("[sender]", senderName);
        }
        showMessage(toRead, true);
        // Reading or asking for permission starts only after the announcement has finished
        // speaking, so the two utterances don't overlap.
        _tts.speak(toRead, new Runnable() {
            public void run() {
                if (_readImmediately) {
                    readMessage();
                } else {
                    askPermissionToRead();
                }
            }
        });
    }

    /**
     * This method starts up the process for replying to the message.
     */
    @Override
    protected void handleReplyCommand() {
        // Only the linked contact name is passed; the reply composer loads the reply action,
        // result key and icon from TwitterMessageList by that name.
        Intent intent = new Intent(this, TwitterDirectMsgReplyComposer2.class);
        intent.putExtra("contact_name", this.linkedContactName);
        startActivity(intent);
        finish();
    }
}
