package com.quatevio.android.udm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the queued field/value pairs to one server endpoint in the background, retrying while the
 * server cannot be reached.
 */
public class ServerPoster extends JobIntentService {
	// This function can be accessed by activities within our app.
	static void enqueuePost(Context context, Intent work) {
		// JobIntentService requires the same job ID for every enqueue of this service.
		enqueueWork(context, ServerPoster.class, 1736445, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		Util.init(this);
		Bundle extras = intent.getExtras();
        // All three extras are required. fields and values are paired by index, so values needs at
        // least as many entries as fields.
        if (extras==null || !extras.containsKey("endpoint") ||
            !extras.containsKey("fields") || !extras.containsKey("values")) {
			Log.d("ServerPoster", "Extras missing.");
			return;
		}
		HttpResponseInfo info = null;

		HashMap<String, String> data = null;
		data = new HashMap<String, String>();
		ArrayList<String> fields = extras.getStringArrayList("fields");
		ArrayList<String> values = extras.getStringArrayList("values");
		for (int i = 0; i < fields.size(); i++) {
			data.put(fields.get(i), values.get(i));
		}
		// Only IOException causes a retry, every 5 seconds with no limit. Any parsed reply,
		// success or error, ends the work.
		while (true) {
			try {
				info = Util.httpsPost("https://www.server.example/app_to_server/" +
					extras.getString("endpoint"), data, null, null);

				// Our mission is complete if the server reports success:
				JSONObject obj = new JSONObject(info.text);
				if (obj.getBoolean("success")) {
					return;
				}
				else {
					Log.e("ServerPoster", "Got error response from server when posting to endpoint " +
						extras.getString("endpoint") + ": " + info.text);
					return;
				}
			}
			catch (IOException ex) {
				// If the server can't be contacted, we want to wait and 
				// try again, as our server may be temporarily offline.
				Log.d("ServerPoster", "Got IOException when trying to connect to our server.");
				Util.sleep(5 * 1000);
			}
			catch (JSONException ex) {
				// If we get a bad response from the server, this may indicate a problem on the
				// server side, and further retries won't help.
				Log.e("ServerPoster", "Got JSONException when trying to point to endpoint" +
					extras.getString("endpoint") + ": '" + info.text + "'", ex);
				return;
			}
		}
	}
}
