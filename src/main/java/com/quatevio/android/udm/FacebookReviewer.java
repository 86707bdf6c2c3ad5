/*
 * Steps through the stored Facebook messages, starting with the most recent one. onCreate points
 * messageIndex at the last stored message, and once the speech recognizer connects,
 * readMessageAt(0) shows and speaks it. The next and previous commands move the index by one step
 * and read again. Each read updates the display, speaks a prompt chosen by whether this is the
 * first read and by the direction of the step, and then passes the text to readMessage along with
 * flags saying whether neighbouring messages exist. A reply opens FacebookComposer for the current
 * message's contact.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/** This class is called when the user wishes to review the stored Facebook messages.
 * The information on the messages comes from FacebookMessageList.
 *
 */
public class FacebookReviewer extends MessageReviewer {
    /**
     * Index into FacebookMessageList of the message being shown; it is -1 if the list was empty
     * when the activity was created.
     */
    private int messageIndex;
    private String senderName;
    private String receiverName;
    private String text;
    private String linkedContactName;
    private boolean isFirstRead;
    private SpeechParser speechParser;
    private Bitmap icon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With 3 stored messages this is 2; with none it is -1, and the first readMessageAt(0)
        // then fails its range check and reads nothing.
        messageIndex = FacebookMessageList.getMessageCount()-1; // Most recent message.
        isFirstRead = true;
        speechParser = SpeechParser.getSpeechParser(this);
        setUpperLeftIcon("com.facebook.orca");
        Util.recordMilestone(this, "Reviewed Facebook Messages", null, null, null, null);
    }

    @Override
    protected void onSpeechRecognizerConnected() {
        super.onSpeechRecognizerConnected();
        readMessageAt(0);
    }

    /** Call this to read the message a certain distance from the message being read.
     *
     * @param delta This must be -1, 0, or 1.
     */
    private void readMessageAt(int delta) {
        // The step is applied first and undone if out of range, so the index keeps its last valid
        // value; for example, at index 0 with delta -1 it becomes -1, is rejected, and returns to
        // 0.
        messageIndex += delta;
        if (messageIndex >= FacebookMessageList.getMessageCount() || messageIndex < 0) {
            Log.w(TAG, "Illegal value of _messageNum found in readMessage(): "+messageIndex);
            messageIndex -= delta;
            return;
        }

        FacebookMessageList.MessageInfo info = FacebookMessageList.getMessage(messageIndex);
        senderName = info.senderName;
        receiverName = info.receiverName;
        text = info.text;
        icon = info.icon;
        linkedContactName = info.linkedContactName;
        // Only confirms that the linked contact exists; if it is missing, the activity ends.
        FacebookMessageList.ContactInfo contactInfo = FacebookMessageList.findContact(linkedContactName);
        if (contactInfo == null) {
            Log.e(TAG, "No contact found with name: "+linkedContactName);
            finish();
            return;
        }
        if (Util.isValid(text)) {
            showMessage(text, true);
        }
        else {
            showMessage("", true);
        }
        String infoText = getString(R.string.from_)+" "+senderName;
        if (Util.isValid(receiverName)) {
            infoText = infoText + "\n" + getString(R.string.to_)+" "+receiverName;
        }
        _toFromInfo.setText(infoText);
        if (icon != null) {
            updateContactPhoto(icon);
        }
        else {
            updateContactPhoto(senderName);
        }

        Log.i(TAG, "Reading Facebook message #"+messageIndex+"; From: "+senderName);

        // The first read always uses the most-recent wording, whatever the delta. Later reads use
        // the previous wording for a negative delta, the next wording for a positive one, and the
        // current wording for zero. Each "2" variant also names the receiver.
        String promptText;
        if (isFirstRead) {
            if (Util.isValid(receiverName)) {
                promptText = getString(R.string.most_recent_fb_message2)
                        .replace("[sender]", senderName)
                        .replace("[receiver]", receiverName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
            else {
                promptText = getString(R.string.most_recent_fb_message)
                        .replace("[sender]", senderName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
        }
        else if (delta < 0) {
            if (Util.isValid(receiverName)) {
                promptText = getString(R.string.previous_message2)
                        .replace("[sender]", senderName)
                        .replace("[receiver]", receiverName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
            else {
                promptText = getString(R.string.previous_message)
                        .replace("[sender]", senderName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
        }
        else if (delta > 0) {
            if (Util.isValid(receiverName)) {
                promptText = getString(R.string.next_message2)
                        .replace("[sender]", senderName)
                        .replace("[receiver]", receiverName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
            else {
                promptText = getString(R.string.next_message)
                        .replace("[sender]", senderName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
        }
        else {
            if (Util.isValid(receiverName)) {
                promptText = getString(R.string.current_message2)
                        .replace("[sender]", senderName)
                        .replace("[receiver]", receiverName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
            else {
                promptText = getString(R.string.current_message)
                        .replace("[sender]", senderName)
                        .replace("[timestamp]", speechParser.getTimeOffset(info.timestamp));
            }
        }
        // The neighbour flags are computed from messageIndex when the prompt finishes speaking,
        // not when it is queued.
        _tts.speak(promptText, new Runnable() {
            @Override
            public void run() {
                boolean hasPrevious = false;
                if (messageIndex > 0) {
                    hasPrevious = true;
                }
                boolean hasNext = false;
                if (messageIndex < FacebookMessageList.getMessageCount()-1) {
                    hasNext = true;
                }
                readMessage(text, null, hasPrevious, hasNext);
            }
        });

        // Cleared only after a successful read has been set up, so a rejected step leaves the
        // first-read wording for the next read.
        isFirstRead = false;
    }


    /**
     * True when there is a later message; for example, with 3 messages, index 1 has a next message
     * and index 2 does not.
     */
    @Override
    protected boolean hasNextMessage() {
        if (messageIndex < FacebookMessageList.getMessageCount()-1) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    protected boolean hasPreviousMessage() {
        if (messageIndex > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The guard matches hasNextMessage, so readMessageAt is called only with an index step that
     * stays in range.
     */
    @Override
    protected void gotoNextMessage() {
        if (messageIndex < FacebookMessageList.getMessageCount()-1) {
            readMessageAt(1);
        }
    }

    @Override
    protected void gotoPreviousMessage() {
        if (messageIndex > 0) {
            readMessageAt(-1);
        }
    }

    /**
     * Passes the lower-case contact key of the message currently shown.
     */
    @Override
    protected void handleReplyCommand() {
        Intent intent = new Intent(this, FacebookComposer.class);
        intent.putExtra("contact_name", linkedContactName);
        startActivity(intent);
        finish();
    }
}
