package com.quatevio.android.udm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/* An activity to read a WhatsApp message referenced by the specified number. We also
 * need to know the contact name and associated icon. We keep track of
 * all of this data in the WhatsAppMessageList.
 */
public class WhatsAppReader extends MessageReceiver {

	private String senderName;      // The name of a single person who sent the message, or the group chat member's name
	private String receiverName;    // Group chat.  This is non-null in the event of a group chat.
	private Bitmap icon;
	private String linkedContactName;  // The name of the contact
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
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
    	// message_num is the index returned by WhatsAppMessageList.storeIncomingMessage.
    	if (!b.containsKey("message_num")) {
    		Log.e(TAG, "No message number passed in.");
    		finish();
    		return;
    	}
    	WhatsAppMessageList.MessageInfo minfo = WhatsAppMessageList.getMessage(b.getInt("message_num"));
    	if (minfo == null) {
    		Log.e(TAG, "No message with number " + b.getInt("message_num"));
    		finish();
    		return;
    	}
    	senderName = minfo.senderName;
    	// An invalid group name is stored as null, so later checks treat the message as
    	// one-to-one.
    	if (Util.isValid(minfo.receiverName)) {
    		receiverName = minfo.receiverName;
    	} else {
    		receiverName = null;
    	}
    	_text = minfo.text;
		linkedContactName = minfo.linkedContactName;
		
		// Make sure the contact exists. 
		WhatsAppMessageList.ContactInfo cinfo = WhatsAppMessageList.findContact(linkedContactName);
		if (cinfo == null) {
			Log.e(TAG, "No contact found with name: " + linkedContactName);
			finish();
			return;
		}
		icon = minfo.icon;
    	
    	setUpperLeftIcon("com.whatsapp");

	}

	@Override
	protected void onSpeechRecognizerConnected() {
		super.onSpeechRecognizerConnected();

   		// The text is shown at once only when reading immediately; otherwise the display stays
   		// blank until the user agrees to hear it.
   		if (Util.isValid(_text) && _readImmediately) {
   			showMessage(_text, true);
   		} else {
   			showMessage("", true);
   		}
		
		String to_from_string = getString(R.string.from_) + " " + senderName;
		if (Util.isValid(receiverName)) {
			to_from_string += "\n\n" + getString(R.string.to_) + " " + receiverName;
		}
		_toFromInfo.setText(to_from_string);
		
		if (icon != null) {
			updateContactPhoto(icon);
		} else {
			updateContactPhoto(senderName);
		}
		
		offerReadOptions();
	}
	
	/* Announce the new message, then read it or ask the user whether to read it.
	 */
	private void offerReadOptions() {
		
		// Activate the semaphore (without locking) to prevent a prompt
		// for unlocking when the dialog is active.
		UserInteractionSemaphore sema = new UserInteractionSemaphore();
		sema.tryAcquire();
		
    	Util.recordMilestone(this, "Received and Read WhatsApp Message", null, null, null, null);

    	String prompt;
		if (Util.isValid(receiverName)) {
    		prompt = getString(R.string.new_whatsapp_message_from_to);
    		prompt = prompt.replace("[sender]", senderName);
    		prompt = prompt.replace("[receiver]", receiverName);
    	} else {
    		prompt = getString(R.string.new_whatsapp_message_from);
    		prompt = prompt.replace("[sender]", senderName);
    	}
		showMessage(prompt, true);

		// After the TTS is done, ask permission to read or read the message
		// immediately, depending on the settings.
   		_tts.speak(prompt, new Runnable() {
			@Override
			public void run() {
		   		if (_readImmediately) {
		   			readMessage();
		   		} else {
		   			askPermissionToRead();
		   		}
			}
   		});
	}
	
	@Override
	protected void handleReplyCommand() {
		// Launch the WhatsAppComposer Activity.
		Intent i = new Intent(this, WhatsAppComposer.class);
		// Passes the contact key rather than the sender, so replies to a group message go to the
		// group.
		i.putExtra("contact_name", linkedContactName);
		startActivity(i);
		finish();
	}
	
}
