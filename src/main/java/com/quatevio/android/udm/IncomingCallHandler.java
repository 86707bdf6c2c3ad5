package com.quatevio.android.udm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/* This activity is launched anytime there is an incoming phone call.
 * 
 * When the call comes in, we look up the contact information for the 
 * calling party. Then we prompt the user to choose an action (answer
 * or cancel). The choice can be made by voice or with tap and swipe
 * gestures.
 */
public class IncomingCallHandler extends UdmActivity {
	/**
	 * Set true in onCreate() and false in onDestroy(), so it is true for the whole life of this
	 * activity.
	 */
	public static boolean _isRunning = false;
	protected ImageView _photo;
	protected TextView _toFromInfo;
	
	// The semaphore allows us to see if the user has given any manual input.
	private UserInteractionSemaphore interactionSemaphore; 
	
	// The phone number of the incoming call
	private String phoneNumber;
	
	// Caller details
	private ContactInfo contact;
	
	// true if we answered the call, false otherwise
	private boolean inCall;
	
	// The volume setting that was used before we changed it
	private int savedVolume;
	/**
	 * Whether the alarm stream was muted before onCreate() unmuted it. onDestroy() mutes it again
	 * only when this is true.
	 */
	private boolean wasStreamMuted;
	
	// true if call is answered or ignored. This keeps onPause() from bringing
	// the app back to the foreground.
	private boolean callAnswered, callIgnored;
	
	// PhoneStateListener allows us to detect if the call is canceled
	private PhoneStateListener phoneStateListener;
	
	// AudioManager allows us to set the call volume
	private AudioManager audioManager;
	
	// true while we are announcing something to the user
	private boolean speaking;
	
	// true once we have started listening for voice commands after
	// announcing the caller name
	private boolean menuListening;
	
	// A short audio clip that is played to let the user know that they can
	// say something.
	private MediaPlayer beepPlayer;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.incoming_call_portrait,R.layout.incoming_call_landscape);
		
		// We will be manually changing the text and images of some views as the caption size changes
	    setViewsToUpdate(
	    		new int[] {
	    				R.id.incoming_call_top_bar_icon_text,
	    				R.id.incoming_call_top_bar_message,
	    				R.id.incoming_call_cancel_text,
	    				R.id.message_bar_text
	    		},
	    		new int[] {
	    				R.id.incoming_call_top_bar_icon,
	    				R.id.incoming_call_top_bar_image,
	    				R.id.incoming_call_link_image,
	    				R.id.incoming_call_cancel_image,
	    				R.id.message_image1,
	    				R.id.message_image2
	    		},
	    		new int[] {
	    				R.id.incoming_call_answer_button,
	    				R.id.incoming_call_home_button,
	    				R.id.message_wrapper
	    		},
	    		new int[] {
	    				R.id.incoming_call_root,
	    				R.id.incoming_call_answer_button,
	    				R.id.incoming_call_home_button
	    		}
	    );

		// Window.setStatusBarColor() exists only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(
					Util.getColorFromAttr(this, R.attr.status_bar_phone_call_color));
		}

		_photo = (ImageView) findViewById(R.id.incoming_call_top_bar_image);
		_toFromInfo = (TextView) findViewById(R.id.incoming_call_top_bar_message);

		// Read the phone number of the caller
		phoneNumber = null;
		Intent intent = getIntent();
		// If the "number" extra is missing, phoneNumber stays null and the caller is announced as
		// unknown, with no number.
		if (intent == null || intent.getExtras() == null ||
				!intent.getExtras().containsKey("number")) {
			Log.v("IncomingCallHandler","No phone number passed in.");
		} else {
			phoneNumber = intent.getStringExtra("number");
		}
		
		// Hide the action bar
		if (getActionBar() != null)
			getActionBar().hide();

		interactionSemaphore = new UserInteractionSemaphore();
		interactionSemaphore.tryAcquire();

		// Prepare the volume control
		inCall = false;
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Reset the state flags
		menuListening = false;
		speaking = false;
		callAnswered = false;
		callIgnored = false;

		// Lets other components know that this activity is running.
		_isRunning = true;

		// Make sure the alarm stream isn't muted.
		wasStreamMuted = Util.isAudioStreamMuted(
				this, AudioManager.STREAM_ALARM);
		// Unmute before raising the volume. The announcements and the beep play on the alarm
		// stream and must be heard.
		if (wasStreamMuted)
			Util.setAudioStreamMute(this, AudioManager.STREAM_ALARM, false);
		
		// Save the current alarm volume and set it to the maximum
		savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),0);

		// Prepare the beep that tells the user we are listening
		// for a voice command.
		beepPlayer = new MediaPlayer();
		// If the clip can't be loaded, stopBeepBeforeSpeech() is never reached, so the recognizer
		// keeps its own beep. onDestroy() turns that beep back on in either case.
		try {
			beepPlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/speech_rec_beep"));
			beepPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			beepPlayer.prepare();
			
			// We'll be playing the beep manually at the appropriate times, so 
			// there's no need for an additional beep.
			SpeechRecognizerService.stopBeepBeforeSpeech();
		} catch (IOException ex) {
			Log.e("IncomingCallHandler", "Can't get speech recognition beep.", ex);
		}
		
		// Action for the user swiping up: raises the call volume.
		final Runnable volumeUpAction = new Runnable() {
			@Override
			public void run() {
				AudioManager _audioManager = 
						(AudioManager)getSystemService(AUDIO_SERVICE);
				if (_audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
						< _audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
					Log.i("IncomingCallHandler", "Volume Raised.");
					_audioManager.adjustStreamVolume(
							AudioManager.STREAM_VOICE_CALL, 
							AudioManager.ADJUST_RAISE, 0);
					Util.showLongToast(IncomingCallHandler.this, R.string.volume_up);
				} else {
					Log.i("IncomingCallHandler", "User attempted to set volume above max.");
					Util.showLongToast(IncomingCallHandler.this, R.string.volume_max);
				}
			}
		};
		
		// Action for the user swiping down: lowers the call volume.
		final Runnable volumeDownAction = new Runnable() {
			@Override
			public void run() {
				AudioManager _audioManager = 
						(AudioManager)getSystemService(AUDIO_SERVICE);
				if (_audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0) {
					Log.i("IncomingCallHandler", "Volume Lowered.");
					_audioManager.adjustStreamVolume(
							AudioManager.STREAM_VOICE_CALL, 
							AudioManager.ADJUST_LOWER, 0);
					Util.showLongToast(IncomingCallHandler.this, R.string.volume_down);
				} else {
					Log.i("IncomingCallHandler", "User attempted to set volume below 0.");
					Util.showLongToast(IncomingCallHandler.this, R.string.volume_min);
				}
			}
		};
		
		// Support volume control even when user swipes outside the buttons.
		SwipeAndTapDetector.attachListeners(this, 
				findViewById(R.id.incoming_call_root), false, 
				new SwipeAndTapDetector.TapAndSwipeListener() {
			@Override
			public void onTap() {
				// Do nothing
			}
			
			@Override
			public void onDoubleTap(){
				// do nothing
			}

			@Override
			public void onSwipeUp() {
				// Increase the call volume
				volumeUpAction.run();
			}

			@Override
			public void onSwipeDown() {
				// Decrease the call volume
				volumeDownAction.run();
			}

			@Override
			public void onSwipeLeft() {
				// Do nothing
			}

			@Override
			public void onSwipeRight() {
				// Do nothing
			}
		});  
		
		// User answers the call
		SwipeAndTapDetector.attachListeners(this, 
				findViewById(R.id.incoming_call_answer_button), true, 
				new SwipeAndTapDetector.TapAndSwipeListener() {
			@Override
			public void onTap() {
				// A tap answers only while the app is announcing or listening for the menu. A tap
				// before the announcement starts, or once inCall is set, does nothing.
				if (!inCall && menuListening) {
					Log.i("IncomingCallHandler","Screen tapped to answer the call.");
					// we don't want the menu timeout to go off and say "try again" a
					// few seconds from now.
					_speechRec.cancelMenu();
					answerCall();
				} else if (speaking) {
					Log.i("IncomingCallHandler", "Screen tapped to answer the call while the app was speaking.");
					_tts.interrupt();
					answerCall();
				}
			}
			
			@Override
			public void onDoubleTap(){
				onTap();
			}

			@Override
			public void onSwipeUp() {
				// Increase the call volume
				volumeUpAction.run();
			}

			@Override
			public void onSwipeDown() {
				// Decrease the call volume
				volumeDownAction.run();
			}

			@Override
			public void onSwipeLeft() {
				// Do nothing
			}

			@Override
			public void onSwipeRight() {
				// Do nothing
			}
		});  
		
		// User either ignores this call, or ends an in progress call
		SwipeAndTapDetector.attachListeners(this, 
				findViewById(R.id.incoming_call_home_button), true, 
				new SwipeAndTapDetector.TapAndSwipeListener() {
			@Override
			public void onTap() {
				// The same button ignores a ringing call or hangs up once the call is answered.
				// inCall decides which.
				if (inCall) {
					// End an in progress call
					Log.i("IncomingCallHandler","Screen tapped to end call.");
					PhoneUtils.endCall(IncomingCallHandler.this);
				} else {
					// Ignore the call, which behaves as if the phone was not answered.
					
					Log.i("IncomingCallHandler","Screen tapped to ignore call.");
					
					// Cancel the menu timeout so that it doesn't go off in the middle
					// of the call.
					_speechRec.cancelAll();

					// Interrupt any pending TTS speech
					_tts.interrupt();

					// End the call
					ignoreCall();
				}
			}
			
			@Override
			public void onDoubleTap(){
				onTap();
			}

			@Override
			public void onSwipeUp() {
				// Increase the call volume
				volumeUpAction.run();
			}

			@Override
			public void onSwipeDown() {
				// Decrease the call volume
				volumeDownAction.run();
			}

			@Override
			public void onSwipeLeft() {
				// Do nothing
			}

			@Override
			public void onSwipeRight() {
				// Do nothing
			}
		});  

		// State listener for when the call ends
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				super.onCallStateChanged(state, incomingNumber);
				Log.v("IncomingCallHandler","New Phone State: " + state);
				
				switch(state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.v("IncomingCallHandler","Call state is idle.");
					// Call has ended. Close the activity.
					inCall = false;
					
					// Immediately set the audio mode back to normal.
					audioManager.setMode(AudioManager.MODE_NORMAL);
					
					if (_speechRec != null)
						_speechRec.cancelAll();
					
					// finish() must run before bringToForeground(), as the comment below says.
					finish();
					
					// On Android 8.0 and 8.1, bring the app back to the foreground
					// (after finish() has been called).
					if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27)
						Util.bringToForeground(IncomingCallHandler.this);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Log.v("IncomingCallHandler","Call established.");
					// Call established.
					inCall = true;
					// Setting the same flags as answerCall() stops onPause() from relaunching the
					// app when the call is answered elsewhere.
					callAnswered = true;
					
					// Cancel speech recognition and any announcement in progress
					if (_speechRec != null)
						_speechRec.cancelAll();
					_tts.interrupt();
					
					// Log an analytics event
					Util.recordMilestone(IncomingCallHandler.this, "Answered a Call",
							null, null, null, null);
					
					// Delay for 0.5 seconds.
					try {
						// The listener was created on the main thread, so this pause also holds up
						// the UI. An interrupt only ends the wait early.
						Thread.sleep(500);
					} catch (InterruptedException ex) {} 
					
					// Switch the audio mode to in-call
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					
					// Default to using the speakerphone if we are not connected
					// to Bluetooth or a wired headset.
					if (!audioManager.isBluetoothScoOn() && !audioManager.isBluetoothA2dpOn()
							&& (!audioManager.isWiredHeadsetOn() || 
									_prefs.getBoolean("use_speakerphone_when_wired", true)))
						audioManager.setSpeakerphoneOn(true);
					else
						Log.v("IncomingCallHandler","Not turning on speakerphone since a " +
								"bluetooth device or wired headset is in use.");
					break;
				}
			}};

		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// This listener is unregistered in onDestroy() with LISTEN_NONE.
		telephonyManager.listen(phoneStateListener, 
				PhoneStateListener.LISTEN_CALL_STATE);

		// Disable music playback
		MusicPlayers.pauseAllPlayers();
	}

	/**
	 * If the call was already answered before the recognizer connected, skip the announcement and
	 * go straight to answerCall(). That path runs with contact still null.
	 */
	@Override
	protected void onSpeechRecognizerConnected() {
		// Cancel the normal UDM trigger
		_speechRec.stopListeningForTrigger();

		// Unlock the screen orientation
		unlockScreenOrientation();
		
		// Find the contact now
		if (!inCall)
			lookUpContact();
		else {
			// The call is already in progress.
			_speechRec.cancelAll();
			answerCall();
		}
	}

	@Override
	protected void onSpeechRecognizerError(String errorMessage) {
		// Errors are spoken on the alarm stream, like the other announcements.
		_tts.speak(errorMessage, AudioManager.STREAM_ALARM, 1, null);
	}

	/** Looks up a contact given the phone number.
	 * Stores the result in "contact".
	 * If no contact is found, we set the display name to "Unknown Caller",
	 * and set the phone number to the same phone number passed in.
	 */
	private void lookUpContact() {
		// Look up the contact info
		if (phoneNumber == null) {
			// With no number, contact.phone is left unset. announceCaller() then shows the
			// "unknown caller" name.
			contact = new ContactInfo();
			contact.displayName = getString(R.string.unknown_caller);
		} else {
			contact = new ContactFinder(this).findContactByPhoneNumber(phoneNumber);
			// A number with no matching contact keeps the raw number, so the screen can show it.
			if (contact == null) {
				Log.v("IncomingCallHandler","No contact found with phone number " + phoneNumber);
				contact = new ContactInfo();
				contact.displayName = getString(R.string.unknown_caller);
				contact.phone = phoneNumber;
			} else {
				Log.v("IncomingCallHandler","Contact found: " + contact.displayName);
			}
		}
		
		// Inform the user of who is calling, and prompt them to answer or ignore the call
		announceCaller();
	}
	
	/** Update the contact photo using the contact's photo Uri. 
	 * A null Uri will result in a generic contact picture
	 * being used.
	 * @param contact
	 */
	protected void updateContactPhoto(ContactInfo contact) {
		// A photo Uri wins over the generic picture. This is only reached for callers whose
		// display name is not the unknown-caller string.
		if (contact.photoUri != null)
			_photo.setImageURI(contact.photoUri);
		else
			_photo.setImageResource(R.drawable.generic_contact);
	}
	
	// Update the contact photo using a bitmap
	protected void updateContactPhoto(Bitmap bmp) {
		_photo.setImageBitmap(bmp);
	}
	
	// Update the contact photo from text; shows the generic contact picture
	protected void updateContactPhoto(String txt) {
		// The text is ignored. The generic picture is always shown.
		_photo.setImageResource(R.drawable.generic_contact);
	}
	
	/** Asks the user if they want to answer or ignore
	 * this call.
	 */
	private void announceCaller() {
		// Make sure the screen shows who the call is from.
		if (contact.displayName.equals(getString(R.string.unknown_caller)))
			updateContactPhoto("?");
		else
			updateContactPhoto(contact);
		
		// The template holds a "[contact]" placeholder. For example, a contact named Ann gives the
		// template text with "[contact]" replaced by "Ann".
		String spokenMsg = getString(R.string.incoming_call_from);
		if (!Util.isValid(contact.phone)) {
			// No phone number known
			_toFromInfo.setText(getString(R.string.incoming_call_from2) + " " +
					contact.displayName);
			spokenMsg = spokenMsg.replace("[contact]", getString(R.string.unknown_caller));
		} else if (contact.displayName.equals(getString(R.string.unknown_caller))) {
			_toFromInfo.setText(getString(R.string.incoming_call_from2) + " " +
					contact.phone);
			spokenMsg = spokenMsg.replace("[contact]", getString(R.string.unknown_caller));
		} else {
			_toFromInfo.setText(getString(R.string.incoming_call_from2) + " " +
					contact.displayName);
			spokenMsg = spokenMsg.replace("[contact]", contact.displayName);
		}
		
		Log.i("IncomingCallHandler", "Asking the user whether or not to answer the call: " +
				"\"" + _toFromInfo.getText() + "\" / " +
				"\"" + spokenMsg + "\"");

		Log.v("IncomingCallHandler","Alarm Volume %: " + 
				(100.0f * audioManager.getStreamVolume(AudioManager.STREAM_ALARM) / 
						audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)));

		// While this is true, tapping the answer button stops the speech and answers at once.
		speaking = true;
		_tts.speak(spokenMsg, AudioManager.STREAM_ALARM, 1, new Runnable() {
			/** When announcement is complete, start listening for the menu items.
			 */
			@Override
			public void run() {
				listenForVoiceCommand();
			}
		});
	}
	
	/** This method prompts the user to say voice commands that correspond to
	 * the onscreen options for answering or canceling the call.
	 */
	private void listenForVoiceCommand() {
		// The announcement is over, so taps are now gated by menuListening. The guard stops a
		// second recognizer session. The retry paths clear menuListening first so they can start
		// again.
		speaking = false;
		if (menuListening)
			return; // already listening
		
		menuListening = true;
		
		// Play a beep, letting the user know that they can begin speaking
		beepPlayer.start();

		// Listen for the answer or cancel command
		_speechRec.listenForMenuItem("answer_cancel.txt", new SpeechRecognizerInterface.MenuListener() {
			@Override
			public void onMenuItemReceived(String menuItem) {
				Log.i("IncomingCallHandler","Spoken Menu Item: " + menuItem);

				// Spoken items are matched against localized strings, so the words must match
				// exactly what the recognizer returns from answer_cancel.txt.
				if (menuItem.equals(getString(R.string.spoken_cancel))) {
					ignoreCall();
				} else if (menuItem.equals(getString(R.string.spoken_answer))) {
					answerCall();
				} else {
					speaking = true;
					_tts.speak(R.string.try_again, AudioManager.STREAM_ALARM, 1, new Runnable() {
						@Override
						public void run() {
							// Start listening for the menu items again
							menuListening = false;
							listenForVoiceCommand();
						}
					});
				}
			}

			@Override
			public void onError(int errorCode, String errorMsg) {
				// Error code 2: the speech didn't match a menu item
				if (errorCode == 2) {
					_tts.speak(R.string.try_again, 
							AudioManager.STREAM_ALARM, 1, new Runnable(){
						@Override
						public void run() {
							// Start listening for the menu items again
							menuListening = false;
							listenForVoiceCommand();
						}});
				} else {
					// Some other error has occurred
					errorHandler(errorCode, errorMsg, null);
				}
			}
		});
	}
	
	/** User has elected to ignore this call and not talk to the other
	 * party.
	 */
	private void ignoreCall() {
		Log.i("IncomingCallHandler", "Call is being ignored.");
		
		// This flag keeps onPause() from bringing the app back to the
		// foreground if the built-in phone app appears when a call is ignored.
		callIgnored = true;
		
		// End the call. This will cause the activity to close at the right
		// time.
		PhoneUtils.endCall(this);
		
		_tts.speak(R.string.cancelled, 
				AudioManager.STREAM_ALARM, 1, null);
		
		// Send an automatic reply to the caller, if possible.
		PhoneUtils.sendAutomaticReplyIfPossible(this, phoneNumber);
	}
	
	/** User has elected to answer the call.
	 */
	private void answerCall() {
		if (PhoneUtils.answerRingingCall(this)) {
			Log.i("IncomingCallHandler", "Call answered.");
			
			// Play a beep
			beepPlayer.start();
			
			inCall = true;
			callAnswered = true;
			
			// contact is null when the call was answered before lookUpContact() ran, for example
			// after onSpeechRecognizerConnected() found the call already in progress.
			if (contact == null) {
				contact = new ContactInfo();
				contact.displayName = getString(R.string.unknown_caller);
				contact.phone = phoneNumber;
				if (phoneNumber != null)
					_toFromInfo.setText(getString(R.string.in_call_with) + " " +
							contact.phone);
				else
					_toFromInfo.setText(getString(R.string.in_call_with) + " " +
							contact.displayName);
			} else if (!Util.isValid(contact.phone)) 
				_toFromInfo.setText(getString(R.string.in_call_with) + " " +
						contact.displayName);
			else if (contact.displayName.equals(getString(R.string.unknown_caller)))
				_toFromInfo.setText(getString(R.string.in_call_with) + " " +
						contact.phone);
			else
				_toFromInfo.setText(getString(R.string.in_call_with) + " " +
						contact.displayName);
			
			// Hide the answer button
			findViewById(R.id.incoming_call_answer_button).setVisibility(View.GONE);
			
			// Change "Cancel Call" to "Hang Up"
			((TextView)findViewById(R.id.incoming_call_cancel_text)).
					setText(R.string.hang_up);
			
			// On Android 8.0 and 8.1, bring up the built-in phone app.
			if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
				Log.v("IncomingCallHandler", "Bringing built-in phone app to front due to Android 8 restrictions.");
				SpeechRecognizerService._disableButtonBarOneTime = true;
				Intent intent = new Intent(Intent.ACTION_CALL_BUTTON);
				startActivity(intent);
			}
		} else {
			// The call couldn't be answered. Abort.
			Log.v("IncomingCallHandler", "Failed to answer call. Aborting.");
			
			// This keeps onPause() from bringing the app back to the foreground
			callIgnored = true;
			finish();
		}
	}
	
	/**
	 * The other layout has its own views, so the cached references must be looked up again.
	 */
	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
		
		// We may have to update some views
		_photo = (ImageView) findViewById(R.id.incoming_call_top_bar_image);
		_toFromInfo = (TextView) findViewById(R.id.incoming_call_top_bar_message);
	}
	
	@Override
	public void onPause() {
		Log.v("IncomingCallHandler", "onPause() called.");
		
		// Relaunch only while the call is still ringing and before the voice menu has started.
		// After an answer, an ignore or finish(), a pause just stops speech recognition.
		if (!menuListening && !callAnswered && !callIgnored && !isFinishing()) {
			// The built-in phone app seems to be covering this activity.
			Log.d("IncomingCallHandler","The built-in phone app seems to be appearing over UDM. " +
					"Trying to bring it back to the foreground.");
			
			// Schedule an alarm that relaunches the app in half a second.
			Intent i = new Intent(this, StartupActivity.class);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("not_from_launcher", true);
			// Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier relaunch intent built
			// the same way, so only the latest one can fire.
			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), 1, i, 
					PendingIntent.FLAG_CANCEL_CURRENT);
			Util.scheduleExactAlarm(getApplicationContext(), pi, 
					System.currentTimeMillis() + 500);
		} else {
            if (_speechRec != null)
                _speechRec.cancelAll();
        }
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Cancel the phone state listener
		if (phoneStateListener != null) {
			TelephonyManager telephonyManager = 
					(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, 
					PhoneStateListener.LISTEN_NONE);
		}

		// Reset any volume that we had set
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
		
		// Restore the mute of the streams
		if (wasStreamMuted)
			Util.setAudioStreamMute(this, AudioManager.STREAM_ALARM, true);
		// The ring stream's mute state comes from the "ring_mute_status" extra. If the extra is
		// missing, the ring stream is unmuted.
		Bundle bundle = getIntent().getExtras();
		boolean origMute = false;
		if (bundle != null && bundle.containsKey("ring_mute_status"))
			origMute = bundle.getBoolean("ring_mute_status");
		Util.setAudioStreamMute(this, AudioManager.STREAM_RING, origMute);
		
		// Make sure the next "beep" isn't muted.
		SpeechRecognizerService.startBeepBeforeSpeech();
		
		// Free the beep player's native resources
		beepPlayer.release();
		
		Log.v("IncomingCallHandler", "Activity is exiting.");

		// The activity is no longer running
		_isRunning = false;
		super.onDestroy();
	}
}
