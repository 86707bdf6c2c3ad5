package com.quatevio.android.udm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

/* Wrapper around the Android text to speech engine. Text passed in before the engine is initialized
 * is spoken once initialization completes. The stream volume is boosted while speaking and restored
 * when speech ends.
 */

public class TextToSpeech {

	private static String TAG = "TextToSpeech";
	
	/* Prompts are spoken at the voice prompt speed.
	 */
	public static final int TYPE_PROMPT = 1;

	/* Messages are spoken at the message reading speed, which can be set independently 
	 * of the prompt speed.
	 */
	public static final int TYPE_MESSAGE = 2;
	
	private Context context;
	private SharedPreferences prefs;
	private android.speech.tts.TextToSpeech ttsEngine;
	private int utteranceId;
	private boolean initialized;
	private int streamType;
	private Runnable pendingCallback;
	private AudioManager audioManager;
	private float volumeBoostRatio;  // used to restore the old volume after using a volume boost
	private boolean volumeBoosted;
	private String pendingText;      // used to speak the given text at a later time, once TTS is initialized
	private boolean interruptionsBlocked;  // TRUE if we're in a section of speech that can't be interrupted
	private volatile boolean shutdownPending;  // TRUE if shutdown() is waiting for speech to end
	
	public TextToSpeech(Context context) {
		this.context = context;
		initialized = false;
		pendingText = null;
		pendingCallback = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		volumeBoosted = false;
		utteranceId = 0;
		interruptionsBlocked = false;
		
		// onInit may arrive after speak() has been called. Until then only the latest text and
		// callback are kept, and each earlier call is overwritten.
		ttsEngine = new android.speech.tts.TextToSpeech(this.context, new android.speech.tts.TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				if (status == android.speech.tts.TextToSpeech.SUCCESS) {
					Log.v(TAG,"TTS was successfully initialized.");
					initialized = true;
					ttsEngine.setSpeechRate(1.0f);
					// This is registered only after a successful init. It restores the volume and
					// runs callbacks when speech ends.
					ttsEngine.setOnUtteranceProgressListener(new SpeechProgressListener());
					// If we have pending text to speak, speak it now.
					if ( (pendingText != null) && (pendingText.length() > 0) ) {
						// A pending request is replayed on STREAM_MUSIC at the prompt speed,
						// whatever stream and type were passed when it was queued.
						speak(pendingText,pendingCallback);
					}
				}
				else {
					Log.e(TAG,"Device is not allowing TTS functions. Error code: " + status);
					Util.simpleDialog(TextToSpeech.this.context, null, TextToSpeech.this.context.getString(R.string.not_allowing_tts));
					if (TextToSpeech.this.context instanceof Activity) {
						((Activity) TextToSpeech.this.context).finish();
					}
				}
			}
		});			
		
	}
	
	public void shutdown() {
		if (ttsEngine.isSpeaking()) {
			Log.v(TAG,"TTS was speaking when the Activity was shut down. Waiting until speech is done before shutting down the TTS engine.");
			// Shutdown is deferred until the current utterance ends (onDone, onError or onStop).
			// The caller's own callback for that utterance is dropped.
			shutdownPending = true;
			pendingCallback = null;
		}
		else {
			ttsEngine.stop();
			ttsEngine.shutdown();
		}
	}
	
	/* Prevents interrupt() from stopping the current speech. The block is lifted when the speech
	 * ends.
	 */
	public void blockInterruptions() {
		interruptionsBlocked = true;
	}
	
	/** Speak a resource string, with default parameters.
	 * 
	 * @param resId
	 * @param callback
	 */
	public void speak(int resId,Runnable callback) {
		speak(context.getString(resId),AudioManager.STREAM_MUSIC,TextToSpeech.TYPE_PROMPT,callback);
	}
	
	/**
	 * Speak a string, with default parameters.
	 * 
	 * @param text
	 * @param callback
	 */
	public void speak(String text,Runnable callback) {
		speak(text,AudioManager.STREAM_MUSIC,TextToSpeech.TYPE_PROMPT,callback);
	}
	
	/**
	 * Read a message, with default parameters.
	 * 
	 * @param text
	 * @param callback
	 */
	public void readMessage(String text,Runnable callback) {
		speak(text,AudioManager.STREAM_MUSIC,TextToSpeech.TYPE_MESSAGE,callback);
	}
	
	/**
	 * Speak a string resource.
	 * 
	 * @param resId -- resource ID of the string to speak.
	 * @param streamType -- audio stream to use.
	 * @param type -- can be TextToSpeech.TYPE_PROMPT or TextToSpeech.TYPE_MESSAGE
	 * @param callback -- Runnable to execute when speech completes.
	 */
	public void speak(int resId,int streamType,int type,Runnable callback) {
		speak(context.getString(resId),streamType,type,callback);
	}

	/**
	 * Speak a string.
	 * 
	 * @param text -- the text to speak
	 * @param streamType -- audio stream to use.
	 * @param type -- can be TextToSpeech.TYPE_PROMPT or TextToSpeech.TYPE_MESSAGE
	 * @param callback -- Runnable to execute when speech completes.
	 */
	public void speak(String text,int streamType,int type,Runnable callback) {
		// This is set before the init check, so each speak() call replaces the callback of any
		// earlier one, spoken or not.
		pendingCallback = callback;
		
		if (initialized == false) {
			// TTS isn't ready yet. Save the text to be spoken and speak it later.
			pendingText = text;
		}
		else {       // TTS is ready
			// Interrupt current speech, if any:
			if (ttsEngine.isSpeaking()) {
				// Restoring here clears the boosted flag, so boostVolume() below scales from the
				// unboosted volume instead of skipping.
				Log.d(TAG,"A new command to speak was issued while the app was speaking.");
				ttsEngine.stop();
				restoreVolume();
			}
			// Each utterance gets a new id. onDone compares against it, so a stopped earlier
			// utterance does not run the current callback.
			utteranceId++;
			pendingText = null;
			
			// Any type other than TYPE_PROMPT gets the message reading speed.
			if (type == TYPE_PROMPT) {
				ttsEngine.setSpeechRate(prefs.getFloat("tts_voice_prompt_speed", 1.0f));
			}
			else {
				ttsEngine.setSpeechRate(prefs.getFloat("tts_message_reading_speed", 1.0f));
			}

			
			// Turn off the listening bar, if it's showing.
			if (context instanceof UdmActivity) {
				final UdmActivity activity = (UdmActivity) context;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity.isListeningBarShowing()) {
							activity.showListeningBar(UdmActivity.ListeningState.DISABLED);
						}
					}
				});
			}
			
			this.streamType = streamType;
			boostVolume();
			
			// Before API 21 the stream and utterance id go in a string map. From 21 on, the id is
			// a separate argument.
			if (Build.VERSION.SDK_INT < 21) {
				HashMap<String,String> ttsParms = new HashMap<String,String>();
				ttsParms.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM,String.valueOf(streamType));
				ttsParms.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,(Integer.valueOf(utteranceId)).toString());
				ttsEngine.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, ttsParms);
			}
			else {    // Android Lollipop and above
				Bundle bundle = new Bundle();
				bundle.putInt(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM, streamType);
				ttsEngine.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, bundle, (Integer.valueOf(utteranceId)).toString());				
			}
		}
	}
	
	/* This interrupts speech, unless interruptions are blocked. In both cases the pending
	 * callback is dropped.
	 */
	public void interrupt() {
		// When nothing is speaking, neither branch runs and the pending callback is kept.
		if (ttsEngine.isSpeaking() && (interruptionsBlocked == false) ) {
			pendingCallback = null;
			ttsEngine.stop();
			restoreVolume();
		}
		if (ttsEngine.isSpeaking() && (interruptionsBlocked == true) ) {
			pendingCallback = null;
		}
	}
	
	public synchronized void boostVolume() {
		if (volumeBoosted == false) {
			int volume = audioManager.getStreamVolume(streamType);
			// A zero volume would give a ratio of 0/0, so no boost is applied and restoreVolume()
			// stays a no-op.
			if (volume == 0) {
				Log.d(TAG,"Current volume is zero. Not attempting to boost volume.");
				return;
			}			
			float newVolume = ((Integer) volume).floatValue() * prefs.getFloat("tts_volume_boost",1.3f);

			if (newVolume > ((Integer) (audioManager.getStreamMaxVolume(streamType))).floatValue()) {
				newVolume = ((Integer) (audioManager.getStreamMaxVolume(streamType))).floatValue();
			}

			// The ratio uses the unrounded target. With volume 12, factor 1.3 and max 15, 15.6 is
			// capped to 15 and the ratio is 1.25. Volume 7 gives 9.1, set as 9, ratio 1.3.
			volumeBoostRatio = newVolume / ((Integer) volume).floatValue();

			audioManager.setStreamVolume(streamType, Math.round(newVolume), 0);
			volumeBoosted = true;
		}
	}
	
	public synchronized void restoreVolume() {
		if (volumeBoosted) {
			// This divides the current volume, not a saved one, so a change made during speech
			// carries through. For example 15 / 1.25 = 12, and 9 / 1.3 = 6.9, rounded to 7.
			float newVolume = ((Integer) audioManager.getStreamVolume(streamType)).floatValue() / volumeBoostRatio;
			audioManager.setStreamVolume(streamType, Math.round(newVolume), 0);
			volumeBoosted = false;
		}
	}

	private synchronized void restoreVolumeFor(String uttId) {
		if (String.valueOf(utteranceId).equals(uttId)) {
			restoreVolume();
		}
	}

	private void shutdownIfPending(String uttId) {
		if (shutdownPending && String.valueOf(utteranceId).equals(uttId)) {
			shutdownPending = false;
			try {
				ttsEngine.shutdown();
			} catch (IllegalArgumentException e) {
				// Ignored.
			}
		}
	}

	/* Restores the volume when the current utterance ends and runs the pending callback for it.
	 */
	private class SpeechProgressListener extends UtteranceProgressListener {

		@Override
		public void onDone(String uttId) {
			restoreVolumeFor(uttId);
			shutdownIfPending(uttId);
			interruptionsBlocked = false;
			int completedId = Integer.parseInt(uttId);
			// A completion whose id is not the latest runs nothing, because the callback belongs
			// to the newest speak() call.
			if ( (utteranceId == completedId) || (pendingCallback == null) ) {
				if (pendingCallback != null) {
					// Runs on the UI thread when the context is an Activity, otherwise on the
					// listener's thread.
					if (context instanceof Activity) {
						((Activity) context).runOnUiThread(pendingCallback);
					}
					else {
						pendingCallback.run();
					}
				}
			}
			else {
				Log.d(TAG,"Utterance ID " + completedId + " just completed, but current utterance ID is " + utteranceId + ". Not executing runnable.");
			}
		}
		
		@Override
		public void onError(String uttId) {
			restoreVolumeFor(uttId);
			shutdownIfPending(uttId);
			interruptionsBlocked = false;
			Log.d(TAG,"A TTS error occurred.");
		}
		
		@Override
		public void onError(String uttId,int errorCode) {
			restoreVolumeFor(uttId);
			shutdownIfPending(uttId);
			interruptionsBlocked = false;
			Log.d(TAG,"A TTS error occurred. Error Code: " + errorCode);
		}
		
		@Override
		public void onStart(String uttId) {
		}
		
		/**
		 * After stop(), speech ends here rather than in onDone, so the pending callback is not
		 * run.
		 */
		@Override
		public void onStop(String uttId,boolean onInterrupt) {
			restoreVolumeFor(uttId);
			shutdownIfPending(uttId);
			interruptionsBlocked = false;
			Log.v(TAG,"TTS was interrupted. Interrupted Flag: " + onInterrupt);
		}
	}

}
