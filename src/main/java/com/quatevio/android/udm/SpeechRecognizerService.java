package com.quatevio.android.udm;

import static com.quatevio.android.udm.SpeechRecognizerInterface.*;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The service behind SpeechRecognizerInterface. It drives TriggerPhraseService for the trigger
 * phrases, records and recognises commands, menu items, messages and raw audio, shuts the app
 * down on ACTION_SHUTDOWN and, while it runs, hands ringing calls to IncomingCallHandler.
 */
public class SpeechRecognizerService extends Service {
	private static final String TAG = "SpeechRecognizerService";
	private static final int RATE = 16000;
	private static final int LOUD = 2000;	// peak sample level taken as speech

	/** Set before leaving for another app's screen, so the floating buttons are skipped once. */
	public static boolean _disableButtonBarOneTime = false;
	public static boolean _isRunning = false;
	/** False while a caller (IncomingCallHandler) plays its own beep. */
	private static boolean _beepBeforeSpeech = true;

	public static void startBeepBeforeSpeech() { _beepBeforeSpeech = true; }
	public static void stopBeepBeforeSpeech() { _beepBeforeSpeech = false; }

	private SharedPreferences _prefs;
	private RecognizerManager _recognizers;
	private final Handler _main = new Handler(Looper.getMainLooper());
	private Messenger _client;	// the registered SpeechRecognizerInterface
	private Messenger _trigger;	// TriggerPhraseService, once bound
	private int _pendingTrigger;	// trigger request made before the binding came up
	private String _triggerSettings;
	private boolean _triggerInBackground, _btInput, _ringHandled;
	private Operation _op;
	private BroadcastReceiver _receiver;

	private final Messenger _messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REGISTER_CLIENT:
				_client = msg.replyTo;
				reply(SPEECH_RECOGNITION_READY, 0, null);
				break;
			case UNREGISTER_CLIENT:
				if (msg.replyTo != null && msg.replyTo.equals(_client)) {
					_client = null;
					cancel();
					if (!_triggerInBackground)
						toTrigger(TriggerPhraseService.MESSAGE_STOP_LISTENING);
				}
				break;
			case START_LISTENING_FOR_TRIGGER:
				cancel();
				_triggerInBackground = msg.arg2 == 1 || _prefs.getBoolean("listen_in_background", true);
				toTrigger(msg.arg1 == 1 ? TriggerPhraseService.MESSAGE_LISTEN_FOR_BOTH_TRIGGERS
						: TriggerPhraseService.MESSAGE_LISTEN_FOR_PHONE_TRIGGER);
				break;
			case STOP_LISTENING_FOR_TRIGGER:
				toTrigger(TriggerPhraseService.MESSAGE_STOP_LISTENING);
				break;
			case CANCEL_OPERATION:
				cancel();
				break;
			case GET_BLUETOOTH_STATUS:
				reply(BLUETOOTH_STATUS, _btInput ? 1 : 0, null);
				break;
			case SETUP_BLUETOOTH_SPEECH_REC:
				setupBluetooth(false);
				break;
			case LISTEN_FOR_COMMAND:
			case LISTEN_FOR_MENU_ITEM:
			case LISTEN_FOR_MESSAGE:
			case CAPTURE_RAW_AUDIO:
				// One microphone: the trigger search stops while we listen.
				cancel();
				toTrigger(TriggerPhraseService.MESSAGE_STOP_LISTENING);
				_op = new Operation(msg.what, msg.arg1 == 1, msg.getData());
				_op.start();
				break;
			}
		}
	});

	private final Messenger _triggerReplies = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TriggerPhraseService.MESSAGE_TRIGGER_ERROR)
				reply(TRIGGER_ERROR, 0, msg.getData());
			else if (msg.what == TriggerPhraseService.MESSAGE_PHONE_TRIGGER_HEARD
					|| msg.what == TriggerPhraseService.MESSAGE_ALEXA_TRIGGER_HEARD)
				triggerHeard(msg.what == TriggerPhraseService.MESSAGE_ALEXA_TRIGGER_HEARD);
		}
	});

	private final ServiceConnection _triggerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			_trigger = new Messenger(service);
			if (_pendingTrigger != 0)
				toTrigger(_pendingTrigger);
			_pendingTrigger = 0;
		}

		public void onServiceDisconnected(ComponentName name) {
			_trigger = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		_isRunning = true;
		Util.init(this);
		_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		_recognizers = new RecognizerManager(this);
		_recognizers.queryForSpeechRecognizers();

		Bundle settings = triggerSettings();
		_triggerSettings = settings.toString();
		Intent trigger = new Intent(this, TriggerPhraseService.class);
		startService(new Intent(trigger).putExtras(settings));
		bindService(trigger, _triggerConnection, BIND_AUTO_CREATE);

		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!"com.quatevio.android.udm.bluetooth".equals(intent.getAction()))
					onPhoneState(intent);
				else if (intent.getBooleanExtra("is_connected", false))
					setupBluetooth(true);
				else
					stopBluetooth();
			}
		};
		IntentFilter filter = new IntentFilter("com.quatevio.android.udm.bluetooth");
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(_receiver, filter);
		setupBluetooth(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
			Log.i(TAG, "Shutting down the app.");
			sendBroadcast(new Intent(FlavorInfo.SHUTDOWN_ACTION));
			reply(SHUTDOWN, 0, null);
			cancel();
			sendBroadcast(new Intent(TriggerPhraseService.ACTION_QUIT));
			Util.sendSessionReport(this);
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _messenger.getBinder();
	}

	@Override
	public void onDestroy() {
		cancel();
		unregisterReceiver(_receiver);
		unbindService(_triggerConnection);
		stopBluetooth();
		_isRunning = false;
		super.onDestroy();
	}

	private void reply(int what, int arg1, Bundle data) {
		if (_client == null) {
			Log.d(TAG, "No client for message " + what);
			return;
		}
		Message msg = Message.obtain(null, what, arg1, 0);
		if (data != null)
			msg.setData(data);
		try {
			_client.send(msg);
		} catch (RemoteException e) {
			Log.w(TAG, "Can't reach the client.", e);
		}
	}

	private void cancel() {
		if (_op != null)
			_op.cancel();
		_op = null;
	}

	/** The extras TriggerPhraseService reads, from the settings. */
	private Bundle triggerSettings() {
		Bundle b = new Bundle();
		b.putString("phone_trigger_phrase", _prefs.getString("trigger_phrase", ""));
		b.putString("alexa_trigger_phrase", _prefs.getString("trigger_phrase_alexa", ""));
		b.putInt("phone_sensitivity", _prefs.getInt("trigger_sensitivity", 50));
		b.putInt("alexa_sensitivity", _prefs.getInt("trigger_sensitivity_alexa", 50));
		b.putBoolean("listen_in_background", _prefs.getBoolean("listen_in_background", true));
		b.putInt("read_automatically", _prefs.getInt("read_automatically", 2));
		b.putBoolean("send_automatic_reply", _prefs.getBoolean("send_automatic_reply", false));
		return b;
	}

	/** Sends a request to TriggerPhraseService, resetting it first when the settings changed. */
	private void toTrigger(int what) {
		if (_trigger == null) {
			_pendingTrigger = what == TriggerPhraseService.MESSAGE_STOP_LISTENING ? 0 : what;
			return;
		}
		Bundle settings = triggerSettings();
		if (what != TriggerPhraseService.MESSAGE_STOP_LISTENING && !settings.toString().equals(_triggerSettings)) {
			_triggerSettings = settings.toString();
			sendToTrigger(TriggerPhraseService.MESSAGE_RESET, settings);
		}
		sendToTrigger(what, null);
	}

	private void sendToTrigger(int what, Bundle data) {
		Message msg = Message.obtain(null, what);
		msg.replyTo = _triggerReplies;
		if (data != null)
			msg.setData(data);
		try {
			_trigger.send(msg);
		} catch (RemoteException e) {
			Log.e(TAG, "Can't reach TriggerPhraseService.", e);
		}
	}

	private void triggerHeard(boolean alexa) {
		if (_client != null) {
			reply(TRIGGER_RECEIVED, alexa ? 1 : 0, null);
			return;
		}
		if (!_triggerInBackground)
			return;
		// No screen is up: bring one forward for the command, as BluetoothVoiceCommand does.
		Intent intent = new Intent(this, _prefs.getBoolean("is_alexa_enabled", false)
				? AlexaActivity.class : MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("get_command", true);
		intent.putExtra("is_alexa", alexa);
		intent.putExtra("move_to_background_after_command", true);
		startActivity(intent);
	}

	/** Routes the microphone through a Bluetooth headset when the settings ask for it. */
	private void setupBluetooth(boolean deviceConnected) {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (_btInput || !_prefs.getBoolean("use_bluetooth_for_speec_rec", false)
				|| !(deviceConnected || headsetConnected()) || !am.isBluetoothScoAvailableOffCall())
			return;
		am.startBluetoothSco();
		am.setBluetoothScoOn(true);
		_btInput = true;
	}

	private boolean headsetConnected() {
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		return bt != null && bt.getProfileConnectionState(BluetoothProfile.HEADSET)
				== BluetoothProfile.STATE_CONNECTED;
	}

	private void stopBluetooth() {
		if (!_btInput)
			return;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		am.setBluetoothScoOn(false);
		am.stopBluetoothSco();
		_btInput = false;
	}

	/** Starts IncomingCallHandler once per ringing call, unless the settings leave calls alone. */
	private void onPhoneState(Intent intent) {
		if (!TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
			_ringHandled = false;
			return;
		}
		// From Android 10 the number comes in a second broadcast, to apps that may read the call log.
		if (_ringHandled || IncomingCallHandler._isRunning
				|| (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) && checkCallingOrSelfPermission(
						android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED))
			return;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (_prefs.getBoolean("ignore_calls", false)
				|| (_prefs.getBoolean("ignore_calls_in_background", false) && !UdmActivity.isVisible())
				|| (_prefs.getBoolean("dont_process_calls_if_bt_on", false)
						&& (am.isBluetoothScoOn() || am.isBluetoothA2dpOn())))
			return;
		_ringHandled = true;
		// The ringer is silenced so the caller's name is heard; IncomingCallHandler restores it.
		boolean muted = Util.isAudioStreamMuted(this, AudioManager.STREAM_RING);
		Util.setAudioStreamMute(this, AudioManager.STREAM_RING, true);
		Intent handler = new Intent(this, IncomingCallHandler.class);
		handler.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		handler.putExtra("number", intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
		handler.putExtra("ring_mute_status", muted);
		startActivity(handler);
	}

	/** One command, menu, message or capture request: beep, record until the speech ends,
	 * recognise and reply.
	 */
	private class Operation implements Runnable, RecognitionListener,
			StreamingSpeechRecognizer.ConnectionOpenListener, StreamingSpeechRecognizer.SpeechToTextListener {
		private final int _what, _error;
		private final boolean _wantAudio;
		private final String _arg;	// command prefix or menu file name
		private final ByteArrayOutputStream _audio = new ByteArrayOutputStream();
		private volatile boolean _cancelled;
		private volatile PipedOutputStream _pipe;
		private StreamingSpeechRecognizer _rec;
		private android.speech.SpeechRecognizer _android;
		private int _ms;	// milliseconds recorded

		Operation(int what, boolean wantAudio, Bundle data) {
			_what = what;
			_error = what == LISTEN_FOR_COMMAND ? COMMAND_ERROR : what == LISTEN_FOR_MENU_ITEM ? MENU_ERROR
					: what == LISTEN_FOR_MESSAGE ? MESSAGE_ERROR : CAPTURE_ERROR;
			_wantAudio = wantAudio;
			_arg = data.getString(what == LISTEN_FOR_MENU_ITEM ? "menu_name" : "prefix");
		}

		void start() {
			boolean useAndroid;
			String type;
			if (_what == LISTEN_FOR_COMMAND) {
				useAndroid = _prefs.getBoolean("use_google_for_commands", false);
				type = _recognizers.getCommandRecognizer();
			} else if (_what == LISTEN_FOR_MENU_ITEM) {
				useAndroid = _prefs.getBoolean("use_android_for_menus", false);
				type = _recognizers.getMenuRecognizer();
			} else if (_what == LISTEN_FOR_MESSAGE) {
				// Android's recogniser gives no audio.
				useAndroid = !_wantAudio && _prefs.getBoolean("use_google_for_messages", false);
				type = _wantAudio ? _recognizers.getAudioRecordingRecognizer() : _recognizers.getMessageRecognizer();
			} else {
				beepThenListen();
				return;
			}
			if (useAndroid) {
				_android = android.speech.SpeechRecognizer.createSpeechRecognizer(SpeechRecognizerService.this);
				_android.setRecognitionListener(this);
				beepThenListen();
			} else {
				_rec = RecognizerManager.WATSON_RECOGNIZER.equals(type) ? new WatsonRecognizer(SpeechRecognizerService.this)
						: new WitRecognizer(SpeechRecognizerService.this);
				_rec.openConnection(this);
			}
		}

		void cancel() {
			_cancelled = true;
			if (_rec != null)
				_rec.cancel();
			if (_android != null)
				_android.destroy();
			closePipe();
		}

		private void beepThenListen() {
			MediaPlayer beep = _beepBeforeSpeech
					? MediaPlayer.create(SpeechRecognizerService.this, R.raw.speech_rec_beep) : null;
			if (beep == null) {
				listen();
				return;
			}
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					listen();
				}
			});
			beep.start();
		}

		private void listen() {
			if (_cancelled)
				return;
			if (_android == null) {
				new Thread(this).start();
				return;
			}
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
			_android.startListening(intent);
		}

		/** Recording thread: 16 kHz mono PCM until a second of silence after speech (two for
		 * messages), six seconds without speech, or thirty in all. The recogniser gets it
		 * big-endian, as Wit's and Watson's content types say.
		 */
		public void run() {
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(RATE,
					AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();
				Log.e(TAG, "Can't initialize the audio recorder.");
				closePipe();
				_main.post(new Runnable() {
					public void run() {
						if (!_cancelled)
							fail(ERROR_MISC);
					}
				});
				return;
			}
			recorder.startRecording();
			byte[] buf = new byte[RATE / 5], swapped = new byte[buf.length];	// 100 ms
			boolean heard = false;
			int silentMs = 0, endMs = _what == LISTEN_FOR_MESSAGE ? 2000 : 1000;
			while (!_cancelled && _ms < 30000 && (heard ? silentMs < endMs : _ms < 6000)) {
				int n = recorder.read(buf, 0, buf.length);
				if (n <= 0)
					break;
				int peak = 0;
				for (int i = 0; i + 1 < n; i += 2) {
					peak = Math.max(peak, Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8))));
					swapped[i] = buf[i + 1];
					swapped[i + 1] = buf[i];
				}
				_audio.write(buf, 0, n);
				PipedOutputStream pipe = _pipe;
				if (pipe != null) {
					try {
						pipe.write(swapped, 0, n);
					} catch (IOException e) {
						_pipe = null;
					}
				}
				_ms += n / 32;
				silentMs = peak > LOUD ? 0 : silentMs + n / 32;
				if (peak > LOUD && !heard) {
					heard = true;
					_main.post(new Runnable() {
						public void run() {
							onBeginningOfSpeech();
						}
					});
				}
			}
			recorder.stop();
			recorder.release();
			closePipe();
			final boolean speech = heard;
			_main.post(new Runnable() {
				public void run() {
					recorded(speech);
				}
			});
		}

		private void closePipe() {
			PipedOutputStream pipe = _pipe;
			_pipe = null;
			try {
				if (pipe != null)
					pipe.close();
			} catch (IOException e) {
				Log.d(TAG, "Can't close the audio pipe.", e);
			}
		}

		private void recorded(boolean heard) {
			if (_cancelled)
				return;
			if (!heard) {
				if (_rec != null)
					_rec.cancel();
				fail(ERROR_TIMEOUT);
			} else if (_rec == null) {
				reply(CAPTURE_END_OF_SPEECH, 0, null);
				Bundle b = new Bundle();
				b.putByteArray("rawAudio", _audio.toByteArray());
				done(CAPTURE_INFO, 0, b);
			} else {
				reply(SHOW_PROCESSING_MESSAGE, 0, null);
				_rec.getResults(this);
			}
		}

		/** Answers the client from the recognised texts, best first. */
		private void deliver(ArrayList<String> texts) {
			if (_cancelled)
				return;
			if (texts == null)
				texts = new ArrayList<String>();
			for (int i = texts.size() - 1; i >= 0; i--)
				if (texts.get(i) == null || texts.get(i).trim().length() == 0)
					texts.remove(i);
			SpeechParser parser = SpeechParser.getSpeechParser(SpeechRecognizerService.this);
			Bundle b = new Bundle();
			if (_what == LISTEN_FOR_COMMAND) {
				if (Util.isValid(_arg))
					for (int i = 0; i < texts.size(); i++)
						texts.set(i, _arg + " " + texts.get(i));
				int id = parser.parseCommand(b, texts);
				done(COMMAND_INFO, id, b);
			} else if (texts.isEmpty()) {
				fail(_what == LISTEN_FOR_MENU_ITEM ? ERROR_TIMEOUT : ERROR_RETRY);
			} else if (_what == LISTEN_FOR_MENU_ITEM) {
				b.putString("text", menuItem(texts));
				done(MENU_ITEM_INFO, 0, b);
			} else if (parser.removeTrailingPunctuation(texts.get(0)).trim()
					.equalsIgnoreCase(getString(R.string.spoken_cancel))) {
				fail(ERROR_CANCEL);
			} else {
				b.putString("text", parser.tweakAsrText(texts.get(0)));
				b.putStringArrayList("all_candidates", texts);
				// The callers join pieces and add their own header: raw PCM, as recorded.
				if (_wantAudio)
					b.putByteArray("wavAudio", _audio.toByteArray());
				done(MESSAGE_INFO, 0, b);
			}
		}

		/** The longest item of the menu file said as whole words, else the first text (which the
		 * callers treat as not understood).
		 */
		private String menuItem(ArrayList<String> texts) {
			ArrayList<String> items = new ArrayList<String>();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(_arg), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; )
					if (line.trim().length() > 0)
						items.add(line.trim());
				reader.close();
			} catch (Exception e) {
				Log.e(TAG, "Can't read menu " + _arg, e);
			}
			for (String text : texts) {
				String words = " " + text.toLowerCase().replaceAll("[^\\p{L}\\p{N}']+", " ") + " ";
				String best = null;
				for (String item : items)
					if (words.contains(" " + item.toLowerCase() + " ") && (best == null || item.length() > best.length()))
						best = item;
				if (best != null)
					return best;
			}
			return texts.get(0);
		}

		private void done(int what, int arg1, Bundle data) {
			reply(what, arg1, data);
			if (_android != null)
				_android.destroy();
			if (_op == this)
				_op = null;
		}

		private void fail(int errorType) {
			done(_error, errorType, null);
		}

		private void networkError() {
			reply(SHOW_INTERNET_CONNECTION_WARNING, 0, null);
			fail(ERROR_NETWORK);
		}

		// StreamingSpeechRecognizer callbacks
		public void onSuccess() {
			_pipe = new PipedOutputStream();
			_rec.transmitAudioData(_pipe);
			beepThenListen();
		}

		public void onError(IOException e) {
			if (!_cancelled)
				networkError();
		}

		public void onSuccess(String[] results) {
			if (_cancelled)
				return;
			_recognizers.reportRecognizerUsage(_rec.getType(), _ms);
			deliver(new ArrayList<String>(Arrays.asList(results)));
		}

		public void onNetworkError() {
			if (!_cancelled)
				networkError();
		}

		public void onMiscError() {
			if (!_cancelled)
				fail(ERROR_MISC);
		}

		// RecognitionListener callbacks (Android's recogniser; onBeginningOfSpeech also ours)
		public void onBeginningOfSpeech() {
			if (!_cancelled && _what == LISTEN_FOR_COMMAND)
				reply(COMMAND_SPEECH_HEARD, 0, null);
			else if (!_cancelled && _what == CAPTURE_RAW_AUDIO)
				reply(CAPTURE_SPEECH_HEARD, 0, null);
		}

		public void onEndOfSpeech() {
			reply(SHOW_PROCESSING_MESSAGE, 0, null);
		}

		public void onError(int error) {
			if (_cancelled)
				return;
			if (error == android.speech.SpeechRecognizer.ERROR_NO_MATCH)
				deliver(null);
			else if (error == android.speech.SpeechRecognizer.ERROR_NETWORK
					|| error == android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
				networkError();
			else
				fail(error == android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT ? ERROR_TIMEOUT : ERROR_MISC);
		}

		public void onResults(Bundle results) {
			deliver(results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION));
		}

		public void onReadyForSpeech(Bundle params) {}
		public void onRmsChanged(float rmsdB) {}
		public void onBufferReceived(byte[] buffer) {}
		public void onPartialResults(Bundle partialResults) {}
		public void onEvent(int eventType, Bundle params) {}
	}
}
