/*
 * Lets the user step through stored WhatsApp messages by voice, newest first, and reply to the one
 * on screen. The position is kept in messageIndex, an index into WhatsAppMessageList, and every
 * move goes through readMessageAtOffset. readMessageAtOffset shifts the index, loads that
 * message's fields into this activity, shows them, speaks a heading and then reads the text. The
 * next, previous and reply hooks from MessageReviewer read the same index, so they always act on
 * the message last loaded.
 */
package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/* An activity to review multiple WhatsApp messages. 
 */
public class WhatsAppReviewer extends MessageReviewer {
	
	private String senderName;                // The name of a single person who sent the message, or the group chat member's name
	private String receiverName;              // Group chat.  This is non-null in the event of a group chat.
	private String text;                      // Text of the message we're reading
	private Bitmap icon;                      
	private String linkedContactName;         // The name of the contact
	
	/**
	 * Ranges from 0 to getMessageCount() - 1 once a message has been loaded; it is -1 when the
	 * list is empty.
	 */
	private int messageIndex;                 // Number of message we're reading
	/**
	 * Stays true until the first message is loaded, so only that first heading uses the
	 * most-recent wording.
	 */
	private boolean isMostRecent;             // True if this is the most recent message
	private SpeechParser speechParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Start at the most recent message.
    	messageIndex = WhatsAppMessageList.getMessageCount() - 1;
    	isMostRecent = true;
    	speechParser = SpeechParser.getSpeechParser(this);
    	setUpperLeftIcon("com.whatsapp");
    	
    	Util.recordMilestone(this, "Reviewed WhatsApp Messages", null, null, null, null);
   	}

	@Override
	protected void onSpeechRecognizerConnected() {
		super.onSpeechRecognizerConnected();
		
		// Start by reading the most recently received message.
		readMessageAtOffset(0);
   	}
	
	/**
	 * Offset is 0 for the first read, +1 for the next message and -1 for the previous one. Its
	 * sign also picks the wording of the spoken heading.
	 */
	private void readMessageAtOffset(int offset) {
		
		messageIndex += offset;
		if (messageIndex >= WhatsAppMessageList.getMessageCount() || messageIndex < 0) {
			Log.w(TAG, "Illegal value of _messageNum found in readMessage(): " + messageIndex);
			// Undoes the shift so the index still points at the message being shown. For example,
			// index 4 with 5 messages and offset +1 gives 5, which is rolled back to 4. With an
			// empty list, offset 0 leaves -1, nothing is shown, and isMostRecent stays true.
			messageIndex -= offset;
			return;
		}
		
		WhatsAppMessageList.MessageInfo minfo = WhatsAppMessageList.getMessage(messageIndex);
		senderName = minfo.senderName;
		receiverName = minfo.receiverName;
		text = minfo.text;
		icon = minfo.icon;
		linkedContactName = minfo.linkedContactName;
		
		// Make sure the contact exists. 
		WhatsAppMessageList.ContactInfo cinfo = WhatsAppMessageList.findContact(linkedContactName);
		if (cinfo == null) {
			Log.e(TAG, "No contact found with name: " + linkedContactName);
			finish();
			return;
		}

    	if (Util.isValid(text)) {
    		showMessage(text, true);
    	} else {
    		showMessage("", true);
    	}
    	
    	String to_from_string = getString(R.string.from_) + " " + senderName;
		// receiverName is copied unfiltered from the message, so each use checks it with
		// Util.isValid before treating it as a group name.
		if (Util.isValid(receiverName)) {
			to_from_string += "\n" + getString(R.string.to_) + " " + receiverName;
		}
    	_toFromInfo.setText(to_from_string);
    	
    	if (icon != null) {
   			updateContactPhoto(icon);
   		} else {
   			updateContactPhoto(senderName);
   		}
		
    	Log.i(TAG, "Reading WhatsApp message #" + messageIndex + "; From: " + senderName);
    	String prompt;
    	// Picks one of eight templates from three choices: first read or not, direction of the
    	// move (back, forward or none), and group or single sender. Group templates also fill in
    	// [receiver].
    	if (isMostRecent) {
    		if (Util.isValid(receiverName)) {
    			prompt = getString(R.string.most_recent_whatsapp_message2);
    			prompt = prompt.replace("[sender]", senderName);
    			prompt = prompt.replace("[receiver]", receiverName);
    			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
    		} else {
    			prompt = getString(R.string.most_recent_whatsapp_message);
    			prompt = prompt.replace("[sender]", senderName);
    			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
    		}
    	} else {
    		if (offset < 0) {
        		if (Util.isValid(receiverName)) {
        			prompt = getString(R.string.previous_message2);
        			prompt = prompt.replace("[sender]", senderName);
        			prompt = prompt.replace("[receiver]", receiverName);
        			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
        		} else {
        			prompt = getString(R.string.previous_message);
        			prompt = prompt.replace("[sender]", senderName);
        			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
        		}
        	} else if (offset > 0) {
        		if (Util.isValid(receiverName)) {
        			prompt = getString(R.string.next_message2);
        			prompt = prompt.replace("[sender]", senderName);
        			prompt = prompt.replace("[receiver]", receiverName);
        			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
        		} else {
        			prompt = getString(R.string.next_message);
        			prompt = prompt.replace("[sender]", senderName);
        			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
        		}
        	} else {
        		if (Util.isValid(receiverName)) {
        			prompt = getString(R.string.current_message2);
        			prompt = prompt.replace("[sender]", senderName);
        			prompt = prompt.replace("[receiver]", receiverName);
        			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
        		} else {
        			prompt = getString(R.string.current_message);
        			prompt = prompt.replace("[sender]", senderName);
        			prompt = prompt.replace("[timestamp]", speechParser.getTimeOffset(minfo.timestamp));
        		}
    		}
    	}
   		_tts.speak(prompt, new Runnable() {
			@Override
			public void run() {
		   		// The TTS is done, so read the message.
		   		boolean show_prev_button = (messageIndex > 0);
		   		boolean show_next_button = (messageIndex < (WhatsAppMessageList.getMessageCount() - 1));
		    	readMessage(text, null, show_prev_button, show_next_button);
			}
   		});
   		
   		// Runs as soon as speech is queued, before the callback fires, so later moves use the
   		// previous, next or current wording.
   		isMostRecent = false;
	}
	
	@Override
	protected boolean hasNextMessage() {
		return (messageIndex < (WhatsAppMessageList.getMessageCount() - 1));
	}

	@Override
	protected boolean hasPreviousMessage() {
		return (messageIndex > 0);
	}

	@Override
	protected void gotoNextMessage() {
		// This guard and the one in gotoPreviousMessage keep normal navigation inside the list, so
		// the rollback in readMessageAtOffset is only a fallback.
		if (messageIndex < (WhatsAppMessageList.getMessageCount() - 1)) {
			readMessageAtOffset(1);
		}
	}

	@Override
	protected void gotoPreviousMessage() {
		if (messageIndex > 0) {
			readMessageAtOffset(-1);
		}
	}
	
	@Override
	protected void handleReplyCommand() {
		// Launch the WhatsAppComposer Activity.
		Intent i = new Intent(this, WhatsAppComposer.class);
		// Sends the stored contact key, which WhatsAppComposer looks up with findContact to get
		// the reply action.
		i.putExtra("contact_name", linkedContactName);
		startActivity(i);
		finish();
	}

}
