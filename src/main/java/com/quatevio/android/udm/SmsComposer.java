package com.quatevio.android.udm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;

import androidx.annotation.CallSuper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

// These are common parts of the SMS/MMS Composer.

abstract public class SmsComposer extends MessageComposer {
	
	// This is the class used to send MMS messages
	private MmsSender mmsSender;
	
	// The queue of phone numbers that are still pending to receive the text message.
	private LinkedList<String> pendingPhones;
	
	// Counter for number of attempts to send the message.
	private int attemptCount;
	
	// This is to keep the request codes used for pending intents unique.
	private static int requestCodeBase = 0;
	
	/**
	 * At most one timer runs; it is stopped when a send result arrives and before each new send.
	 */
	private GuardTimer guardTimer;
	
	private ArrayList<ContactInfo> contacts;
	
	private BroadcastReceiver sentReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mmsSender = new MmsSender(this);
		
		pendingPhones = null;
		
		_wantRawAudio = _prefs.getBoolean("include_audio_file", true);
		
		sentReceiver = null;
		
		// We increment by 10 in case the sender will need to increment the request codes for more
		// than one intent.
		requestCodeBase += 10;
	}
	
	@Override
	@CallSuper
	// This method will start the text-to-speech process. It is called once the speech recognizer
	// is connected upon entering this activity. It should be over-ridden in the subclass to handle
	// prompting the user for the recipient based on the passed-in intent (which will depend on
	// whether the activity was started on an incoming or outgoing call).
	protected void onSpeechRecognizerConnected() {
		super.onSpeechRecognizerConnected();
	}
	
	protected void prepareForMessageDictation(ArrayList <ContactInfo>new_contacts) {
		contacts = new_contacts;
		// new_contacts must hold at least one contact.
		updateContactPhoto(contacts.get(0));
		String to_from = getString(R.string.to_)+" ";
		if (contacts.size()==1) {
			ContactInfo contact = contacts.get(0);
			// With one recipient, the number is shown only when it differs from the displayed
			// name.
			if (contact.containsPhoneNumberOnly &&
					Util.isValid(contact.displayName)) {
				to_from += contacts.get(0).displayName;
			} else if (Util.isValid(contact.displayName) && contact.displayName.equals(contact.phone)) {
				to_from += contacts.get(0).displayName;
			} else {
				to_from += contacts.get(0).displayName+"\n"+contacts.get(0).phone;
			}
		} else {
			for (int i=0; i<contacts.size(); i++) {
				if (i>0) {
					to_from += ", ";
				}
				to_from += contacts.get(i).displayName;
			}
		}
		if (_wantRawAudio) {
			to_from += "\n"+getString(R.string.including_audio_recording);
		}
		_toFromInfo.setText(to_from);
		
		SpeechParser parser = SpeechParser.getSpeechParser(this);
		String contact_names[] = new String[contacts.size()];
		for (int i=0; i<contacts.size(); i++) {
			contact_names[i] = contacts.get(i).displayName;
		}
		String prompt = parser.generateList(contact_names);
		prompt = getString(R.string.please_say_message).replace("[contact]", prompt);

		showMessage(prompt, true);
		_tts.speak(prompt, new Runnable() {
			public void run() {
				// Begin listening to the message's dictation
				listenForMessage();
			}
		});
	}
	
	@Override
	protected void sendMessage() {
		showBasicProgressDialog(getString(R.string.sending_message));
		_tts.speak(getString(R.string.sending_message), new Runnable() {
			public void run() {
				// Audio or several recipients force MMS; a single recipient with no audio goes out
				// as SMS.
				if (_wantRawAudio && _rawAudio != null && _rawAudio.size() > 0) {
					// If there is a raw audio record, then we will send via MMS regardless
					readBackMessage();
				} else if (contacts.size() > 1) {
					// If there are multiple recipients, then we need to use MMS
					readBackMessage();
				} else {
					// Otherwise, we'll send a text message
					attemptCount = 0;
					listenForMenu();
				}
			}
		});
	}
	
	private void readBackMessage() {
		// With no APN, API 20 and lower fall back to SMS; newer versions try MMS anyway.
		if (!mmsSender.apnAvailable() && Build.VERSION.SDK_INT <= 20) {
			// There are no apn's for use with MMS.  Just go for it.
			Log.d(TAG, "An APN is not available. Attempting to send message using standard SMS.");
			attemptCount = 0;
			listenForMenu();
			return;
		}
		
		if (!mmsSender.apnAvailable()) {
			Log.d(TAG, "Attempting to send MMS with no available APNs.");
		}

		boolean with_audio = false;
		
		// The signature is added here for MMS. listenForMenu checks for it, so an SMS fallback
		// after an MMS failure does not add it twice.
		if (_prefs.getBoolean("include_signature", true)) {
			_message += " "+
			_prefs.getString("signature_text", getString(R.string.default_signature));
		}
		
		if (_wantRawAudio && _rawAudio != null && _rawAudio.size()>0) {
			with_audio = true;
		}
		
		if (with_audio) {
			Log.i(TAG, "Sending MMS message with this many bytes of raw audio: "+_rawAudio.size());
		} else {
			Log.i(TAG, "Sending MMS message with no audio. # recipients: "+contacts.size());
		}
		
		try {
			if (with_audio) _rawAudio.close();
			
			// build list of recipients from contacts
			String phones[] = new String[contacts.size()];
			for (int i=0; i < contacts.size(); i++) {
				// Spaces are removed from each number before sending.
				phones[i] = contacts.get(i).phone.replaceAll(" ", "");
				Log.i(TAG, "Sending to number: "+phones[i]);
			}
			
			// Send the message!
			byte raw_audio_bytes[] = null;
			if (with_audio) {
				raw_audio_bytes = _rawAudio.toByteArray();
			}
			mmsSender.sendMmsMessage(phones, _message, raw_audio_bytes, new MmsSender.Callback() {
				@Override
				public void onSuccess() {
					Log.v(TAG, "MMS message sent successfully.");
					Util.recordMilestone(SmsComposer.this, "MMS Message Sent", 
							_prefs.getString("mmsc_url", ""),
							_prefs.getString("mms_proxy", ""),
							_prefs.getString("mms_port", ""), null);
					finish();
				}
				@Override
				public void onNetworkFailure() {
					hideBasicProgressDialog();
					_tts.speak(getString(R.string.mms_network_failure), new Runnable() {
						public void run() {
							finish();
						}
					});
				}
				@Override
				public void onMiscFailure() {
					// Any failure other than a network one falls back to SMS, sent to each
					// recipient in turn.
					attemptCount = 0;
					listenForMenu();
				}
			});
		} catch (IOException e) {
			Log.e(TAG, "Exception while writing byte array.", e);
		}
	}
	
	private void listenForMenu() {
		// Build the queue of phone numbers used to send the message on the first call.
		if (pendingPhones==null) {
			pendingPhones = new LinkedList<String>();
			for (ContactInfo contact : contacts) {
				pendingPhones.add(contact.phone);
			}
			
			// Add the signature if we haven't yet.
			if (_prefs.getBoolean("include_signature", true) &&
					!_message.endsWith(
						_prefs.getString("signature_text", getString(R.string.default_signature)))) {
				_message += " "+
				_prefs.getString("signature_text", getString(R.string.default_signature));
			}
			
			// This receiver will get SMS sent command results.
			sentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Any reported part cancels the timeout, not only the last part.
					if (guardTimer != null) {
						guardTimer.stop();
					}
					switch (getResultCode()) {
					case Activity.RESULT_OK:
						Log.v(TAG, "SMS part "+intent.getIntExtra("part", 0)+" sent.");
						// A recipient leaves the queue only when the last part reports success.
						// The next recipient is then sent to with a fresh attempt count.
						if (intent.getBooleanExtra("is_last", false)) {
							// The message was sent successfully.
							if (pendingPhones.size()>0) {
								pendingPhones.removeFirst();
							}
							Util.recordMilestone(SmsComposer.this, "SMS Message Sent", null, null, null, null);
							attemptCount = 0;
							listenForMenu();
						}
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
						Log.e(TAG, "Cannot send SMS due to generic failure.  "+
								"Error Code: "+getResultCode()+
								"; Part #"+intent.getIntExtra("part",0)+
								"; Attempt Number: "+attemptCount);
						// Failures of earlier parts are only logged; the last part decides. Each
						// retry resends the whole message to the same recipient, up to 5 attempts.
						if (!intent.getBooleanExtra("is_last", false)) {
							// Ignore failure unless on the last part for this recipient
							break;
						}
						attemptCount++;
						if (attemptCount < 5) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
							listenForMenu();
						} else {
							hideBasicProgressDialog();
							Util.uploadLog(SmsComposer.this);
							_tts.speak(getString(R.string.sms_error_generic), new Runnable() {
								public void run() {
									finish();
								}
							});
						}
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Log.i(TAG, "Cannot send SMS part "+intent.getIntExtra("part",0)+
								"due to radio off.");
						if (intent.getBooleanExtra("is_last", false)) {
							hideBasicProgressDialog();
							_tts.speak(getString(R.string.sms_error_radio_off), new Runnable() {
								public void run() {
									finish();
								}
							});
						}
						break;
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						Log.i(TAG, "Cannot send SMS part "+intent.getIntExtra("part",0)+" due to no service.");
						if (intent.getBooleanExtra("is_last", false)) {
							hideBasicProgressDialog();
							_tts.speak(getString(R.string.sms_error_no_service), new Runnable() {
								public void run() {
									finish();
								}
							});
						}
						break;
					}
				}
			};
			registerReceiver(sentReceiver, 
					new IntentFilter("com.quatevio.android.udm.sms_sent"));
		}
		
		String phone;
		try {
			// An empty queue means every recipient was served.
			phone = pendingPhones.getFirst();
			Log.i(TAG, "Sending standard text message to "+phone+": "+_message);
		} catch (NoSuchElementException e) {
			// If we get here, then the message was sent successfully to all recipients
			finish();
			return;
		}

		SmsManager manager = SmsManager.getDefault();
		// Each part gets its own sent-intent carrying its index and whether it is the last.
		ArrayList<String> parts = manager.divideMessage(_message);
		ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
		Log.v(TAG, "Outoing message has "+parts.size()+" parts.");
		for (int i=0; i<parts.size(); i++) {
			Intent int_obj = new Intent("com.quatevio.android.udm.sms_sent");
			int_obj.putExtra("part", i);
			if (i==parts.size()-1) {
				int_obj.putExtra("is_last", true);
			} else {
				int_obj.putExtra("is_last", false);
			}
			// Each part needs its own request code. PendingIntents whose intents differ only in
			// extras are otherwise treated as the same one and would share the first part's
			// extras. Codes start at requestCodeBase, so they stay apart from the next composer's
			// only while a message has at most 10 parts.
			PendingIntent pi = PendingIntent.getBroadcast(this, 
					requestCodeBase+i, int_obj, 0);
			intents.add(pi);
		}
        
        // Retry if Android doesn't report a result in time.
        if (guardTimer!=null) {
        	// Stopping the previous timer keeps an old timeout from starting a second send.
        	guardTimer.stop();
        }
        manager.sendMultipartTextMessage(phone, null, parts, intents, null);
        // A missing result after 15 seconds triggers one resend. attemptCount is shared with the
        // failure retries: from 0, the first timeout makes it 1 and resends, and the second makes
        // it 2 and gives up.
        guardTimer = new GuardTimer().start(15000, new Runnable() {
        	public void run() {
        		attemptCount++;
        		Log.d(TAG, "Timed out waiting for a response from Android. "+
        				"Attempt # "+attemptCount);
    			if (attemptCount < 2) {
    				Util.sleep(1000);
    				listenForMenu();
    			} else {
    				hideBasicProgressDialog();
    				_tts.speak(getString(R.string.sms_error_generic), new Runnable() {
    					public void run() {
    						finish();
    					}
    				});
    			}
        	}
        });
	}
	
	@Override
	public void finish() {
		// The receiver exists only if the SMS path was used.
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
		}
		super.finish();
	}

}
