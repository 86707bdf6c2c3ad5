/*
 * Reads one stored Facebook message to the user. onCreate takes the "message_num" extra, looks up
 * that message and its linked contact in FacebookMessageList, and finishes the activity if any
 * step fails. When the speech recognizer connects, it fills in the text, the from/to line and the
 * photo, then speaks an announcement. When that speech ends, it either reads the message or asks
 * permission, depending on _readImmediately. A reply command passes the linked contact name to
 * FacebookComposer.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/** This class is called when an incoming Facebook message is received.
 * It announces the message, then reads it or asks permission to read it. The information on the
 * message is taken from the FacebookMessageList.
 */
public class FacebookReader extends MessageReceiver {
    private String linkedContactName;
    private String senderName, receiverName;
    private Bitmap icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Process the intent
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
        // Bundle.getInt returns 0 for a missing key, so without this check a missing extra would
        // quietly read message 0.
        if (!extras.containsKey("message_num")) {
            Log.e(TAG, "No message number passed in.");
            finish();
            return;
        }
        int messageNum = extras.getInt("message_num");
        FacebookMessageList.MessageInfo messageInfo = FacebookMessageList.getMessage(messageNum);
        // getMessage returns null for an index outside the stored list, for example message_num 5
        // when only 3 messages are stored.
        if (messageInfo == null) {
            Log.e(TAG, "No message with number "+messageNum);
            finish();
            return;
        }
        senderName = messageInfo.senderName;
        // An invalid receiver is stored as null, so the later Util.isValid checks see one
        // consistent empty value and drop the "to" line and the receiver wording.
        if (Util.isValid(messageInfo.receiverName)) {
            receiverName = messageInfo.receiverName;
        }
        else {
            receiverName = null;
        }
        _text = messageInfo.text;
        linkedContactName = messageInfo.linkedContactName;
        // The lookup only confirms that the contact still exists; the result is not kept, and a
        // missing contact ends the activity.
        FacebookMessageList.ContactInfo contactInfo = FacebookMessageList.findContact(linkedContactName);
        if (contactInfo == null) {
            Log.e(TAG, "No contact found with name: "+linkedContactName);
            finish();
            return;
        }
        icon = messageInfo.icon;
        setUpperLeftIcon("com.facebook.orca");

    }

    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();

        // The text is shown at once only when the message is to be read immediately; otherwise the
        // display starts blank.
        if (Util.isValid(_text) && _readImmediately) {
            showMessage(_text, true);
        }
        else {
            showMessage("", true);
        }

        String infoText = getString(R.string.from_)+" "+senderName;
        if (Util.isValid(receiverName)) {
            infoText = infoText + "\n" + getString(R.string.to_)+" "+receiverName;
        }
        _toFromInfo.setText(infoText);


        // A bitmap carried with the message takes priority; otherwise the photo is looked up by
        // the sender's name.
        if (icon != null) {
            updateContactPhoto(icon);
        }
        else {
            updateContactPhoto(senderName);
        }
        offerReadOptions();
    }

    /** This is called to announce the incoming Facebook message and offer read options to the user.
     *
     */
    private void offerReadOptions() {

        new UserInteractionSemaphore().tryAcquire();

        Util.recordMilestone(this, "Received and Read Facebook Message", null, null, null, null);

        String text;
        // Placeholders in the string resource are replaced literally, so "[sender]" becomes
        // senderName and "[receiver]" becomes receiverName.
        if (Util.isValid(receiverName)) {
            text = getString(R.string.new_fb_message_from_to).replace("[sender]", senderName)
                    .replace("[receiver]", receiverName);
        }
        else {
            text = getString(R.string.new_fb_message_from).replace("[sender]", senderName);
        }
        showMessage(text, true);
        // The Runnable runs after the announcement finishes speaking, so reading or asking for
        // permission never overlaps it.
        _tts.speak(text, new Runnable() {
            @Override
            public void run() {
                if (_readImmediately) {
                    readMessage();
                }
                else {
                    askPermissionToRead();
                }
            }
        });
    }

    @Override
    protected void handleReplyCommand() {
        // linkedContactName is the lower-case key under which FacebookMessageList stores the
        // contact.
        Intent intent = new Intent(this, FacebookComposer.class);
        intent.putExtra("contact_name", linkedContactName);
        startActivity(intent);
        finish();
    }
}
