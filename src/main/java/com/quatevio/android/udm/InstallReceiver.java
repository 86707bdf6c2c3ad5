package com.quatevio.android.udm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stores the install referrer and, when the device is already registered, sends it to the server.
 */
public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Util.init(context);
		
		Log.v("InstallReceiver", "App has been installed. " +
				"Referral Intent: " + Log.intentToString(intent, 2));
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		
		// We care only about the referrer argument.
		String referrerData = intent.getStringExtra("referrer");
		if (!Util.isValid(referrerData)) {
			Log.d("InstallReceiver", "No referrer data passed in.");
			return;
		}
		// The referrer is saved even when it isn't sent now.
		prefs.edit().putString("referrer_data", referrerData).apply();
		
		// If we already have a device ID, then we can send this immediately to the server.
		long deviceId = prefs.getLong("device_id", 0);
		// A device_id of 0, the default, means no ID yet, so nothing is sent here.
		if (deviceId > 0)
			Util.postToServer(context, "update_referrer.plp", new String[] {
				"device_id",
				"referrer_data"
			}, new String[] {
				String.valueOf(deviceId),
				referrerData
			});
	}
}
