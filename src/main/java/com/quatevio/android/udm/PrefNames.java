/*
 * Collects, in one class, the string keys that name the settings, so code that reads or writes a
 * setting can use a constant instead of retyping the literal. Each member is a public static final
 * String set from a literal, which makes it a compile-time constant that Java copies into every
 * class using it; a changed value reaches a caller only once that caller is recompiled. Every
 * value in the class is distinct. The blank lines and section comments group related keys and have
 * no effect on them.
 */
package com.quatevio.android.udm;

/** This is a single location for various preference names. */

public class PrefNames {
	/**
	 * Values are lower-case words joined by underscores. A new key should keep that form and must
	 * not repeat an existing string, or two constants would name the same entry.
	 */
	public static final String SHOW_NOTIFICATIONS = "show_notifications";
	public static final String SEND_AUTOMATIC_REPLY = "send_automatic_reply";
	public static final String EXTRA_SEND_CONFIRMATION = "extra_send_confirmation";
	public static final String AUTOMATIC_REPLY = "automatic_reply";
	public static final String MMSC_URL = "mmsc_url";
	public static final String MMS_PORT = "mms_port";
	public static final String MMS_PROXY = "mms_proxy";
	public static final String SHOW_FLOATING_BUTTONS = "show_floating_buttons";
	public static final String HAS_PENDING_NOTIFICATIONS = "has_pending_notifications";
	public static final String DIAGONAL_SCREEN_SIZE = "diagonal_screen_size";
	public static final String INCLUDE_AUDIO_FILE = "include_audio_file";
	public static final String FLOATING_BUTTONS_SHOWING = "floating_buttons_showing";
	/**
	 * The stored strings leave out the word POSITION that the constant names carry, so a search
	 * for floating_button_position finds nothing. The four keys split the position by axis and by
	 * orientation.
	 */
	public static final String FLOATING_BUTTON_POSITION_X_PORTRAIT = "floating_button_x_portrait";
	public static final String FLOATING_BUTTON_POSITION_Y_PORTRAIT = "floating_button_y_portrait";
	public static final String FLOATING_BUTTON_POSITION_X_LANDSCAPE = "floating_button_x_landscape";
	public static final String FLOATING_BUTTON_POSITION_Y_LANDSCAPE = "floating_button_y_landscape";
	public static final String DONT_PROCESS_CALLS_IF_BT_ON = "dont_process_calls_if_bt_on";
	public static final String CAPABILITIES_VERSION_CODE = "capabilities_version_code";
	/**
	 * The value reads use_android_for_menus while the constant name says GOOGLE. The next two
	 * values also shorten their names, to use_google_for_messages and use_google_for_commands, so
	 * a search by key string must use these exact values.
	 */
	public static final String USE_GOOGLE_RECOGNITION_FOR_MENUS = "use_android_for_menus";
	public static final String USE_GOOGLE_RECOGNITION_FOR_MESSAGES = "use_google_for_messages";
	public static final String USE_GOOGLE_RECOGNITION_FOR_COMMANDS = "use_google_for_commands";
	/**
	 * The related recognizer keys MESSAGE_RECOGNIZER, MENU_RECOGNIZER and
	 * AUDIO_RECORDING_RECOGNIZER appear further down, outside any section comment. Position in
	 * this class is therefore not a reliable guide to which group a key belongs to.
	 */
	public static final String COMMAND_RECOGNIZER = "command_recognizer";
	public static final String DEVICE_ID = "device_id";
	public static final String IS_FIRST_INSTALL = "is_first_install";
	public static final String LAST_ERROR_DATE = "last_error_date";
	public static final String SHOW_TIPS = "show_tips";
	public static final String LAST_TIP_DISPLAY_TIME = "last_tip_display_time";
	public static final String NEXT_TIP_INDEX = "next_tip_index";
	public static final String AUTO_START_DEFAULT_PLAYER = "auto_start_default_player";
	public static final String HAS_APP_BEEN_RUN = "has_app_been_run";
	public static final String HAS_SETUP_ASSISTANT_BEEN_RUN = "has_setup_assistant_been_run";
	public static final String WHATS_NEW_VERSION_SEEN = "whats_new_version_seen";
	public static final String MESSAGE_RECOGNIZER = "message_recognizer";
	public static final String HAS_SS_INTRO_BEEN_SEEN = "has_ss_intro_been_seen";
	public static final String SHOW_ANDROID_WEAR_WARNING = "show_android_wear_warning";
	public static final String LAST_LOG_UPLOAD_DATE = "last_log_upload_date";
	public static final String SHOW_ANDROID_RECOGNITION_WARNING = "show_android_recognition_warning";
	/**
	 * The value abbreviates the constant name, so neither can be derived from the other.
	 */
	public static final String SHOW_POCKETSPHINX_INIT_WARNING = "show_ps_init_warning";
	public static final String LAST_FEEDBACK_QUERY = "last_feedback_query";
	public static final String STOP_FEEDBACK_QUERY = "stop_feedback_query";
	public static final String INSTALL_DATE = "install_date";
	public static final String INSTALL_ID = "install_id";
	public static final String MENU_RECOGNIZER = "menu_recognizer";
	public static final String AUDIO_RECORDING_RECOGNIZER = "audio_recording_recognizer";
	/**
	 * The stored string is an abbreviation of the constant name. The value, not the name,
	 * identifies the setting, so it has to stay exactly as written.
	 */
	public static final String USE_BLUETOOTH_FOR_SPEECH_RECOGNITION = "use_bluetooth_for_speec_rec";

	public static final String IGNORED_CALL_AUTO_REPLY_MSG = "ignored_call_auto_reply_msg";
	public static final String AUTO_REPLY_TO_IGNORED_CALLS = "auto_reply_to_ignored_calls";
	public static final String READ_AUTOMATICALLY = "read_automatically";
	public static final String AUTO_READ_TWEETS = "auto_read_tweets";
	public static final String INCLUDE_SIGNATURE = "include_signature";
	public static final String SIGNATURE_TEXT = "signature_text";

	// Alexa Settings
	public static final String IS_ALEXA_ENABLED = "is_alexa_enabled";
	public static final String ALEXA_ENDPOINT = "alexa_endpoint";
	public static final String ALEXA_LOCALE = "alexa_locale";
	public static final String ALEXA_LAST_INTERACTION = "alexa_last_interaction";
	public static final String ALEXA_REMINDER_RINGTONE = "alexa_reminder_ringtone";
	public static final String ALEXA_REMINDER_VIBE_PATTERN = "alexa_reminder_vibe_pattern";
	public static final String ALEXA_TIMER_RINGTONE = "alexa_timer_ringtone";
	public static final String ALEXA_TIMER_VIBE_PATTERN = "alexa_timer_vibe_pattern";
	public static final String ALEXA_ALARM_RINGTONE = "alexa_alarm_ringtone";
	public static final String ALEXA_ALARM_VIBE_PATTERN = "alexa_alarm_vibe_pattern";
	/**
	 * Unlike its neighbours, this value has no alexa_ prefix, so a filter on that prefix would
	 * miss it even though the constant sits in the ALEXA group.
	 */
	public static final String ALEXA_NOTIF_VIBE_PATTERN = "notification_vibe_pattern";
	public static final String ALEXA_LOCALE_SENT = "alexa_locale_sent";
	public static final String ALEXA_LAST_INACTIVITY_REPORT = "alexa_last_inactivity_report";

	/**
	 * The value is shorter than the constant name: num_uploads, not num_log_uploads.
	 */
	public static final String NUM_LOG_UPLOADS = "num_uploads";
	public static final String NUM_ERRORS_LOGGED = "num_errors_logged";

	public static final String CUMULATIVE_TIME = "cumulative_time";

	public static final String GOOGLE_ACCOUNT = "google_account";

	// Trigger phrases and speech recognition
	public static final String TRIGGER_PHRASE_PHONE = "trigger_phrase";
	/**
	 * The phone and ALEXA keys come in pairs. The phone key is the plain string and only the ALEXA
	 * key adds the _alexa suffix, as in trigger_sensitivity and trigger_sensitivity_alexa.
	 */
	public static final String TRIGGER_PHRASE_ALEXA = "trigger_phrase_alexa";
	public static final String TRIGGER_SENSITIVITY_PHONE = "trigger_sensitivity";
	public static final String TRIGGER_SENSITIVITY_ALEXA = "trigger_sensitivity_alexa";
	public static final String PS_VAD_THRESHOLD = "ps_vad_threshold";
	public static final String USE_TRIGGER_PHRASES = "use_trigger_phrases";
	public static final String LISTEN_IN_BACKGROUND = "listen_in_background";
	public static final String WHEN_TO_LISTEN_FOR_COMMAND = "when_to_listen_for_command";
	public static final String IGNORE_WHEN_IN_BACKGROUND = "ignore_when_in_background";
	public static final String USE_SPEAKERPHONE_WHEN_WIRED = "use_speakerphone_when_wired";

	public static final String IGNORE_CALLS = "ignore_calls";
	public static final String IGNORE_CALLS_IN_BACKGROUND = "ignore_calls_in_background";

	// Text to Speech Options
	public static final String TTS_VOLUME_BOOST = "tts_volume_boost";
	public static final String TTS_MESSAGE_READING_SPEED = "tts_message_reading_speed";
	public static final String TTS_VOICE_PROMPT_SPEED = "tts_voice_prompt_speed";
	
	// Navigation
	public static final String NAVIGATION_APP = "navigation_app";
	public static final String NAVIGATION_URI_TEMPLATE = "navigation_uri_template";
	public static final String REFERRER_DATA = "referrer_data";

	// Ads
	public static final String NUM_ADS_SUCCESSFULLY_LOADED = "num_ads_successfully_loaded";
	public static final String NUM_ADS_FAILED_TO_LOAD = "num_ads_failed_to_load";
	public static final String LAST_PING_TIME = "last_ping_time";
	public static final String SHOW_ONLY_NON_PERSONALIZED_ADS = "show_only_non_personalized_ads";

	// Startup and Shutdown
	public static final String STARTUP_ON_MOVEMENT = "startup_on_movement";
	/**
	 * Startup and shutdown each have a bluetooth device key, startup_bluetooth_device and
	 * shutdown_bluetooth_device. The reward keys at the end of this group have no section comment
	 * of their own.
	 */
	public static final String STARTUP_TIME = "startup_time";
	public static final String STARTUP_RINGTONE = "startup_ringtone";
	public static final String STARTUP_VIBE_PATTERN = "startup_vibe_pattern";
	public static final String STARTUP_BLUETOOTH_DEVICE = "startup_bluetooth_device";
	public static final String STARTUP_SET_VOLUME = "startup_set_volume";
	public static final String STARTUP_SET_VOLUME_LEVEL = "startup_set_volume_level";
	public static final String SHUTDOWN_WHEN_STOPPED = "shutdown_when_stopped";
	public static final String SHUTDOWN_STOP_MINUTES = "shutdown_stop_minutes";
	public static final String SHUTDOWN_BLUETOOTH_DEVICE = "shutdown_bluetooth_device";
	public static final String REWARD_DEEP_LINK = "reward_deep_link";
	public static final String REWARD_STATE = "reward_state";
	public static final String PRIOR_REWARD_STATE = "prior_reward_state";

	// Music Player
	public static final String DEFAULT_MUSIC_PLAYER = "default_music_player";

	// Beta Software
	public static final String BETA_DISABLE_NOTIFICATIONS = "beta_disable_notifications"; 
	public static final String BETA_LAST_NOTIFICATION_DATE = "beta_last_notification_date";

	// Screens
	public static final String SPLIT_SCREEN_ENABLED = "split_screen_enabled";
	public static final String SCREEN_DIM_WHEN_IDLE = "screen_dim_when_idle";
	public static final String SCREEN_DIM_DURING_MEDIA = "screen_dim_during_media";
	public static final String IS_VISUAL_INDICATOR_PERSISTED = "is_visual_indicator_persisted";

	public static final String WAS_APP_INVITE_SENT = "was_app_invite_sent";
	public static final String LAST_DB_CLEANUP = "last_db_cleanup";

	// Hangouts
	public static final String WAS_HANGOUTS_MESSAGE_RECEIVED = "was_hangouts_message_received";

	/**
	 * These last keys follow the Hangouts comment after a blank line, so here only the blank line,
	 * not the comment, marks where that group ends.
	 */
	public static final String LAST_TRIAL_REMINDER_DISPLAY_TIME = "last_trial_reminder_display_time";
	public static final String IDENTITY_SENT_TO_BRANCH = "identity_sent_to_branch";

	// Tutorials
	public static final String SHOW_TUTORIALS_MESSAGE = "show_tutorials_message";
}
