package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;

/* An activity to assist in composing a WhatsApp message. The reply is sent through the
 * reply action of a stored WhatsApp notification.
 * 
 * Intent should include a contact name or list of contact names.
 */
public class WhatsAppComposer extends MessageComposer {

	private String requestedName;                // Name specified in the intent
	private ArrayList<String[]> candidateNames;  // Names that might match what user said
	private String contactName;                  // Name of contact that we are messaging
	private Bitmap icon;                         // Icon, if available
	private NotificationCompat.Action replyAction;
	private String resultKey;
	private boolean messageSent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Cleared on each creation so the guard in sendMessage lets exactly one send through for
    	// this activity.
    	messageSent = false;
    	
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
    	// A single contact_name takes priority; the candidate lists are read only when it is
    	// absent.
    	if (b.containsKey("contact_name")) {
    		requestedName = b.getString("contact_name");
    		candidateNames = null;
    	} else {
        	if (!b.containsKey("num_candidates")) {
        		Log.e(TAG, "No contact names passed in.");
        		finish();
        		return;
        	} else {
        		requestedName = null;
        		candidateNames = new ArrayList<String[]>();
        		// Each candidate is a String[] under its own key. For example, num_candidates 2
        		// reads contact_names_0 and contact_names_1.
        		for (int x=0; x < b.getInt("num_candidates"); ++x) {
        			candidateNames.add(b.getStringArray("contact_names_" + x));
        		}
        	}
    	}
    	
    	setUpperLeftIcon("com.whatsapp");
    	
	}

	@Override
	protected void onSpeechRecognizerConnected() {
		super.onSpeechRecognizerConnected();
   		
		WhatsAppMessageList.ContactInfo contact_info = null;

		// Candidate sets are tried in order and the first match wins. A one-element set is a
		// single contact; longer sets are the members of a group.
		if (requestedName == null) {
			// We have to figure out which contact name matches. We do this by trying to find
			// a contact that was listed in the notification bar.
			for (String one_candidate_set[] : candidateNames) {
				if (one_candidate_set.length == 1) {
					// This is a request for a single contact
					contact_info = WhatsAppMessageList.findContact(one_candidate_set[0]);
					if (contact_info != null) {
						break;
					}
				} else {
					// This is a request for a group conversation
					contact_info = WhatsAppMessageList.findGroupContact(one_candidate_set);
					if (contact_info != null) {
						break;
					}
				}
			}
			if (contact_info == null) {
				Log.i(TAG, "No matching contacts found. First contact: " + candidateNames.get(0)[0]);
				readBackMessage();
				return;
			}
		} else {
			// Here, we're looking for a contact with a very specific name.
			contact_info = WhatsAppMessageList.findContact(requestedName);
			if (contact_info == null) {
				// We don't have a message from a contact with that name.
				Log.i(TAG, "Contact name '" + requestedName + "' was not found.");
				readBackMessage();
				return;
			}
		}
		// When the match came through the sender of the latest message, that person's name is
		// shown and spoken instead of the stored contact name.
		if (contact_info.matchedBySecondaryContact) {
			contactName = contact_info.secondaryContactName;
		} else {
			contactName = contact_info.name;
		}
		// These come from the latest notification stored for this contact; sendMessage needs both
		// to reply.
		replyAction = contact_info.replyAction;
		resultKey = contact_info.resultKey;
		icon = contact_info.icon;
		
		String to_from_str = getString(R.string.to_) + " " + contactName;
		_toFromInfo.setText(to_from_str);
		
		if (icon != null) {
			updateContactPhoto(icon);
		} else {
			updateContactPhoto(contactName);
		}
		
		String prompt = getString(R.string.please_say_message).replace("[contact]", contactName);
		showMessage(prompt, true);
   		
		// After the TTS is done, start listening for a message.
   		_tts.speak(prompt, new Runnable() {
			@Override
			public void run() {
		   		listenForMessage();
			}
   		});
	}
	
	/* Tell the user that no contact was found matching what he said.
	 */
	private void readBackMessage() {
		String contact_names;
		if (requestedName != null) {
			contact_names = requestedName;
		} else {
			// For candidate lists, only the first set is read back, joined into one phrase by the
			// speech parser.
			contact_names = SpeechParser.getSpeechParser(this).generateList(candidateNames.get(0));
		}
		
		_toFromInfo.setText(contact_names);
		updateContactPhoto("?");
		
		String prompt = getString(R.string.missing_whatsapp_contact).replace("[contact]", contact_names);
		showMessage(prompt, true);
		
		// After the TTS is done, exit.
   		_tts.speak(prompt, new Runnable() {
			@Override
			public void run() {
				finish();
			}
   		});
	}

	@Override
	protected void sendMessage() {
   		// Add the signature, if appropriate.
   		if (_prefs.getBoolean("include_signature", true)) {
   			// Appended after a single space. The signature is included when the preference has
   			// never been set.
   			_message += " " + _prefs.getString("signature_text", getString(R.string.default_signature));
   		}
		Log.v(TAG, "Sending WhatsApp message after speech.");
		
		_tts.speak(getString(R.string.sending_message), new Runnable() {
			@Override
			public void run() {
		   		// The send happens in the TTS completion callback; this flag stops a repeated
		   		// callback from firing the reply action a second time.
		   		if (messageSent) {
		   			Log.d(TAG, "Message already sent. Not sending again.");
		   			return;
		   		}
		   		// Put the message into the notification's remote input and fire its reply action.
		   		Bundle localBundle = new Bundle();
		   		Intent localIntent = new Intent();
		   		// The text must sit under the result key the notification's RemoteInput declared,
		   		// or the receiving app will not find it.
		   		localBundle.putCharSequence(resultKey, _message);
		   		RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), localIntent, localBundle);
		   		try {
		   			Log.v(TAG,"Sending WhatsApp Message.");
		   			// The message is marked sent and the activity closed only after send returns.
		   			// If the PendingIntent no longer accepts requests, the user hears a spoken
		   			// notice instead.
		   			replyAction.actionIntent.send(WhatsAppComposer.this, 0, localIntent);
			   		messageSent = true;
		   			Util.recordMilestone(WhatsAppComposer.this, "Sent WhatsApp Message", null, null, null, null);
			   		finish();
		   		} catch (PendingIntent.CanceledException exception) {
		   			Log.e(TAG, "Got CanceledException when sending WhatsApp message.", exception);
		   			_tts.speak(getString(R.string.whatsapp_not_allowing_reply), new Runnable() {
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
