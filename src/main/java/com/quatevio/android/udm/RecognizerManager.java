/*
 * Picks a speech recognizer name for each of four tasks: commands, menus, messages and audio
 * recording. Each getter returns the user's stored preference for that task unless the preference
 * is missing or "auto"; in that case it returns a value held in memory. That value starts as "wit"
 * and is replaced by the server's reply to either of two HTTPS POST calls. Both calls run on
 * Util.UDM_EXECUTOR and apply the reply in onPostExecute on the main thread, so a getter called
 * before any reply arrives returns "wit".
 */
package com.quatevio.android.udm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds the speech recognizers to use for different
 * functions in the app.
 * 
 * All the server functions of this class make HTTPS calls to a service on
 * the server (rather than connecting to the database directly).
 *
 */
public class RecognizerManager {
	/**
	 * All four in-memory recognizers start as the same value, so the getters have a non-null
	 * answer before the server has replied.
	 */
	public RecognizerManager(Context ctx) {
		_ctx = ctx;
		_prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
		_commandRecognizer = WIT_RECOGNIZER;
		_menuRecognizer = WIT_RECOGNIZER;
		_messageRecognizer = WIT_RECOGNIZER;
		_audioRecognizer = WIT_RECOGNIZER;
	}
	
	// Connects to our server, and refreshes the list of speech recognizers.
	public void queryForSpeechRecognizers() {
		// doInBackground runs on the shared executor. Returning null makes onPostExecute return at
		// once, leaving the current recognizers in place.
		new AsyncTask<Void, Void, HttpResponseInfo>() {
			protected HttpResponseInfo doInBackground(Void... arg0) {
				try {
					if (!_prefs.contains("install_id")) {
						Log.d("RecognizerManager", "Install ID is not set yet.  Using default value.");
					}
					HashMap<String, String> data = new HashMap<String, String>();
					// If no install_id has been stored yet, the request is still sent, carrying
					// the fixed default long shown here. reportRecognizerUsage instead gives up in
					// that case.
					data.put("install_id", String.valueOf(_prefs.getLong("install_id", -1234L)));
					return Util.httpsPost(
							"https://www.server.example/app_to_server/get_recognizers.plp", data, null, null);
				}
				catch (IOException ex) {
					Log.d("RecognizerManager", "Can't fetch recognizers from server.", ex);
					return null;
				}
			}
			
			protected void onPostExecute(HttpResponseInfo info) {
				if (info == null) {
					return;
				}
				try {
					JSONObject obj = new JSONObject(info.text);
					if (obj.getBoolean("success")) {
						// The four fields are assigned in order. If a later key is missing, the
						// earlier fields keep their new values, and the JSONException is logged
						// below.
						_commandRecognizer = obj.getString("command_recognizer");
						_menuRecognizer = obj.getString("menu_recognizer");
						_messageRecognizer = obj.getString("message_recognizer");
						_audioRecognizer = obj.getString("audio_recognizer");
						Log.v("RecognizerManager", "Received recognizers from server at startup: " + 
								obj.toString(2));
					}
					else {
						Log.e("RecognizerManager", "Got error response to a get_recognizers.plp call: " +
								obj.toString(2));
					}
				}
				catch (JSONException ex) {
					Log.e("RecognizerManager", "Error parsing our server's response to a get_recognizers.plp call: " +
							info.responseCode + " / " + info.text, ex);
				}
			}
		}.executeOnExecutor(Util.UDM_EXECUTOR);
	}
	
	/**
	 * A missing preference reads as "auto", so the server's choice is the default. For example, a
	 * stored "bing" returns "bing", while "auto" or no entry returns _commandRecognizer.
	 */
	public String getCommandRecognizer() {
		// If the user has not indicated a preference, we use what's on our server.
		// Otherwise we return the user's preference.
		if (_prefs.getString("command_recognizer", AUTO).equals(AUTO)) {
			return _commandRecognizer;
		}
		else {
			return _prefs.getString("command_recognizer", WIT_RECOGNIZER);
		}
	}
	
	public String getMenuRecognizer() {
		if (_prefs.getString("menu_recognizer", AUTO).equals(AUTO)) { 
			return _menuRecognizer;
		}
		else {
			return _prefs.getString("menu_recognizer", WIT_RECOGNIZER); 
		}
	}
	
	public String getMessageRecognizer() {
		if (_prefs.getString("message_recognizer", AUTO).equals(AUTO)) { 
			return _messageRecognizer;
		}
		else {
			return _prefs.getString("message_recognizer", WIT_RECOGNIZER); 
		}
	}
	
	/**
	 * The preference key is "audio_recording_recognizer", while the server reply names the same
	 * value "audio_recognizer".
	 */
	public String getAudioRecordingRecognizer() {
		if (_prefs.getString("audio_recording_recognizer", AUTO).equals(AUTO)) { 
			return _audioRecognizer;
		}
		else {
			return _prefs.getString("audio_recording_recognizer", WIT_RECOGNIZER); 
		}
	}
	
	// Report to our server that use has just recently used the specified recognizer.
	// Also sends along the usage time.
	public void reportRecognizerUsage(final String recognizer, final long usageTime) {
		// The server answers a usage report with the same four recognizer keys, and they are
		// applied just as in queryForSpeechRecognizers.
		new AsyncTask<Void, Void, HttpResponseInfo>() {
			protected HttpResponseInfo doInBackground(Void... arg0) {
				try {
					if (!_prefs.contains("install_id")) {
						Log.e("RecognizerManager", "Install ID is not set yet.  Cannot report usage.");
						// Without an install_id no request is made, and the null result is ignored
						// in onPostExecute.
						return null;
					}
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("install_id", String.valueOf(_prefs.getLong("install_id", 0)));
					data.put("recognizer", recognizer);
					// The usage time is sent as its decimal string, for example 2500 becomes
					// "2500".
					data.put("usage_time", String.valueOf(usageTime));
					return Util.httpsPost(
							"https://www.server.example/app_to_server/report_recognizer_usage.plp", data, null, null);
				}
				catch (IOException ex) {
					Log.d("RecognizerManager", "Can't fetch recognizers from server.", ex);
					return null;
				}
			}
			
			protected void onPostExecute(HttpResponseInfo info) {
				if (info == null) {
					return;
				}
				try {
					JSONObject obj = new JSONObject(info.text);
					if (obj.getBoolean("success")) {
						_commandRecognizer = obj.getString("command_recognizer");
						_menuRecognizer = obj.getString("menu_recognizer");
						_messageRecognizer = obj.getString("message_recognizer");
						_audioRecognizer = obj.getString("audio_recognizer");
						Log.v("RecognizerManager", "Received recognizers from server after reporting usage: " + 
								obj.toString(2));
					}
					else {
						Log.e("RecognizerManager", "Got error response to a report_recognizer_usage.plp call: " +
								obj.toString(2));
					}
				}
				catch (JSONException ex) {
					Log.e("RecognizerManager", "Error parsing our server's response to a report_recognizer_usage.plp call: " +
							info.responseCode + " / " + info.text, ex);
				}
			}
		}.executeOnExecutor(Util.UDM_EXECUTOR);
	}
	
	/**
	 * These names are the values the getters can return, whether they come from preferences, the
	 * server or the default.
	 */
	public final static String BING_RECOGNIZER = "bing";
	public final static String NUANCE_RECOGNIZER = "nuance";
	public final static String WIT_RECOGNIZER = "wit";
	public final static String WATSON_RECOGNIZER = "watson";
	/**
	 * A preference value meaning "use the server's choice" rather than a specific recognizer.
	 */
	private final static String AUTO = "auto";
	
	// Our context (to access resources or shared preferences, for example):
	private Context _ctx;
	
	// The actual recognizer marked for each task on our server:
	private String _commandRecognizer;
	private String _menuRecognizer;
	private String _messageRecognizer;
	private String _audioRecognizer;
	
	// Shared preferences
	private SharedPreferences _prefs;
}
