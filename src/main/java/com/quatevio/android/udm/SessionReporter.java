package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Reports the session duration to the Ultimate Driving Mode server.
 * 
 */
public class SessionReporter extends JobIntentService {
	
	// key = network name, data = number of samples
	public static HashMap<String, Integer> _networkCounts = new HashMap<String, Integer>();
	
	/** This method is used by clients to pass work to this class.
	 * 
	 * @param context
	 * @param intent
	 */
	static void enqueueReport(Context context, Intent intent) {
		// Every enqueue for this class uses the same job ID, as JobIntentService expects one fixed
		// ID per service class.
		enqueueWork(context, SessionReporter.class, 72393, intent);
	}

	@Override
	protected void onHandleWork(Intent i) {
		Util.init(this);
		if (i==null) {
			return;
		}
		
		// Analyze the intent
		Bundle b = i.getExtras();
		// A report needs the session start under "timestamp"; without it nothing is sent.
		if (b==null || !b.containsKey("timestamp")) {
			Log.d("SessionReporter", "No extras passed in.");
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		long start_time = b.getLong("timestamp");
		// The install ID defaults to 0 when none is stored yet, and the next check treats that as
		// "do not report".
		long install_id = prefs.getLong("install_id", 0);
		Log.v("SessionReporter", "Sending session report to server. Install ID: "+install_id);
		
		if (start_time <= 0 || install_id <= 0) {
			Log.d("SessionReporter", "Install ID or start time is zero.");
			return;
		}
		
		// Create the POST data map.
		HashMap<String, String> post = new HashMap<String, String>();
		// Times are sent as whole seconds; the long division truncates, so 12,999 ms becomes "12".
		post.put("timestamp", String.valueOf(start_time / 1000));
		long duration_ms = b.getLong("duration");
		post.put("duration", String.valueOf(Math.round(duration_ms / 1000)));
		long foreground_ms = Util.getForegroundTime();
		post.put("foreground_duration", String.valueOf(Math.round(foreground_ms / 1000)));
		long ss_ms = UdmActivity.getSplitScreenTime();
		post.put("ss_duration", String.valueOf(Math.round(ss_ms / 1000)));
		
		// Screen-on time can exceed the session duration, giving a negative value that is clamped
		// to 0 below.
		long screen_off_ms = duration_ms - Util.getScreenOnTime();
		
		// This holds only when the screen-on time is negative; the log is uploaded and no report
		// is sent.
		if (screen_off_ms > duration_ms) {
			Log.e("SessionReporter", "Screen-off duration was greater than the "+
					"duration of this session. Log uploaded.");
			Util.uploadLog(this);
			return;
		}
		
		if (screen_off_ms < 0) {
			screen_off_ms = 0;
		}
		
		post.put("screen_off_duration", String.valueOf(Math.round(screen_off_ms / 1000)));
		post.put("ads_displayed", String.valueOf(b.getInt("ads_displayed")));
		post.put("ads_failed", String.valueOf(b.getInt("ads_failed")));
		post.put("install_id", String.valueOf(install_id));
		
		// Get the version of the udm app
		PackageManager man = getPackageManager();
		try {
			post.put("version_code",
					Integer.valueOf(man.getPackageInfo(getPackageName(),0).versionCode).toString());
		} catch (PackageManager.NameNotFoundException e) {
			Log.wtf("SessionReporter", "Got NameNotFoundException when getting package info.", e);
			return;
		}
		
		// Don't transmit a session with a duration of 0.
		if (post.get("duration").equals("0")) {
			Log.d("SessionReporter", "Blocking the transmission of a duration of 0.");
			return;
		}
		
		// Check to see if we had an unusually high background duration.
		long bg_percent = (duration_ms - foreground_ms - screen_off_ms)*100 / duration_ms;
		// Only sessions over ten minutes (600000 ms) count, and the preference flag limits this
		// log to once per install.
		if (bg_percent > 50 && duration_ms > 600000 &&
				Util.isSplitScreenAvailable(this) && 
				Util.isAccessibilityServiceEnabled(this, UdmAccessibilityService.class) &&
				!prefs.contains("high_bg_duration_reported")) {
			// Note that we will generate at most one such record per install
			prefs.edit().putBoolean("high_bg_duration_reported", true).apply();
			Log.d("SessionReporter", "Background duration was too high."+
					" Overall Duration: "+duration_ms+"; Foreground: "+foreground_ms+
					"; Screen Off: "+screen_off_ms+"; Split-Screen: "+ss_ms+
					"; Background Screen-On %: "+bg_percent);
		}

		// Network failures retry every 5 seconds with no limit. Any server reply ends the loop,
		// whether it reports an error or cannot be parsed.
		while (true) {
			// send the data to the udm server
			HttpResponseInfo http_response = null;
			try {
				http_response = Util.httpsPost("https://www.sessions.example/app_to_server/record_session.plp",
						post, null, null);
				JSONObject json = (JSONObject)new JSONTokener(http_response.text).nextValue();
				// Network counts are sent only once the server returns a session_id to link them
				// to.
				if (json.getBoolean("success") && json.has("session_id")) {
					Log.v("SessionReporter", "Session info sent.  Sending network info.");
					// This is the code that will send the network info.  We don't care what the
					// response is from this.
					sendNetworkCounts(json.getLong("session_id"), b);
				} else {
					Log.e("SessionReporter", "Got error response from server when recording session: "+
							http_response.text);
				}
				return;
			} catch (IOException e) {
				Log.d("SessionReporter", "Got IOException when trying to connect to our server.");
				Util.sleep(5000);
			} catch (JSONException e) {
				Log.e("SessionReporter", "Got JSONException when parsing response: '"+
						http_response.text+"'", e);
				return;
			}
		}
	}
	
	/** This method is used to pass the network info to the udm server.
	 * 
	 * @param session_id
	 */
	private void sendNetworkCounts(long session_id, Bundle b) {
		// The two lists are paired by index, so "network_counts" needs an entry for every name in
		// "networks".
		ArrayList<String> networks = b.getStringArrayList("networks");
		ArrayList<Integer> counts = b.getIntegerArrayList("network_counts");
		for (int i=0; i < networks.size(); i++) {
			String network = networks.get(i);
			// Create the POST data map.
			HashMap<String, String> post = new HashMap<String, String>();
			post.put("session_id", String.valueOf(session_id));
			post.put("network", network);
			post.put("count", String.valueOf(counts.get(i)));
			// Each network retries on IOException like the session post; an error reply or bad
			// JSON moves on to the next network.
			while (true) {
				HttpResponseInfo http_response = null;
				try {
					http_response = Util.httpsPost("https://www.sessions.example/app_to_server/record_session_network.plp",
							post, null, null);
					JSONObject json = (JSONObject)new JSONTokener(http_response.text).nextValue();
					if (json.getBoolean("success")) {
						Log.v("SessionReporter", 
								"Info sent for network: "+network+"; Count: "+counts.get(i));
					} else {
						Log.e("SessionReporter", "Got error response from server when recording "+
								"session network: "+http_response.text);
					}
					break;
				} catch (IOException e) {
					Log.d("SessionReporter", "Got IOException when trying to connect "+
							"to our server.");
					Util.sleep(5000);
				} catch (JSONException e) {
					Log.e("SessionReporter", "Got JSONException when parsing response: '"+
							http_response.text+"'", e);
					break;
				}
			}
		}
	}

}
