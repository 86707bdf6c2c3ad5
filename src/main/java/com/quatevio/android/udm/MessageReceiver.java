package com.quatevio.android.udm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;

/**
 * This is an abstract base class which allows users to receive and reply to
 * incoming text or voice-mail messages. It reads the message aloud to the
 * user, and listens for spoken commands to reply to the message.
 */
abstract public class MessageReceiver extends UdmActivity {
	protected String TAG;
	protected MediaPlayer _audioPlayer; // Used for voice-mail alerts
	protected TextView _toFromInfo;
	protected TextView _outgoingMsgBubble;
	protected TextView _incomingMsgBubble;
	protected String _text;
	protected ImageView _photo;
	protected boolean _readImmediately;
	
	// Counts the prompts for which no speech was heard.
	private int silenceCount;
	
	// This field is to prevent an odd problem, where the user
	// taps the reply option, the Speech Recognizer UI comes up, the Activity
	// seems to get paused and resumed immediately, and then the Activity gets
	// paused again.  In that scenario, we want to bring the Activity back
	// to the foreground, because we know it didn't get paused legitimately.
	private long lastResumeTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = Log.className(this);
		
		setContentView(R.layout.text_message_portrait,
				R.layout.text_message_landscape);
		setViewsToUpdate(
				new int[] {
						R.id.text_message_top_bar_icon_text,
						R.id.text_message_top_bar_message,
						R.id.text_message_reply_or_send_text,
						R.id.text_message_bubble_prompt,
						R.id.text_message_bubble_message,
						R.id.message_bar_text
				},
				new int[] {
						R.id.text_message_top_bar_icon,
						R.id.text_message_top_bar_image,
						R.id.text_message_reply_or_send_image,
						R.id.message_image1,
						R.id.message_image2
				},
				new int[] {
						R.id.text_message_bubble_container,
						R.id.text_message_reply_or_send_button,
						R.id.text_message_button_container,
						R.id.message_wrapper
				},
				new int[] {
						R.id.text_message_root,
						R.id.text_message_home_button,
						R.id.text_message_reply_or_send_button
				}
				);
		
		// Window.setStatusBarColor() exists only from API level 21, so older devices keep the
		// default status bar color.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setStatusBarColor(
					Util.getColorFromAttr(this, R.attr.status_bar_text_msg_color));
		}
		
		_photo = (ImageView)findViewById(R.id.text_message_top_bar_image);
		_toFromInfo = (TextView)findViewById(R.id.text_message_top_bar_message);
		_outgoingMsgBubble = (TextView)findViewById(
				R.id.text_message_bubble_message);
		_incomingMsgBubble = (TextView)findViewById(
				R.id.text_message_bubble_prompt);
		
		// Should we also read the message aloud?
		if (_prefs.getInt("read_automatically", 2) == 2) {
			_readImmediately = true;
		} else {
			_readImmediately = false;
		}
		
		if (getActionBar() != null)
			getActionBar().hide();
		silenceCount = 0;
		_audioPlayer = null;
		// Other music players are paused so their playback does not overlap the spoken message or
		// the voice-mail audio.
		MusicPlayers.pauseAllPlayers();
		findViewById(R.id.text_message_reply_or_send_button).setVisibility(
				View.VISIBLE);
	 	ImageView rplImg = (ImageView)findViewById(
	 			R.id.text_message_reply_or_send_image);
		rplImg.setImageResource(R.drawable.ic_reply);
		TextView rplTxt = (TextView)findViewById(
				R.id.text_message_reply_or_send_text);
		rplTxt.setText(R.string.reply_in_quotes);
		
		// Set up a listener for tactile actions (tap and swipe).
		final Runnable raiseVolume = new Runnable() {
			@Override
			public void run() {
				AudioManager am = (AudioManager)getSystemService(
						Context.AUDIO_SERVICE);
				int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// The volume is raised only below the stream maximum; at the maximum a toast says
				// so instead. Flags of 0 mean the system volume panel is not shown, so the toast
				// is the only feedback.
				if (am.getStreamVolume(AudioManager.STREAM_MUSIC) < max) {
					Log.i(TAG, "Volume Raised.");
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE, 0);
					Util.showLongToast(MessageReceiver.this,
							R.string.volume_up);
				} else {
					Log.i(TAG, "User attempted to set volume above max.");
					Util.showLongToast(MessageReceiver.this,
							R.string.volume_max);
				}
			}
		};
		final Runnable lowerVolume = new Runnable() {
			@Override
			public void run() {
				AudioManager am = (AudioManager)getSystemService(
						Context.AUDIO_SERVICE);
				// The lower limit is 0, mirroring the maximum check in raiseVolume.
				if (am.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
					Log.i(TAG, "Volume Lowered.");
					am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_LOWER, 0);
					Util.showLongToast(MessageReceiver.this,
							R.string.volume_down);
				} else {
					Log.i(TAG, "User attempted to set volume below 0.");
					Util.showLongToast(MessageReceiver.this,
							R.string.volume_min);
				}
			}
		};
		SwipeAndTapDetector.attachListeners(this,
				findViewById(R.id.text_message_root), false,
				new SwipeAndTapDetector.TapAndSwipeListener() {
					@Override
					public void onTap() {
						// Do Nothing
					}
					
					@Override
					public void onDoubleTap() {
						// Do Nothing
					}
					@Override
					public void onSwipeRight() {
						// Do Nothing
					}
					
					@Override
					public void onSwipeUp() {
						raiseVolume.run();
					}
					
					@Override
					public void onSwipeLeft() {
						// Do Nothing
					}
					
					@Override
					public void onSwipeDown() {
						lowerVolume.run();
					}
				});
		SwipeAndTapDetector.attachListeners(this,
				findViewById(R.id.text_message_home_button), true,
				new SwipeAndTapDetector.TapAndSwipeListener() {
					@Override
					public void onTap() {
						// Tap on the Home button exits this Activity.
						MessageReceiver.this.finish();
					}
					@Override
					public void onDoubleTap() {
						onTap();
					}
					@Override
					public void onSwipeRight() {
						// Do Nothing
					}
					@Override
					public void onSwipeUp() {
						raiseVolume.run();
					}
					@Override
					public void onSwipeLeft() {
						// Do Nothing
					}
					@Override
					public void onSwipeDown() {
						lowerVolume.run();
					}
				});
		SwipeAndTapDetector.attachListeners(this,
				findViewById(R.id.text_message_reply_or_send_button), true,
				new SwipeAndTapDetector.TapAndSwipeListener() {
					@Override
					public void onTap() {
						// The current prompt and any listening are stopped first, so their
						// completion callbacks do not start another prompt alongside the reply
						// flow.
						_tts.interrupt();
						_speechRec.cancelAll();
						handleReplyCommand();
					}
					@Override
					public void onDoubleTap() {
						onTap();
					}
					@Override
					public void onSwipeRight() {
						// Do Nothing
					}
					@Override
					public void onSwipeUp() {
						raiseVolume.run();
					}
					@Override
					public void onSwipeLeft() {
						// Do Nothing
					}
					@Override
					public void onSwipeDown() {
						lowerVolume.run();
					}
				});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause() reads this timestamp to detect a pause that follows a resume almost at once.
		lastResumeTime = System.currentTimeMillis();
	}
	
	@CallSuper
	@Override
	protected void onSpeechRecognizerConnected() {
		_speechRec.stopListeningForTrigger(); // We don't need listen for trigger in this mode
		unlockScreenOrientation();
	}
	
	@Override
	protected void onSpeechRecognizerError(String errorText) {
		_incomingMsgBubble.setVisibility(View.VISIBLE);
		_incomingMsgBubble.setText(errorText);
		_outgoingMsgBubble.setVisibility(View.GONE);
		_tts.speak(errorText, null);
	}
	
	// Replace the message box with an appropriate error message bubble prior
	// to calling the parent function of the same name.
	protected void errorHandler(int errorType, String logMsg) {
		ViewGroup bubble = (ViewGroup)findViewById(
				R.id.text_message_bubble_container);
		bubble.removeAllViews();
		LayoutInflater vi = getLayoutInflater();
		vi.inflate(R.layout.text_bubble_incoming, bubble);
		AutoResizeTextView tv = (AutoResizeTextView)
				bubble.findViewById(R.id.text_message_bubble_prompt);
		tv.setVisibility(View.VISIBLE);
		_incomingMsgBubble = tv;
		
		errorHandler(errorType, logMsg, _incomingMsgBubble);
	}
	
	/**
	 * Sets the icon and name in the upper left corner from the given app.
	 * @param pkg is the package of the app whose icon is to be set.
	 */
	protected void setUpperLeftIcon(String pkg) {
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
			ImageView iv = (ImageView)findViewById(R.id.text_message_top_bar_icon);
			
			// The resource ID is only meaningful inside the other package, so the drawable is
			// loaded through that package's context. If the drawable is null, the icon shown
			// before is left in place.
			if (Util._notificationIconIDs.containsKey(pkg)) {
				Context remoteContext = getApplicationContext().
						createPackageContext(pkg, 0);
				Drawable d = remoteContext.getResources().
						getDrawable(Util._notificationIconIDs.get(pkg));
				if (d != null) {
					iv.setImageDrawable(d);
				}
			} else {
				iv.setImageDrawable(pm.getApplicationIcon(appInfo));
			}
			String appName = pm.getApplicationLabel(appInfo).toString();
			TextView tv = (TextView)findViewById(R.id.text_message_top_bar_icon_text);
			tv.setText(appName);
		} catch (PackageManager.NameNotFoundException nnfe) {}
	}
	
	protected void updateContactPhoto(ContactInfo contactInfo) {
		if (contactInfo.photoUri != null) {
			_photo.setImageURI(contactInfo.photoUri);
		} else {
			_photo.setImageResource(R.drawable.generic_contact);
		}
	}
	
	protected void updateContactPhoto(Bitmap bmp) {
		_photo.setImageBitmap(bmp);
	}
	
	/**
	 * The name is not used; the generic contact image is always shown.
	 */
	protected void updateContactPhoto(String name) {
		_photo.setImageResource(R.drawable.generic_contact);
	}
	
	protected void showMessage(String text, boolean isIncoming) {
	 	if (isInMultiWindowMode()) {
	 		if (findViewById(R.id.text_message_button_container).getVisibility() == View.VISIBLE) {
	 			findViewById(R.id.text_message_bubble_container).setVisibility(View.GONE);
	 		} else {
	 			findViewById(R.id.text_message_bubble_container).setVisibility(View.VISIBLE);
	 		}
	 	} else {
	 		findViewById(R.id.text_message_bubble_container).setVisibility(View.VISIBLE);
	 	}
		// For null or invalid text, the container visibility chosen above is kept, but both
		// bubbles are hidden.
		if (Util.isValid(text) == false) {
			_outgoingMsgBubble.setVisibility(View.GONE);
			_incomingMsgBubble.setVisibility(View.GONE);
		} else {
			ViewGroup bubble = (ViewGroup)findViewById(
					R.id.text_message_bubble_container);
			// The container holds one bubble layout at a time. After inflating, the matching field
			// is pointed at the new view so later setText() or setVisibility() calls reach the
			// view on screen.
			bubble.removeAllViews();
			if (isIncoming) {
				LayoutInflater vi = getLayoutInflater();
				vi.inflate(R.layout.text_bubble_incoming, bubble);
				AutoResizeTextView tv = (AutoResizeTextView)
						bubble.findViewById(R.id.text_message_bubble_prompt);
				tv.setVisibility(View.VISIBLE);
				tv.setText(text);
				_incomingMsgBubble = tv;
			} else {
				LayoutInflater vi = getLayoutInflater();
				vi.inflate(R.layout.text_bubble_outgoing, bubble);
				AutoResizeTextView tv = (AutoResizeTextView)
						bubble.findViewById(R.id.text_message_bubble_message);
				tv.setVisibility(View.VISIBLE);
				tv.setText(text);
				_outgoingMsgBubble = tv;
			}
		}
	}
	
	// This function allows the subclass Activity to handle the user's reply
	// command in an appropriate way.
	protected void handleReplyCommand() {}
	
	// Asks the user whether the message should be read or played.
	protected void askPermissionToRead() {
    	Log.i(TAG, "Asking permission to read/play message.");
    	int promptId;
		if (_audioPlayer != null) {
			promptId = R.string.play_message_option;
		} else {
			promptId = R.string.read_message_option;
		}
		_tts.speak(
				getString(promptId),
				new Runnable() {
			public void run() {
				_speechRec.listenForMenuItem("yes_no.txt",
						new SpeechRecognizerInterface.MenuListener() {
					public void onError(int errCategory, String errText) {
						// On silence, ask again a limited number of times.
						if (errCategory == 2) {
							// silenceCount is shared with offerReadOptions() and is only reset in
							// onCreate(), so silences on both prompts add up. The first three
							// silent prompts are repeated, and the fourth goes to errorHandler().
							silenceCount++;
							if (silenceCount < 4)
								_tts.speak(getString(R.string.didnt_hear_anything),
										new Runnable() {
									public void run() {
										askPermissionToRead();
									}			
								});
							else
								errorHandler(errCategory, errText);
						} else {
							errorHandler(errCategory, errText);
						}
					}
					
					@Override
					public void onMenuItemReceived(String itemName) {
						Log.i(TAG, "Spoken Menu Item: " + itemName);
						// Both "no" and "cancel" close the Activity without reading the message.
						if (itemName.equals(getString(R.string.spoken_yes)))
							readMessage();
						else if (itemName.equals(getString(R.string.spoken_no)) ||
								itemName.equals(getString(R.string.spoken_cancel)))
							finish();
						else {
							// Unrecognized answers re-ask without touching silenceCount, so this
							// loop has no limit.
							_tts.speak(getString(R.string.didnt_understand_that),
									new Runnable() {
										@Override
										public void run() {
											askPermissionToRead();
										}
									});
						}
					}
				});
			}
		});
	}
	
	// Reads or plays the message
	protected void readMessage() {
    	Log.i(TAG, "Reading or playing message.");
    	
    	if (isInMultiWindowMode()) {
    		// In multi-window mode, showMessage() hides the bubble while the button container is
    		// visible. The buttons are hidden first so the message bubble can show.
    		findViewById(R.id.text_message_button_container).setVisibility(View.GONE);
    	}
    	if (Util.isValid(_text)) {
    		showMessage(_text, true);
    	} else {
    		showMessage("", true);
    	}
    	
    	// This forces the bubble-visible, buttons-hidden state again after showMessage(), whatever
    	// showMessage() decided.
    	if (isInMultiWindowMode()) {
    		findViewById(R.id.text_message_bubble_container).setVisibility(View.VISIBLE);
    		findViewById(R.id.text_message_button_container).setVisibility(View.GONE);
    	}

		// When an audio clip is set, it is played instead of reading _text. The completion
		// listener is set again on every replay, so "play again" also ends by offering options.
		if (_audioPlayer != null) {
			_audioPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					offerReadOptions();
				}
			});
			_audioPlayer.start();
		} else if (Util.isValid(_text) == false) {
			_tts.readMessage(getString(R.string.message_has_no_text), // text
					new Runnable() {
				public void run() {
					offerReadOptions();
					}
				});
		} else {
			_tts.readMessage(_text, // text
					new Runnable() {
				public void run() {
					offerReadOptions();
					}
				});
		}
	}
	
	// Offer read again/reply/cancel options
	private void offerReadOptions() {
    	// In multi-window mode only one of the bubble and the button container is shown. While
    	// options are offered, the buttons replace the bubble.
    	if (isInMultiWindowMode()) {
    		findViewById(R.id.text_message_bubble_container).setVisibility(View.GONE);
    		findViewById(R.id.text_message_button_container).setVisibility(View.VISIBLE);
    	}
    	int promptId;
    	// The same _audioPlayer check as in askPermissionToRead() keeps the "play" and "read"
    	// wording consistent.
    	if (_audioPlayer != null)
    		promptId = R.string.options_after_playing;
    	else
    		promptId = R.string.options_after_reading;
		_tts.speak(getString(promptId), new Runnable() {
			public void run() {
				_speechRec.listenForMenuItem("msg_reader.txt",
						new SpeechRecognizerInterface.MenuListener() {
					public void onError(int errCategory, String errText) {
						if (errCategory == 2) {
							// This uses the same counter as askPermissionToRead(), so silences
							// from the earlier prompt count toward the limit of four.
							silenceCount++;
							if (silenceCount < 4)
								_tts.speak(getString(R.string.didnt_hear_anything),
										new Runnable() {
									public void run() {
										offerReadOptions();
									}			
								});
							else
								errorHandler(errCategory, errText);
						} else {
							errorHandler(errCategory, errText);
						}
					}
					
					@Override
					public void onMenuItemReceived(String itemName) {
						Log.i(TAG, "Spoken Menu Item: " + itemName);
						if (itemName.equals(getString(R.string.spoken_read_again)) ||
								itemName.equals(getString(R.string.spoken_play_again))) {
							readMessage();
						} else if (itemName.equals(getString(R.string.spoken_cancel))) {
							// The confirmation is spoken before finish(), so the Activity stays
							// open until "cancelled" has been said.
							_tts.speak(R.string.cancelled, new Runnable() {
								public void run() {
									finish();
								}
							});
						} else if (itemName.equals(getString(R.string.spoken_reply))) {
							handleReplyCommand();
						} else {
							_tts.speak(getString(R.string.didnt_understand_that),
									new Runnable() {
										@Override
										public void run() {
											offerReadOptions();
										}
									});
						}
					}
				});
			}
		});
	}
		
	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
		_photo = (ImageView)findViewById(R.id.text_message_top_bar_image);
		_toFromInfo = (TextView)findViewById(R.id.text_message_top_bar_message);
		_outgoingMsgBubble = (TextView)findViewById(
				R.id.text_message_bubble_message);
		_incomingMsgBubble = (TextView)findViewById(
				R.id.text_message_bubble_prompt);
		
		// The views are looked up again because the layout was replaced. showMessage() is posted
		// so it runs after the current message, and it always shows _text as an incoming bubble.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				showMessage(_text, true);
			}
		});
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause() called.");
		// Speech recognition and TTS are stopped before super.onPause() so no prompt or listener
		// callback keeps running once the Activity is paused.
		if (_speechRec != null)
			_speechRec.cancelAll();
		_tts.interrupt();
		hideBasicProgressDialog();
		super.onPause();
		
		// The elapsed time is measured after super.onPause(), so the 500 ms window includes the
		// pause work above. Only a pause this close to onResume(), in multi-window mode and not
		// finishing, brings the Activity back to the foreground.
		long resumedFor = System.currentTimeMillis() - lastResumeTime;
		if (!isFinishing() && resumedFor < 500 && isInMultiWindowMode()) {
			// This is to fix a problem where the user taps Reply, the Speech
			// Recognizer UI comes up, the Activity seems to get paused and
			// resumed immediately, and then finally paused again. If we detect
			// this (onPause() being called immediately, with the app in
			// multiwindow mode and without finishing first), then we bring the
			// Activity back to the foreground.
			Log.d(TAG, "Android seems to be automatically pausing this Activity. Bringing it back to the foreground.");
			Util.bringToForeground(this);
		} else if (!isFinishing() && !Util.isScreenLocked(this)) {
			// The Activity got paused without finishing while the screen
			// isn't locked, so we're done.
			finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState() called.");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "Activity is exiting.");
		super.onDestroy();
	}
}
