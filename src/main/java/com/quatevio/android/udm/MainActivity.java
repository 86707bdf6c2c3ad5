package com.quatevio.android.udm;

import android.app.NotificationManager;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: it listens for the trigger phrase and for voice commands and carries them out,
 * and shows the main menu, messages, and the music panel. AlexaActivity extends it.
 */
public class MainActivity extends UdmActivity implements MusicPlayers.Callbacks {
	protected String TAG = Log.className(this);

	// The parts of the screen that changeLayout() shows.
	public enum Layout {MAIN_MENU, MESSAGE, MUSIC_PLAYING, ALEXA_SPEAKING, LISTENING_FOR_ALEXA_COMMAND}
	protected Layout _currentLayout;

	// Indexed by SpeechParser's message_app (0: none named, 1 SMS, 2 Facebook, 3 WhatsApp,
	// 4 Hangouts). APPS holds the "app" extra of new_unread_message for the same index.
	private static final Class<?>[] COMPOSERS = {SmsNewMsgComposer.class, SmsNewMsgComposer.class,
		FacebookComposer.class, WhatsAppComposer.class, HangoutsComposer.class};
	private static final Class<?>[] REVIEWERS = {SmsReviewer.class, SmsReviewer.class,
		FacebookReviewer.class, WhatsAppReviewer.class, HangoutsReviewer.class,
		TwitterDirectMsgReviewer.class};
	private static final String[] APPS = {"", "sms", "facebook", "whatsapp", "hangouts", "twitter"};

	// Taken while a command is entered and carried out; the message readers wait for it.
	protected UserInteractionSemaphore _uiSemaphore;
	protected GuardTimer _srInitGuardTimer = new GuardTimer(), _commandDelayTimer = new GuardTimer();
	protected boolean _isFirstResume, _isCurrentlyPaused, _isSpeechRecInitialized,
		_isListeningForTrigger, _isListeningForCommand, _listenForCommand,
		_moveToBackgroundAfterCommand, _playMusicOnResume, _isPausedDueToInterruption,
		_moveToBackgroundAfterInterruption, _shouldBeInSplitScreen, _bluetoothAudioInputUsed,
		_musicPlaying, _isMetadataShowing;
	protected Runnable _listeningBarRunnable, _backRunnable, _swipeUpRunnable, _swipeDownRunnable;
	protected MusicPlayer _musicPlayer;
	protected MediaMetadataCompat _lastMetadata;
	protected String _lastMetadataPackage;
	// Shown by the ALEXA_SPEAKING layout: HTML lines, and an image object with "sources".
	protected String _alexaMetadata;
	protected JSONObject _alexaImage;

	// The app of the latest unread message, read first by chooseMessageAppForReading().
	private String unreadMessageApp;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The main screen starts the speech recognizer service rather than finishing without it.
		_finishIfSpeechRecNotRunning = false;
		setContentView(R.layout.main);
		_isFirstResume = true;
		_uiSemaphore = new UserInteractionSemaphore();
		_shouldBeInSplitScreen = Util.isSplitScreenAvailable(this);
		_swipeUpRunnable = volumeRunnable(true);
		_swipeDownRunnable = volumeRunnable(false);
		MusicPlayers.setCallbacks(this);
		attach(R.id.main_menu_voice_button, () -> listenForCommand(null));
		attach(R.id.main_menu_messages_button, this::chooseMessageAppForReading);
		attach(R.id.main_menu_music_button, () -> changeLayout(Layout.MUSIC_PLAYING));

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.endsWith("check_default_player_link")) {
					checkMusicPlayerLink(false);
				} else if (action.endsWith("perform_status_checks")) {
					performStatusChecks();
				} else if (action.endsWith("new_unread_message")) {
					unreadMessageApp = intent.getStringExtra("app");
				} else {
					// A call or message reader is about to come up: stop talking, and pause the
					// music until this screen is back.
					_tts.interrupt();
					_isPausedDueToInterruption = true;
					_moveToBackgroundAfterInterruption = _isCurrentlyPaused;
					if (_musicPlaying && _musicPlayer != null) {
						_musicPlayer.pause();
						_playMusicOnResume = true;
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"check_default_player_link", "perform_status_checks",
				"new_unread_message", "action_interruption_pending"}) {
			filter.addAction("com.quatevio.android.udm." + action);
		}
		registerReceiver(receiver, filter);

		changeLayout(Layout.MAIN_MENU);
		readExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		readExtras(intent);
	}

	// Reads the extras of a command request (floating or headset button, trigger in the
	// background) and of a tip notification (Notifier).
	private void readExtras(Intent intent) {
		Bundle b = intent == null ? null : intent.getExtras();
		if (b == null) return;
		if (b.containsKey("get_command")) {
			_listenForCommand = true;
			_moveToBackgroundAfterCommand = b.getBoolean("move_to_background_after_command", true);
		}
		if (b.getBoolean("from_notification")) {
			Log.i(TAG, "Opened from notification " + b.getString("notification_key"));
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(Notifier.NOTIF_ID);
			if (b.getBoolean("requires_add_on") && (AddOns.getLicenseState(this) == 2)) {
				openPrefs(true);
			} else if (Util.isValid(b.getString("tip_text"))
					&& (!b.getBoolean("requires_alexa") || (this instanceof AlexaActivity))) {
				Util.simpleDialog(this, null, b.getString("tip_text"));
			}
		}
	}

	@Override
	public void onResume() {
		_isCurrentlyPaused = false;
		_srInitGuardTimer.start(3000, () -> showMessage(getString(R.string.processing), false));
		super.onResume();
	}

	@Override
	protected void onSpeechRecognizerConnected() {
		unlockScreenOrientation();
		_srInitGuardTimer.stop();
		if (_currentLayout == Layout.MESSAGE) changeLayout(Layout.MAIN_MENU);
		_isPausedDueToInterruption = false;
		_isSpeechRecInitialized = true;
		checkGdprConsent();
		if (_isFirstResume) checkMusicPlayerLink(true);
		if (_shouldBeInSplitScreen && !isInMultiWindowMode()) {
			sendBroadcast(new Intent("com.quatevio.android.udm.split_screen"));
		}
		_shouldBeInSplitScreen = false;

		if (_listenForCommand && (_speechRec != null)) {
			_listenForCommand = false;
			_playMusicOnResume = false;
			// In split-screen the command waits half a second for the window to settle.
			_commandDelayTimer.start(isInMultiWindowMode() ? 500 : 0, () -> listenForCommand(null));
		} else if (_playMusicOnResume && (_musicPlayer != null) && (_speechRec != null)) {
			// Back from a call or message: the music goes on, and trigger listening waits until
			// it stops (onPlaybackStateChanged).
			_playMusicOnResume = false;
			_musicPlayer.play();
			changeLayout(Layout.MUSIC_PLAYING);
			_uiSemaphore.release();
		} else {
			if (_isFirstResume) autoStartDefaultMusicPlayer();
			performStatusChecks();
			if (_speechRec == null) return;
			listenForTrigger();
		}
		if (_moveToBackgroundAfterInterruption) {
			_moveToBackgroundAfterInterruption = false;
			if (!isInMultiWindowMode()) moveTaskToBack(true);
		}
	}

	@Override
	protected void onSpeechRecognizerError(String message) {
		_srInitGuardTimer.stop();
		showMessage(message, false);
		_tts.speak(message, null);
	}

	// Shows the message in a progress dialog, or in the message area.
	public void showMessage(String message, boolean inProgressDialog) {
		if (inProgressDialog) {
			showBasicProgressDialog(message);
			return;
		}
		changeLayout(Layout.MESSAGE);
		showWarning(0, 0, message);
	}

	public void changeLayout(Layout layout) {
		_currentLayout = layout;
		boolean alexa = this instanceof AlexaActivity, splitScreen = isInMultiWindowMode();
		show(R.id.main_menu_wrapper, layout == Layout.MAIN_MENU);
		show(R.id.message_wrapper, layout == Layout.MESSAGE);
		show(R.id.command_listening_anim_wrapper, layout == Layout.LISTENING_FOR_ALEXA_COMMAND);
		show(R.id.music_playing_root, (layout == Layout.MUSIC_PLAYING) || (layout == Layout.ALEXA_SPEAKING));
		show(R.id.main_menu_alexa_button, alexa && !splitScreen);
		show(R.id.main_menu_ss_alexa_button, alexa && splitScreen);
		if (layout == Layout.LISTENING_FOR_ALEXA_COMMAND) {
			showListeningAnimLow();
		} else if (layout == Layout.MUSIC_PLAYING) {
			// AlexaActivity puts its own controls on these views while Alexa speaks.
			attach(R.id.music_playing_root, null);
			attach(R.id.music_playing_top_bar_selector, this::chooseMusicPlayer);
			attach(R.id.music_playing_previous_button, () -> musicControl(SpeechParser.PREVIOUS_TRACK));
			attach(R.id.music_playing_pause_button, () -> musicControl(0));
			attach(R.id.music_playing_next_button, () -> musicControl(SpeechParser.NEXT_TRACK));
			attach(R.id.music_playing_volume_down_button, _swipeDownRunnable);
			attach(R.id.music_playing_volume_up_button, _swipeUpRunnable);
			attach(R.id.music_playing_message_button, this::chooseMessageAppForReading);
			updateMusicPanel();
		} else if (layout == Layout.ALEXA_SPEAKING) {
			_isMetadataShowing = false;
			showPanel(getDrawable(R.drawable.alexa_icon_white_24dp), getString(R.string.alexa),
					Html.fromHtml(_alexaMetadata == null ? "" : _alexaMetadata), null, true);
			if (_alexaImage != null) {
				try {
					loadUrlIntoImageView(this, _alexaImage.getJSONArray("sources").getJSONObject(0)
							.getString("url"), (ImageView) findViewById(R.id.music_playing_album_art));
				} catch (JSONException e) {
					Log.d(TAG, "No image URL in " + _alexaImage, e);
				}
			}
		}
	}

	private void show(int id, boolean visible) {
		findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// Fills the music panel: the player (or Alexa) in the top bar, the text, the art, and the
	// play/pause button.
	private void showPanel(Drawable icon, CharSequence name, CharSequence text, Bitmap art,
			boolean playing) {
		((ImageView) findViewById(R.id.music_playing_app_icon)).setImageDrawable(icon);
		((TextView) findViewById(R.id.music_playing_app_name)).setText(name);
		((TextView) findViewById(R.id.music_playing_metadata)).setText(text);
		((ImageView) findViewById(R.id.music_playing_album_art)).setImageBitmap(art);
		((ImageView) findViewById(R.id.music_playing_pause_button)).setImageResource(
				playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void updateMusicPanel() {
		MusicPlayer mp = _musicPlayer;
		MediaDescriptionCompat d = ((mp == null) || (mp.lastMetadata == null)) ? null
				: mp.lastMetadata.getDescription();
		_isMetadataShowing = d != null;
		CharSequence text = "";
		if ((d != null) && (d.getTitle() != null)) {
			text = (d.getSubtitle() == null) ? d.getTitle() : d.getTitle() + "\n" + d.getSubtitle();
		}
		showPanel(mp == null ? null : mp.appIcon, mp == null ? "" : mp.name, text,
				d == null ? null : d.getIconBitmap(), _musicPlaying);
	}

	public void showListeningAnimHigh() {
		animateListening(1f);
	}

	public void showListeningAnimLow() {
		animateListening(0.6f);
	}

	private void animateListening(float scale) {
		View v = findViewById(R.id.command_listening_animation);
		v.setVisibility(View.VISIBLE);
		v.animate().scaleX(scale).scaleY(scale).setDuration(200);
	}

	// Taps run the action; swipes up and down change the volume, and on the music panel left
	// and right go to the previous and next track.
	private void attach(int id, final Runnable tap) {
		View view = findViewById(id);
		// Touches go to the detector; a click (accessibility, keys) runs the tap as well.
		if (tap != null) view.setOnClickListener(v -> tap.run());
		SwipeAndTapDetector.attachListeners(this, view, tap != null,
				new SwipeAndTapDetector.TapAndSwipeListener() {
			@Override
			public void onTap() {
				if (tap != null) tap.run();
			}
			@Override
			public void onDoubleTap() {
				onTap();
			}
			@Override
			public void onSwipeLeft() {
				if (_currentLayout == Layout.MUSIC_PLAYING) musicControl(SpeechParser.PREVIOUS_TRACK);
			}
			@Override
			public void onSwipeRight() {
				if (_currentLayout == Layout.MUSIC_PLAYING) musicControl(SpeechParser.NEXT_TRACK);
			}
			@Override
			public void onSwipeUp() {
				_swipeUpRunnable.run();
			}
			@Override
			public void onSwipeDown() {
				_swipeDownRunnable.run();
			}
		});
	}

	private Runnable volumeRunnable(final boolean up) {
		return () -> {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
			boolean change = up ? volume < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : volume > 0;
			if (change) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
			}
			Util.showLongToast(this, change ? (up ? R.string.volume_up : R.string.volume_down)
					: (up ? R.string.volume_max : R.string.volume_min));
		};
	}

	/**
	 * Goes back to listening for the trigger phrase. This gives back the UserInteractionSemaphore,
	 * which the queued message readers wait for.
	 */
	public void listenForTrigger() {
		_uiSemaphore.release();
		_isListeningForCommand = false;
		_backRunnable = null;
		hideBasicProgressDialog();
		if ((_currentLayout != Layout.MAIN_MENU) && (_currentLayout != Layout.MUSIC_PLAYING)) {
			changeLayout(_musicPlaying ? Layout.MUSIC_PLAYING : Layout.MAIN_MENU);
		}
		if (_moveToBackgroundAfterCommand) {
			_moveToBackgroundAfterCommand = false;
			if (!isInMultiWindowMode()) moveTaskToBack(true);
		}
		if (_speechRec == null) return;
		_isListeningForTrigger = true;
		showListeningBar(ListeningState.LISTENING_FOR_TRIGGER);
		// A tap on the listening bar cancels the command being entered, or starts one.
		attach(R.id.listening_wrapper, () -> {
			Runnable r = _isListeningForCommand ? _backRunnable : _listeningBarRunnable;
			if (r != null) r.run();
		});
		listenForTrigger2();
	}

	protected void listenForTrigger2() {
		_listeningBarRunnable = () -> {
			_isListeningForTrigger = false;
			if (_isCurrentlyPaused) {
				// Heard in the background: come to the front and take the command there.
				startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra("get_command", true));
			} else {
				listenForCommand(null);
			}
		};
		if (_prefs.getBoolean("use_trigger_phrases", true)) {
			_speechRec.listenForTrigger(true, new SpeechRecognizerInterface.TriggerListener() {
				@Override
				public void onPhoneTriggerReceived() {
					Util.recordMilestone(MainActivity.this, "Phone Trigger Heard", null, null, null, null);
					_listeningBarRunnable.run();
				}
				@Override
				public void onAlexaTriggerReceived() {
					onPhoneTriggerReceived();
				}
				@Override
				public void onError(String error) {
					_isListeningForTrigger = false;
					Log.e(TAG, "Speech recognizer error with trigger phrase: " + error);
					_tts.speak(error, null);
				}
			});
		} else {
			_speechRec.cancelAll();
			showListeningBar(ListeningState.LISTENING_FOR_TRIGGER);
		}
		whatsNewMessageCheck();
	}

	/**
	 * Listens for a voice command (the recognizer service beeps first) and carries it out.
	 *
	 * @param prefix words put before what the user says, e.g. "call" after "who do you want to call?"
	 */
	public void listenForCommand(final String prefix) {
		if (_speechRec == null) return;
		_isListeningForTrigger = false;
		_uiSemaphore.acquireIfNotAquired(() -> {
			_isListeningForCommand = true;
			if (_currentLayout == Layout.MESSAGE) changeLayout(Layout.MAIN_MENU);
			showListeningBar(ListeningState.LISTENING_FOR_COMMAND);
			_backRunnable = () -> {
				_speechRec.cancelCommand();
				listenForTrigger();
			};
			_speechRec.listenForCommand(prefix, new SpeechRecognizerInterface.CommandListener() {
				@Override
				public void onError(int errorType, String errorMsg) {
					_isListeningForCommand = false;
					if (errorType == SpeechRecognizerInterface.ERROR_NETWORK) {
						errorMsg = getString(R.string.speech_rec_network_error);
					} else if (errorType == SpeechRecognizerInterface.ERROR_TIMEOUT) {
						errorMsg = getString(R.string.didnt_hear_anything);
					} else if (errorType == SpeechRecognizerInterface.ERROR_CANCEL) {
						errorMsg = getString(R.string.ok_cancelled);
					}
					speakThenListen(errorMsg);
				}
				@Override
				public void onCommandReceived(int commandId, Bundle data) {
					_isListeningForCommand = false;
					onCommand(commandId, data);
				}
				@Override
				public void onTryAgain() {
					_tts.speak(R.string.speech_rec_retry, () -> listenForCommand(prefix));
				}
				@Override
				public void onSpeechHeard() {
				}
			});
		});
	}

	// Carries out a command of SpeechParser with the data SpeechParserEnglish put in the bundle.
	private void onCommand(int command, Bundle data) {
		Log.i(TAG, "Command received: " + command);
		int app = data.getInt("message_app");
		Class<?> screen = null;
		String reply = null;
		switch (command) {
		case SpeechParser.SEND_TEXT_MSG:
			screen = COMPOSERS[app];
			break;
		case SpeechParser.CALL:
			screen = OutgoingCallHandler.class;
			break;
		case SpeechParser.READ_MESSAGES:
			screen = REVIEWERS[app > 0 ? app : unreadApp()];
			break;
		case SpeechParser.NAVIGATE:
			Intent nav = new Intent(Intent.ACTION_VIEW, Uri.parse(_prefs.getString("navigation_uri_template",
					"google.navigation:q=_query_").replace("_query_", Uri.encode(data.getString("query")))));
			if (Util.isValid(_prefs.getString("navigation_app", ""))) {
				nav.setPackage(_prefs.getString("navigation_app", ""));
			}
			launch(nav);
			break;
		case SpeechParser.PLAY_MUSIC:
			if (!playMusic(data)) reply = getString(R.string.no_music_players);
			break;
		case SpeechParser.RESUME_PLAYBACK:
		case SpeechParser.NEXT_TRACK:
		case SpeechParser.PREVIOUS_TRACK:
			if (musicControl(command)) {
				changeLayout(Layout.MUSIC_PLAYING);
			} else {
				reply = getString(R.string.no_music_players);
			}
			break;
		case SpeechParser.EXIT:
			// The service shuts the app down (Intent.ACTION_SHUTDOWN).
			_speechRec.shutdown();
			finish();
			return;
		case SpeechParser.BLUETOOTH_CONNECT:
		case SpeechParser.BLUETOOTH_DISCONNECT:
			reply = bluetooth(command == SpeechParser.BLUETOOTH_CONNECT);
			break;
		case SpeechParser.MOVE_TO_BACKGROUND:
			_moveToBackgroundAfterCommand = true;
			break;
		case SpeechParser.MOVE_TO_FOREGROUND:
			_moveToBackgroundAfterCommand = false;
			break;
		case SpeechParser.HOME:
			changeLayout(Layout.MAIN_MENU);
			break;
		case SpeechParser.SEND_TWEET:
			screen = TwitterNewTweetComposer.class;
			break;
		case SpeechParser.SEND_TWITTER_DIRECT_MESSAGE:
			screen = TwitterDirectMsgComposer.class;
			break;
		case SpeechParser.READ_TWEETS:
			screen = TwitterReviewer.class;
			break;
		case SpeechParser.READ_TWITTER_DIRECT_MESSAGES:
			screen = TwitterDirectMsgReviewer.class;
			break;
		case SpeechParser.SEND_TEXT_MSG_NO_CONTACT:
			_tts.speak(R.string.who_to_text, () -> listenForCommand("text"));
			return;
		case SpeechParser.CALL_NO_CONTACT:
			_tts.speak(R.string.who_to_call, () -> listenForCommand("call"));
			return;
		case SpeechParser.NAVIGATE_NO_DESTINATION:
			_tts.speak(R.string.where_to_navigate, () -> listenForCommand("navigate to"));
			return;
		case SpeechParser.GOOGLE:
			launch(new Intent(Intent.ACTION_VOICE_COMMAND));
			break;
		case SpeechParser.BIXBY:
			launch(getPackageManager().getLaunchIntentForPackage("com.samsung.android.bixby.agent"));
			break;
		case SpeechParser.TBD:
			reply = getString(R.string.didnt_hear_anything);
			break;
		default:
			reply = getString(R.string.didnt_understand_that);
		}
		// The screens started here give back the semaphore when this screen listens again.
		if (screen != null) {
			startActivity(new Intent(this, screen).putExtras(data));
		} else {
			speakThenListen(reply);
		}
	}

	private void speakThenListen(String text) {
		if (text == null) {
			listenForTrigger();
		} else {
			_tts.speak(text, this::listenForTrigger);
		}
	}

	// Starts another app, in the other window in split-screen.
	private void launch(Intent intent) {
		try {
			if (intent != null) {
				launchActivityInOtherWindow(intent);
				return;
			}
		} catch (RuntimeException e) {
			Log.d(TAG, "Can't launch " + intent, e);
		}
		_tts.speak(R.string.cant_do_this_now, null);
	}

	public void chooseMessageAppForReading() {
		startActivity(new Intent(this, REVIEWERS[unreadApp()]));
	}

	// The REVIEWERS index of the app of the latest unread message, SMS if none; forgets it.
	private int unreadApp() {
		int i = Math.max(1, Arrays.asList(APPS).indexOf(unreadMessageApp));
		unreadMessageApp = null;
		return i;
	}

	// Play, next or previous on the chosen player; any other command toggles play and pause.
	private boolean musicControl(int command) {
		if (_musicPlayer == null) return false;
		if (command == SpeechParser.NEXT_TRACK) {
			_musicPlayer.next();
		} else if (command == SpeechParser.PREVIOUS_TRACK) {
			_musicPlayer.previous();
		} else if (_musicPlaying && (command != SpeechParser.RESUME_PLAYBACK)) {
			_musicPlayer.pause();
		} else {
			_musicPlayer.play();
		}
		return true;
	}

	// Command 5: a search in the named player (else the current or default one), or that player
	// started. False when there is no player to use.
	private boolean playMusic(Bundle data) {
		String pkg = data.containsKey("music_app")
				? new SpeechParserEnglish(this).matchWithMusicPlayer(data.getString("music_app"))
				: data.getString("music_app_package");
		if (!Util.isValid(pkg)) {
			pkg = (_musicPlayer != null) ? _musicPlayer.packageName : _prefs.getString("default_music_player", "");
		}
		String query = data.getString("query"), focus = data.getString("music_focus");
		if (!Util.isValid(query)) return playPackage(pkg);
		Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
				.putExtra(SearchManager.QUERY, query);
		if (focus != null) {
			// The focus names are MediaStore's item types, with "audio" for songs.
			search.putExtra(MediaStore.EXTRA_MEDIA_FOCUS,
					"vnd.android.cursor.item/" + ("song".equals(focus) ? "audio" : focus));
		}
		if (Util.isValid(pkg)) search.setPackage(pkg);
		launch(search);
		return true;
	}

	// Plays the package's linked player, or starts the app. False without a package.
	private boolean playPackage(String pkg) {
		MusicPlayer mp = MusicPlayers.getMusicPlayer(pkg);
		if (mp != null) {
			_musicPlayer = mp;
			mp.play();
			changeLayout(Layout.MUSIC_PLAYING);
		} else if (Util.isValid(pkg)) {
			launch(getPackageManager().getLaunchIntentForPackage(pkg));
		} else {
			return false;
		}
		return true;
	}

	// The top bar of the music panel lists the players; the chosen one plays.
	private void chooseMusicPlayer() {
		final MusicPlayerSelectorAdapter adapter = new MusicPlayerSelectorAdapter(this);
		if (adapter.getCount() == 0) {
			Util.showLongToast(this, R.string.no_music_players);
			return;
		}
		new UdmAlertDialogBuilder(this).setAdapter(adapter,
				(dialog, which) -> playPackage(((MusicPlayer) adapter.getItem(which)).packageName)).show();
	}

	// Connects the startup device, or disconnects the connected audio devices. Returns the reply
	// to speak, or null.
	private String bluetooth(boolean connect) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String address = _prefs.getString("startup_bluetooth_device", "");
		if ((adapter == null) || !adapter.isEnabled()
				|| (connect && !BluetoothAdapter.checkBluetoothAddress(address))) {
			return getString(R.string.no_bluetooth_devices);
		}
		if (connect) {
			Util.connectToBluetoothDevice(getApplicationContext(), adapter.getRemoteDevice(address));
			return null;
		}
		BluetoothProfile.ServiceListener listener = new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				for (BluetoothDevice device : proxy.getConnectedDevices()) {
					try {
						// disconnect() is hidden from apps, like the connect() Util calls.
						proxy.getClass().getMethod("disconnect", BluetoothDevice.class).invoke(proxy, device);
					} catch (Exception e) {
						Log.d(TAG, "Can't disconnect Bluetooth profile " + profile + ".", e);
					}
				}
				adapter.closeProfileProxy(profile, proxy);
			}
			@Override
			public void onServiceDisconnected(int profile) {
			}
		};
		adapter.getProfileProxy(this, listener, BluetoothProfile.A2DP);
		adapter.getProfileProxy(this, listener, BluetoothProfile.HEADSET);
		return null;
	}

	// Chooses the default player if it is linked, else the last one used.
	public void checkMusicPlayerLink(boolean showPanel) {
		MusicPlayer mp = MusicPlayers.getMusicPlayer(_prefs.getString("default_music_player", ""));
		_musicPlayer = (mp != null) ? mp : MusicPlayers.getLastUsedPlayer();
		PlaybackStateCompat state = (_musicPlayer == null) ? null : _musicPlayer.getPlaybackState();
		_musicPlaying = (state != null) && (state.getState() == PlaybackStateCompat.STATE_PLAYING);
		if (showPanel && _musicPlaying && (_currentLayout == Layout.MAIN_MENU)) {
			changeLayout(Layout.MUSIC_PLAYING);
		} else if (_currentLayout == Layout.MUSIC_PLAYING) {
			updateMusicPanel();
		}
	}

	public void autoStartDefaultMusicPlayer() {
		// Not once the free trial is over without a licence.
		if (_prefs.getBoolean("auto_start_default_player", false) && (AddOns.getLicenseState(this) != 2)) {
			playPackage(_prefs.getString("default_music_player", ""));
		}
	}

	@Override
	public void onLinkEstablished(MusicPlayer player, boolean isNew) {
		checkMusicPlayerLink(false);
	}

	@Override
	public void onLinkDestroyed(MusicPlayer player) {
		if (player == _musicPlayer) checkMusicPlayerLink(false);
	}

	@Override
	public void onPlaybackStateChanged(MusicPlayer player, PlaybackStateCompat state) {
		int s = state.getState();
		boolean playing = (s == PlaybackStateCompat.STATE_PLAYING) || (s == PlaybackStateCompat.STATE_BUFFERING);
		if (playing) _musicPlayer = player;
		if (player != _musicPlayer) return;
		_musicPlaying = playing;
		if (playing && (_currentLayout == Layout.MAIN_MENU)) {
			changeLayout(Layout.MUSIC_PLAYING);
		} else if (_currentLayout == Layout.MUSIC_PLAYING) {
			updateMusicPanel();
			if ((s < PlaybackStateCompat.STATE_PLAYING) && _isSpeechRecInitialized
					&& !_isListeningForTrigger && !_isListeningForCommand) {
				listenForTrigger();
			}
		}
	}

	@Override
	public void onMetadataChanged(MusicPlayer player, MediaMetadataCompat metadata) {
		player.lastMetadata = metadata;
		player.lastMetadataTime = System.currentTimeMillis();
		if (player != _musicPlayer) return;
		_lastMetadata = metadata;
		_lastMetadataPackage = player.packageName;
		if (_currentLayout == Layout.MUSIC_PLAYING) updateMusicPanel();
	}

	// Asks for consent to personalized ads where MoPub says it is needed.
	public void checkGdprConsent() {
		final PersonalInfoManager consent = MoPub.getPersonalInformationManager();
		if (!AddOns.showAds() || (consent == null) || !consent.shouldShowConsentDialog()) return;
		consent.loadConsentDialog(new ConsentDialogListener() {
			@Override
			public void onConsentDialogLoaded() {
				consent.showConsentDialog();
			}
			@Override
			public void onConsentDialogLoadFailed(MoPubErrorCode error) {
				Log.d(TAG, "Can't load the consent dialog: " + error);
			}
		});
	}

	public void performStatusChecks() {
		if (!Util.allPermissionsEnabled(this)) {
			// No speech input without them; a tap on the warning asks for them again.
			Log.d(TAG, "Permissions are missing.");
			_speechRec = null;
			showListeningBar(ListeningState.DISABLED);
			showWarning(R.drawable.ic_warning_white_32dp, 0, getString(R.string.please_accept_permissions));
			attach(R.id.message_wrapper, () -> startActivity(new Intent(this, AssistantPermissions.class)));
			return;
		}
		// The feedback notification, every 14 days until the user answers it.
		long now = System.currentTimeMillis();
		if (!_prefs.getBoolean("stop_feedback_query", false) && (now
				- _prefs.getLong("last_feedback_query", _prefs.getLong("install_date", now)) > 14L * 86400000L)) {
			_prefs.edit().putLong("last_feedback_query", now).apply();
			Util.showFeedbackNotification();
		}
	}

	// After an update, a message whose tap opens What's New.
	public void whatsNewMessageCheck() {
		int version = Util.getVersionCode(this), seen = _prefs.getInt("whats_new_version_seen", 0);
		if (seen == version) return;
		_prefs.edit().putInt("whats_new_version_seen", version).apply();
		if (seen != 0) {
			showWarning(0, 0, getString(R.string.whats_new_in_release));
			attach(R.id.message_wrapper, () -> startActivity(new Intent(this, WhatsNew.class)));
		}
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		changeLayout(_currentLayout);
		// The app that waited for split-screen (launchActivityInOtherWindow) opens beside us.
		if (isInMultiWindowMode && (_multiWindowIntent != null)) {
			startActivity(_multiWindowIntent);
			_multiWindowIntent = null;
		}
	}

	@Override
	public void onBackPressed() {
		Runnable r = _backRunnable;
		_backRunnable = null;
		if (r != null) {
			r.run();
		} else if (_currentLayout != Layout.MAIN_MENU) {
			changeLayout(Layout.MAIN_MENU);
		} else {
			moveTaskToBack(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_main_help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if ((id == R.id.menu_main_settings) || (id == R.id.menu_main_add_ons)) {
			openPrefs(id == R.id.menu_main_add_ons);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// The settings, or the add-ons list they hold (AddOnsListFragment).
	private void openPrefs(boolean addOns) {
		// PrefsActivity is no UdmActivity: the floating buttons would come up over it.
		SpeechRecognizerService._disableButtonBarOneTime = true;
		Intent intent = new Intent(this, PrefsActivity.class);
		if (addOns) {
			intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AddOnsListFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		}
		startActivity(intent);
	}

	@Override
	public void onPause() {
		_isCurrentlyPaused = true;
		_isFirstResume = false;
		_isSpeechRecInitialized = false;
		_isListeningForTrigger = false;
		_srInitGuardTimer.stop();
		// A command left unfinished gives the semaphore back.
		if (_isListeningForCommand) {
			_isListeningForCommand = false;
			_uiSemaphore.release();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		_srInitGuardTimer.stop();
		_commandDelayTimer.stop();
		_uiSemaphore.releaseIfAcquired();
		super.onDestroy();
	}
}
