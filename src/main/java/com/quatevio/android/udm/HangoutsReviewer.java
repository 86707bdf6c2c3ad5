/*
 * Reads the Hangouts messages held in HangoutsMessageList aloud one at a time, starting with the
 * newest, and lets the user step backward and forward or reply. onCreate points messageIndex at
 * the last list entry, and once the speech recognizer connects advanceMessage(0) shows and
 * announces that entry; the next and previous overrides move the index by one through the same
 * method. advanceMessage copies the chosen entry into the fields, updates the screen and speaks a
 * greeting. Only after the greeting finishes does it hand the message text to readMessage, along
 * with whether earlier and later entries exist. The reply command passes the stored contact name
 * to HangoutsComposer.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/** Reads the Latest Hangouts message notifications. */
public class HangoutsReviewer extends MessageReviewer {
	private int messageIndex; // Index into HangoutsMessageList
	private String messageText, senderName, receiverName, contactName;
	private Bitmap messageIcon;
	private SpeechParser speechParser;
	private boolean firstRead; // Is this the first message we've read out loud?
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list's last entry is treated as the most recent, so reading starts there; with an
		// empty list this is -1 and advanceMessage rejects it as out of range.
		messageIndex = HangoutsMessageList.getMessageCount() - 1;
		firstRead = true;
		speechParser = SpeechParser.getSpeechParser(this);
		setUpperLeftIcon("com.google.android.talk");
		Util.recordMilestone(this, "Reviewed Hangouts Messages", null,
				null, null, null);
	}
	
	@Override
	protected void onSpeechRecognizerConnected() {
		super.onSpeechRecognizerConnected();
		advanceMessage(0);
	}
	
    /**
     * Reads the current message out loud and updates the on-screen info.
     */
    private void advanceMessage(int advanceBy) {
    	// The offset is applied first and undone below if the result falls outside 0..count-1, so
    	// a bad step leaves messageIndex where it was; e.g. with 3 messages, index 2 plus 1 gives
    	// 3, which is rejected and reset to 2.
    	messageIndex = messageIndex + advanceBy;
    	if (messageIndex >= HangoutsMessageList.getMessageCount() ||
    			messageIndex < 0) {
    		Log.w(TAG, "Illegal value of _messageNum found in readMessage(): " +
    				messageIndex);
    		messageIndex = messageIndex - advanceBy;
    	}
    	else {
    		HangoutsMessageList.MessageInfo message = HangoutsMessageList.getMessage(messageIndex);
    		senderName = message.senderName;
    		receiverName = message.receiverName;
    		messageText = message.text;
    		messageIcon = message.icon;
    		contactName = message.linkedContactName;
    		
			// Do we have a valid contact name to reply to?
    		if (HangoutsMessageList.findContact(contactName) == null) {
				Log.e(TAG, "No contact found with name: " + contactName);
				finish();
				return;
			}

    		// Set the message text
    		if (Util.isValid(messageText)) {
        		showMessage(messageText, true);
    		}
    		else {
    			showMessage("", true);
    		}
    		
    		// Create the From/To string in the on-screen info.
    		String fromToStr = getString(R.string.from_) + " " + senderName;
    		// The To line is added only when a receiver name is present, giving either a one-line
    		// or a three-line From/To block.
    		if (Util.isValid(receiverName)) {
    			fromToStr += "\n\n" + getString(R.string.to_) +
    					" " + receiverName;
    		}
    		_toFromInfo.setText(fromToStr);
    		    		
    		// Update the contact photo
    		// If there's a picture associated with the message, use
    		// that. Otherwise, fall back to the sender's contact picture.
    		if (messageIcon != null) {
    			updateContactPhoto(messageIcon);
    		}
    		else {
    			updateContactPhoto(senderName);
    		}

    		Log.i(TAG, "Reading Hangouts message #" + messageIndex +
    				"; From: " + senderName);
    		
    		// Speak the "From/To" string
    		String greeting;
    		// The template is picked first by firstRead and then by the sign of advanceBy, so the
    		// first read uses the most-recent wording even though its offset is 0, while later
    		// zero offsets use the current-message wording. Each template has a variant ending in
    		// 2 that also fills [receiver].
    		if (firstRead) {
        		if (Util.isValid(receiverName)) {
        			greeting = getString(R.string.most_recent_hangouts_message2);
        			greeting = greeting.replace("[sender]", senderName);
        			greeting = greeting.replace("[receiver]", receiverName);
        			greeting = greeting.replace("[timestamp]",
        					speechParser.getTimeOffset(message.timestamp));
        		}
        		else {
        			greeting = getString(R.string.most_recent_hangouts_message);
            		greeting = greeting.replace("[sender]", senderName);
            		greeting = greeting.replace("[timestamp]",
            				speechParser.getTimeOffset(message.timestamp));
        		}
    		}
    		else if (advanceBy < 0) {
    			if (Util.isValid(receiverName)) {
    				greeting = getString(R.string.previous_message2);
        			greeting = greeting.replace("[sender]", senderName);
        			greeting = greeting.replace("[receiver]", receiverName);
        			greeting = greeting.replace("[timestamp]",
        					speechParser.getTimeOffset(message.timestamp));
    			}
    			else {
    				greeting = getString(R.string.previous_message);
            		greeting = greeting.replace("[sender]", senderName);
            		greeting = greeting.replace("[timestamp]",
            				speechParser.getTimeOffset(message.timestamp));
    			}
    		}
    		else if (advanceBy > 0) {
    			if (Util.isValid(receiverName)) {
    				greeting = getString(R.string.next_message2);
        			greeting = greeting.replace("[sender]", senderName);
        			greeting = greeting.replace("[receiver]", receiverName);
        			greeting = greeting.replace("[timestamp]",
        					speechParser.getTimeOffset(message.timestamp));
    			}
    			else {
    				greeting = getString(R.string.next_message);
            		greeting = greeting.replace("[sender]", senderName);
            		greeting = greeting.replace("[timestamp]",
            				speechParser.getTimeOffset(message.timestamp));
    			}
    		}
    		else {
    			if (Util.isValid(receiverName)) {
        			greeting = getString(R.string.current_message2);
        			greeting = greeting.replace("[sender]", senderName);
        			greeting = greeting.replace("[receiver]", receiverName);
        			greeting = greeting.replace("[timestamp]",
        					speechParser.getTimeOffset(message.timestamp));
    			}
    			else {
    				greeting = getString(R.string.current_message);
            		greeting = greeting.replace("[sender]", senderName);
            		greeting = greeting.replace("[timestamp]",
            				speechParser.getTimeOffset(message.timestamp));
    			}
    		}
    		
			// The message body is read only in the completion callback, after the greeting has
			// been spoken; the navigation flags are computed from messageIndex as it stands at
			// that moment.
			_tts.speak(greeting,
				new Runnable() {
					public void run() {
						boolean canGoBack = (messageIndex > 0);
						boolean canSkip = (messageIndex <
								HangoutsMessageList.getMessageCount() - 1);
			    		readMessage(messageText, null, canGoBack, canSkip);
					}
				});
			// This is cleared right after the speak call rather than in the callback, so a step
			// taken before the greeting ends still gets the previous/next wording.
			firstRead = false;
    	}
    }

	@Override
	protected boolean hasNextMessage() {
		return (messageIndex < HangoutsMessageList.getMessageCount() - 1);
	}

	@Override
	protected boolean hasPreviousMessage() {
		return (messageIndex > 0);
	}

	@Override
	protected void gotoNextMessage() {
		// The guard repeats hasNextMessage, so a request at the last entry does nothing instead of
		// reaching advanceMessage's out-of-range warning.
		if (messageIndex < HangoutsMessageList.getMessageCount() - 1) {
			advanceMessage(1);
		}
	}

	@Override
	protected void gotoPreviousMessage() {
		if (messageIndex > 0) {
			advanceMessage(-1);
		}
	}

	@Override
	protected void handleReplyCommand() {
		Intent intent = new Intent(this, HangoutsComposer.class);
		intent.putExtra("contact_name", contactName);
		// Only the contact name is handed to the composer, and this reviewer closes itself once
		// the composer is started.
		startActivity(intent);
		finish();
	}
}
